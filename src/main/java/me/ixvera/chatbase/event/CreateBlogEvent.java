package me.ixvera.chatbase.event;

/**
 * Posted when a first login fills in the profile.
 */
public class CreateBlogEvent {
	public CreateBlogEvent() {
	}
}
