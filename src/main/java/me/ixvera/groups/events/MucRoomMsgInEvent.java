/*
 * Event that carries a single pid string to subscribers.
 */
package me.ixvera.groups.events;

public class MucRoomMsgInEvent {
    public String pid;
    public MucRoomMsgInEvent(String pid){
        this.pid=pid;
    }
}
