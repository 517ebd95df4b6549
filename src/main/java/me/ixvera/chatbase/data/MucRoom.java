package me.ixvera.chatbase.data;

import android.net.Uri;

import org.json.JSONObject;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.service.MucChatService;

// 房间
public class MucRoom extends BaseData {
	private static final long serialVersionUID = 1L;
	public static final Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + "MucRoom");

	public String roomId;
	// 标题
	public String description;
	public String creator;
	// 1 为自己创建的
	public int owner;
	// 结束时间（绝对毫秒）
	public long endtime;
	public int upnum;
	public int downnum;
	public int isPrised;
	public int isDown;
	public int unread;
	// 附近排序，0 为不在附近
	public int isNear;
	public int isEnter;
	// 0 默认，1 发过言，2 已删除
	public int myInFlg;
	public int alwaysOL;
	// 1 首页，>1 区域，<=0 私密
	public int category;
	// 已取得的消息段，见 MucChatAdapter.mergePoints
	public String points;
	public String lastImg;
	// "url?time=N"
	public String endAudio;
	public int mucCount;

	public static MucRoom findByRoomId(String roomId) {
		return MucRoomDAO.findByRoomId(roomId);
	}

	private static String str(JSONObject jo, String key, String def) {
		return jo.isNull(key) ? def : jo.optString(key);
	}

	/**
	 * 按 roomId 插入或更新服务器给的房间；endtime = 现在 + time（剩余毫秒）；Globals.maxRoomId 保持为最大的 roomId。
	 */
	public static MucRoom saveMucRoom(JSONObject jo) {
		String roomId = jo.optString("roomId");
		MucRoom room = findByRoomId(roomId);
		if (room == null) {
			room = new MucRoom();
			room.roomId = roomId;
		}
		room.description = str(jo, "description", room.description);
		room.creator = str(jo, "creator", room.creator);
		room.lastImg = str(jo, "lastImg", room.lastImg);
		room.endAudio = str(jo, "endAudio", room.endAudio);
		room.endtime = System.currentTimeMillis() + jo.optLong("time");
		room.upnum = jo.optInt("upnum", room.upnum);
		room.downnum = jo.optInt("downnum", room.downnum);
		room.category = jo.optInt("category", room.category);
		room.mucCount = jo.optInt("mucCount", room.mucCount);
		room.save();
		long id = Long.parseLong(roomId);
		if (id > Globals.maxRoomId) {
			Globals.maxRoomId = id;
		}
		return room;
	}

	// 剩余时间 "hh:mm:ss"
	public String getLeftTime() {
		long left = Math.max(0, endtime - System.currentTimeMillis()) / 1000;
		return String.format("%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60);
	}

	public boolean haveAudio() {
		return endAudio != null && endAudio.trim().length() > 0;
	}

	// 语音秒数，取自 "?time=N"
	public int getAudioTime() {
		int i = endAudio == null ? -1 : endAudio.lastIndexOf("?time=");
		return i < 0 ? 0 : Integer.parseInt(endAudio.substring(i + 6).trim());
	}

	public void quitXmppRoom() {
		MucChatService.quitXmppRoomImpl(roomId);
	}
}
