package me.ixvera.chatbase.event;

/**
 * The stored blacklist was replaced.
 */
public class BlackListUpdate {
	public BlackListUpdate() {
	}
}
