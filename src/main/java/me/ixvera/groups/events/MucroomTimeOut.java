/*
 * Event that carries one roomId string to its subscribers.
 */
package me.ixvera.groups.events;

public class MucroomTimeOut {
    public String roomId;
    public MucroomTimeOut(String roomId){
        this.roomId=roomId;
    }
}
