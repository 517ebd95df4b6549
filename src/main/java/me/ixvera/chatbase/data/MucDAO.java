package me.ixvera.chatbase.data;

import android.content.ContentValues;

import me.ixvera.chatbase.utils.DataUtils;

public class MucDAO {
	public static Muc findByPid(String pid) {
		return DataUtils.query(Muc.class, "pid=?", pid);
	}

	public static void updateCreateAtByPid(String pid, long createAt) {
		ContentValues cv = new ContentValues();
		cv.put("createAt", createAt);
		BaseData.resolver().update(Muc.CONTENT_URI, cv, "pid=?", new String[] { pid });
	}
}
