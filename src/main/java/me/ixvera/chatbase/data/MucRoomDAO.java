package me.ixvera.chatbase.data;

import android.content.ContentValues;

import me.ixvera.chatbase.utils.DataUtils;

public class MucRoomDAO {
	// 清除所有房间的附近标记
	public static void ResetIsNear() {
		ContentValues cv = new ContentValues();
		cv.put("isNear", 0);
		BaseData.resolver().update(MucRoom.CONTENT_URI, cv, "isNear>0", null);
	}

	public static MucRoom findByRoomId(String roomId) {
		return DataUtils.query(MucRoom.class, "roomId=?", roomId);
	}

	public static void updateEndtime(String roomId, long endtime) {
		ContentValues cv = new ContentValues();
		cv.put("endtime", endtime);
		BaseData.resolver().update(MucRoom.CONTENT_URI, cv, "roomId=?", new String[] { roomId });
	}

	public static void updatePoints(String points, String roomId) {
		ContentValues cv = new ContentValues();
		cv.put("points", points);
		BaseData.resolver().update(MucRoom.CONTENT_URI, cv, "roomId=?", new String[] { roomId });
	}

	public static void DeleteMucroom(String roomId) {
		BaseData.resolver().delete(MucRoom.CONTENT_URI, "roomId=?", new String[] { roomId });
	}
}
