package me.ixvera.chatbase.event;

import me.ixvera.chatbase.data.Contact;

/**
 * A contact's profile was fetched from the server.
 */
public class UserinfoGet {
	public Contact contact;

	public UserinfoGet(Contact contact) {
		this.contact = contact;
	}
}
