/*
 * Event carrying a pid string and a createAt long.
 */
package me.ixvera.groups.events;

public class MucSendOKEvent {
    public String pid;
    public long createAt;
    public MucSendOKEvent(String pid,long createAt){
        this.pid=pid;
        this.createAt=createAt;
    }
}
