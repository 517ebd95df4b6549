/*
 * Event carrying a pid string and a createAt long.
 */
package me.ixvera.groups.events;

public class MucSendOKEnvet {
    public String pid;
    public long createAt;

    public MucSendOKEnvet(String pid, long createAt){
        this.pid=pid;
        this.createAt=createAt;
    }
}
