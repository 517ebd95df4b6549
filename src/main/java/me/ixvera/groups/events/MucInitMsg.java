/*
 * Event that hands one Muc record to its subscribers.
 */
package me.ixvera.groups.events;

import me.ixvera.chatbase.data.Muc;

public class MucInitMsg {
    public Muc muc;
    public MucInitMsg(Muc muc){
    this.muc=muc;
    }
}
