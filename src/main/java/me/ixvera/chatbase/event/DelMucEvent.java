package me.ixvera.chatbase.event;

import me.ixvera.chatbase.data.Muc;

/**
 * A room message to take out of the open list.
 */
public class DelMucEvent {
	public Muc muc;

	public DelMucEvent(Muc muc) {
		this.muc = muc;
	}
}
