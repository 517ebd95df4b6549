/*
 * Event with no fields; only its type reaches subscribers.
 */
package me.ixvera.groups.events;

public class MucRoomBarEvent {

}
