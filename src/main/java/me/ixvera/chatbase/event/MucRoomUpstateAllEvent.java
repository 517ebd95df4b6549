package me.ixvera.chatbase.event;

/**
 * The states of all stored rooms were refreshed from the server.
 */
public class MucRoomUpstateAllEvent {
	public MucRoomUpstateAllEvent() {
	}
}
