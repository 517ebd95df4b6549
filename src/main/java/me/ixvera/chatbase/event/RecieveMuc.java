package me.ixvera.chatbase.event;

import me.ixvera.chatbase.data.Muc;

/**
 * A room message arrived from another member.
 */
public class RecieveMuc {
	public Muc muc;

	public RecieveMuc(Muc muc) {
		this.muc = muc;
	}
}
