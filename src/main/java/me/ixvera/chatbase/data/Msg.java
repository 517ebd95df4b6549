package me.ixvera.chatbase.data;

import android.content.ContentValues;
import android.net.Uri;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;

/**
 * 会话列表的一行。一对一：userId 为对方，roomId 为会话号；房间：userId 与 roomId 都是房间号。
 */
public class Msg extends BaseData {
	private static final long serialVersionUID = 1L;
	public static final Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + "Msg");

	public String userId;
	public String roomId;
	public int chatType;
	public int unread;
	public int orderId;
	public String msg;
	public long createAt;
	public String nickName;

	// 只写昵称一列，不覆盖别处同时改的未读数、最后一句与时间
	public void updateNickname(String nickname) {
		this.nickName = nickname;
		ContentValues cv = new ContentValues();
		cv.put("nickName", nickname);
		update(cv);
	}

	// 一对一为对方头像，房间为房间图片
	public String getIcon() {
		if (chatType == Enums.ChatType.muc.val) {
			MucRoom room = MucRoom.findByRoomId(roomId);
			if (room == null || room.lastImg == null || room.lastImg.length() == 0) {
				return Consts.default_bg;
			}
			return room.lastImg.startsWith("http") ? room.lastImg : "assets://pics/" + room.lastImg;
		}
		return Consts.getUserHead(userId);
	}

	// 一对一为对方昵称，房间为房间标题
	public String getMsgListTitle() {
		if (chatType == Enums.ChatType.muc.val) {
			MucRoom room = MucRoom.findByRoomId(roomId);
			if (room != null && room.description != null) {
				return room.description;
			}
		}
		return nickName == null || nickName.trim().length() == 0 ? Consts.DEFAULT_NICKNAME : nickName;
	}
}
