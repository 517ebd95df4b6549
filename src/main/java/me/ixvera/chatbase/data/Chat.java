/*
 * One-to-one message row whose sessionId tells normal from private conversations. updateMsgList
 * folds the message into its conversation-list row. toLocalMsg pairs a media URL with a cached
 * file.
 */
package me.ixvera.chatbase.data;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.HttpUtil;

// 一对一聊天消息
public class Chat extends BaseChat {
	private static final long serialVersionUID = 1L;
	public static final Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + "Chat");

	// 0 普通会话，其它为私密会话
	public long sessionId;

	/**
	 * 更新或新建会话列表（Msg）中这一行：最后一句、时间、未读数加 unreadInc、对方昵称；再同步总未读数。
	 * 两个 boolean 参数未用（调用处都传 false）。
	 */
	public Msg updateMsgList(String jid, int unreadInc, Enums.ChatType chatType, boolean flag1, boolean flag2,
			String sessionId) {
		// The list row is keyed by userId, chatType.val and roomId, where roomId holds the session
		// id string.
		Msg m = DataUtils.query(Msg.class, "userId=? and chatType=? and roomId=?", jid, String.valueOf(chatType.val),
				sessionId);
		if (m == null) {
			m = new Msg();
			m.userId = jid;
			m.roomId = sessionId;
			m.chatType = chatType.val;
		}
		m.msg = getNotification();
		// A message with no time yet uses the current time.
		m.createAt = createAt > 0 ? createAt : System.currentTimeMillis();
		// unread 3 with unreadInc 1 becomes 4; passing 0 only refreshes the text and time.
		m.unread += unreadInc;
		// An unknown jid creates a Contact row, so the name shown is the default until its sync
		// finishes.
		m.nickName = Contact.findByUserId(jid).getNickname();
		m.save();
		Globals.syncUnread();
		return m;
	}

	/**
	 * 图片、语音消息：把地址下载到缓存，返回 "本地路径\n地址"；下载失败时原样返回。
	 */
	public String toLocalMsg() {
		try {
			File f = HttpUtil.urlToFile(msg, true);
			if (f != null) {
				// Same "path\nURL" format that ChatImage stores.
				return f.getAbsolutePath() + "\n" + msg;
			}
		} catch (IOException e) {
			Log.e("Chat", "下载失败:" + msg, e);
		}
		return msg;
	}
}
