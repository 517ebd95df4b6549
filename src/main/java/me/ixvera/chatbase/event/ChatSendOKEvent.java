package me.ixvera.chatbase.event;

/**
 * The server confirmed the one-to-one message with this pid at createAt.
 */
public class ChatSendOKEvent {
	public String pid;
	public long createAt;

	public ChatSendOKEvent(String pid, long createAt) {
		this.pid = pid;
		this.createAt = createAt;
	}
}
