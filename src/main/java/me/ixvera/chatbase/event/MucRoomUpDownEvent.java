package me.ixvera.chatbase.event;

/**
 * The vote counts or end time of roomId changed.
 */
public class MucRoomUpDownEvent {
	public String roomId;

	public MucRoomUpDownEvent(String roomId) {
		this.roomId = roomId;
	}
}
