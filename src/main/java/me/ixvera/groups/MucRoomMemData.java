package me.ixvera.groups;

/**
 * Room-list state kept in memory while the app runs.
 */
public class MucRoomMemData {
	// 当前房间列表的页签
	public static int RoomListCurentIndex;
}
