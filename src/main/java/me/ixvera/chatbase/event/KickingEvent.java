package me.ixvera.chatbase.event;

/**
 * userId was kicked out of roomId.
 */
public class KickingEvent {
	public String roomId;
	public String userId;

	public KickingEvent(String roomId, String userId) {
		this.roomId = roomId;
		this.userId = userId;
	}
}
