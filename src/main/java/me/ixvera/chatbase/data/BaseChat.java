/*
 * Columns shared by stored chat messages, plus two helpers that read msg for display.
 */
package me.ixvera.chatbase.data;

// 一条聊天消息（一对一 Chat 与群 Muc 共用）
public class BaseChat extends BaseData {
	private static final long serialVersionUID = 1L;

	public String jid;
	public String pid;
	public String msg;
	public int msgType;
	public long createAt;
	// 0 发送中，1 已发送，2 收到的
	public int sendok;

	// 语音秒数，取自 "...?time=N"
	public String getAudioTime() {
		int i = msg == null ? -1 : msg.lastIndexOf("?time=");
		// "a.spx?time=12" gives "12"; a null msg or a msg without "?time=" gives "0".
		return i < 0 ? "0" : msg.substring(i + 6).trim();
	}

	// 通知栏和会话列表中显示的文字
	public String getNotification() {
		if (msgType == 3) {
			return "[图片]";
		} else if (msgType == 4) {
			return "[语音]";
		}
		// Types other than 3 and 4 show msg as it is.
		return msg;
	}
}
