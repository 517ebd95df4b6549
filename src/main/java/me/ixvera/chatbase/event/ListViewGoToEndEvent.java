package me.ixvera.chatbase.event;

/**
 * Asks the open chat list to scroll to its last row.
 */
public class ListViewGoToEndEvent {
	public ListViewGoToEndEvent() {
	}
}
