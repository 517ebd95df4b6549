package me.ixvera.chatbase.data;

import android.content.ContentValues;

public class MsgDAO {
	// 清除一个会话的未读数
	public static void clearUnread(String userId, int chatType, String sessionId) {
		ContentValues cv = new ContentValues();
		cv.put("unread", 0);
		BaseData.resolver().update(Msg.CONTENT_URI, cv, "userId=? and chatType=? and roomId=?",
				new String[] { userId, String.valueOf(chatType), sessionId });
	}
}
