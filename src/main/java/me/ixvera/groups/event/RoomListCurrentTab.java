/*
 * Event with a tab index; static flush is shared process-wide.
 */
package me.ixvera.groups.event;

public class RoomListCurrentTab {
    public int index;
    public static boolean flush = false;

    public RoomListCurrentTab(int idex) {
        index = idex;
    }
}
