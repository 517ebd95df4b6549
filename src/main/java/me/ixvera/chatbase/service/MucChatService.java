package me.ixvera.chatbase.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.data.MucRoomDAO;
import me.ixvera.chatbase.event.MucRoomUpDownEvent;
import me.ixvera.chatbase.event.OnlineUser;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.MucRoomUtil;
import me.ixvera.chatbase.utils.SpeexPlay;

import org.androidannotations.annotations.EIntentService;
import org.androidannotations.annotations.ServiceAction;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;

/**
 * 群聊服务：加入/退出房间、发消息、踢人、投票、监听新的群消息
 */
@EIntentService
public class MucChatService extends IntentService {
	private static final String TAG = "MucChatService";

	// 已加入的房间 roomId -> MultiUserChat
	public static final Map<String, MultiUserChat> joinsRooms = Collections.synchronizedMap(new HashMap<String, MultiUserChat>());

	// 退出过的房间
	public static LinkedList<String> lists = new LinkedList<String>();

	// 群消息监听只注册一次
	private static boolean watching = false;
	// 已处理过的最大Muc._id
	private static long lastMucId;

	public static MucChatService_.IntentBuilder_ intent() {
		return MucChatService_.intent(BaseApplication.context);
	}

	/**
	 * 加入房间（已加入则不再加入）
	 * 
	 * @return 已在房间中返回true
	 */
	public static boolean enterRoomImpl(String roomId) {
		if (!IxveraXMPPConnect.isAuthenticated()) {
			Log.e(TAG, "加入房间时XMPP不可用:" + roomId);
			return false;
		}
		synchronized (joinsRooms) {
			MultiUserChat muc = joinsRooms.get(roomId);
			if (muc != null && muc.isJoined()) {
				return true;
			}
			try {
				muc = new MultiUserChat(IxveraXMPPConnect.conn, roomId + IxveraSettings.GROUP_DOMAIN);
				// 历史消息从服务器接口取
				DiscussionHistory history = new DiscussionHistory();
				history.setMaxStanzas(0);
				muc.join(Globals.userId, null, history, 10000);
				joinsRooms.put(roomId, muc);
				Log.i(TAG, "加入房间:" + roomId);
				return true;
			} catch (Exception e) {
				Log.e(TAG, "加入房间失败:" + roomId + ";" + e.toString());
				return false;
			}
		}
	}

	/** 退出房间 */
	public static void quitXmppRoomImpl(String roomId) {
		MultiUserChat muc = joinsRooms.remove(roomId);
		if (muc != null) {
			try {
				muc.leave();
				Log.i(TAG, "退出房间:" + roomId);
			} catch (Exception e) {
				Log.e(TAG, "退出房间出错:" + roomId + ";" + e.toString());
			}
		}
	}

	/** 保持登录，重发未确认的消息 */
	@ServiceAction
	public void doPing() {
		if (IxveraXMPPConnect.isAuthenticated()) {
			XMPPData.doResendMessage();
		}
	}

	@ServiceAction
	public void doQuitXmppRoom(String room) {
		quitXmppRoomImpl(room);
		lists.add(room);
	}

	/**
	 * 更新位置
	 */
	@ServiceAction
	public void updateUserLocation(Location location) {
		ApiImpl.updateUserLocation("" + location.getLatitude(), "" + location.getLongitude());
	}

	/**
	 * 踢人：向房间发msgType=5的消息，内容为被踢的用户
	 */
	@ServiceAction
	public void kickParticipant(String roomId, String userId) {
		if (!enterRoomImpl(roomId)) {
			Log.e(TAG, "房间状态不可用:" + roomId);
			return;
		}
		Message msg = new Message(roomId + IxveraSettings.GROUP_DOMAIN, Message.Type.groupchat);
		msg.setProperty("userId", Globals.userId);
		msg.setProperty("nick", Globals.getNickname());
		msg.setProperty("msgType", 5);
		msg.setBody(userId);
		Log.i(TAG, "踢出:" + userId + ";房间:" + roomId);
		IxveraXMPPConnect.conn.sendPacket(msg);
	}

	/**
	 * 通过服务器接口踢人
	 */
	@ServiceAction
	public void mucActionTick(String roomId, String userId) {
		try {
			String ret = HttpUtil.post("ofmucroom/kick.json", "roomId=" + roomId + "&userId=" + userId);
			Log.i(TAG, "踢人:" + ret);
		} catch (Exception e) {
			Log.e(TAG, "踢人失败:" + e.toString());
		}
	}

	@ServiceAction
	public void enterRoom(String roomName) {
		enterRoomImpl(roomName);
	}

	/**
	 * 重新登录，加入原来的房间和自己的房间，重发消息
	 */
	@ServiceAction
	public void doReconnect() {
		IxveraXMPPConnect.connectFlag = true;
		List<String> rooms;
		synchronized (joinsRooms) {
			rooms = new ArrayList<String>(joinsRooms.keySet());
		}
		if (IxveraXMPPConnect.isAuthenticated()) {
			for (String roomId : rooms) {
				enterRoomImpl(roomId);
			}
			doEnterSelfRoom();
			XMPPData.doResendMessage();
		} else {
			Log.e(TAG, "重连XMPP失败:" + Globals.userId);
		}
	}

	/** 刷新在线用户 */
	@ServiceAction
	public void PhotoActionRefresh() {
		Consts.BUS.post(new OnlineUser(ApiImpl.hotUsers()));
	}

	/** 强制断开XMPP */
	@ServiceAction
	public void doDisconnect() {
		try {
			IxveraXMPPConnect.connectFlag = false;
			IxveraXMPPConnect.conn.disconnect();
		} catch (Exception e) {
		}
	}

	@ServiceAction
	public void play(String audioFile) {
		SpeexPlay.decode(audioFile);
	}

	/** 加入自己创建或发过言的房间 */
	@ServiceAction
	public void doEnterSelfRoom() {
		List<MucRoom> rooms = DataUtils.list(MucRoom.class, null, "(creator=? or myInFlg=1) and endtime>?", Globals.userId, String.valueOf(System.currentTimeMillis()));
		if (rooms != null) {
			for (MucRoom room : rooms) {
				enterRoomImpl(room.roomId);
			}
		}
	}

	/**
	 * 顶/踩 num: 1 顶，-1 踩
	 */
	@ServiceAction
	public void mucActionUpDown(String roomId, int num) {
		try {
			JSONObject ret = new JSONObject(HttpUtil.post("ofmucroom/updown.json", "roomId=" + roomId + "&num=" + num));
			Log.i(TAG, "顶踩:" + ret.toString());
			if (ret.getInt("state") == 0) {
				MucRoom room = MucRoomDAO.findByRoomId(roomId);
				if (room != null) {
					room.upnum = ret.getInt("upnum");
					room.downnum = ret.getInt("downnum");
					room.endtime = System.currentTimeMillis() + ret.getLong("time");
					if (num > 0) {
						room.isPrised = 1;
					} else {
						room.isDown = 1;
					}
					room.update();
				}
				Consts.BUS.post(new MucRoomUpDownEvent(roomId));
			}
		} catch (Exception e) {
			Log.e(TAG, "顶踩失败:" + e.toString());
		}
	}

	@ServiceAction
	public void doDownRooms() {
		try {
			MucRoomUtil.downNewRooms();
		} catch (Exception e) {
			Log.e(TAG, "下载新房间失败:" + e.toString());
		}
	}

	/** 发送群消息 */
	@ServiceAction
	public void sendPacket(Muc base) {
		XMPPData.sendMessage(base);
	}

	/**
	 * 监听Muc表：别人在没有打开的房间里发的新消息，更新消息列表、未读数并通知
	 */
	@ServiceAction
	public void doWatchMucMsgChange() {
		synchronized (MucChatService.class) {
			if (watching) {
				return;
			}
			watching = true;
			lastMucId = DataUtils.simpleQueryForLong("select max(_id) from Muc");
		}
		BaseApplication.context.getContentResolver().registerContentObserver(Muc.CONTENT_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				try {
					newMucIn();
				} catch (Exception e) {
					Log.e(TAG, "处理新群消息出错:" + e.toString());
				}
			}
		});
		Log.i(TAG, "开始监听群消息");
	}

	private static synchronized void newMucIn() {
		LinkedList<Muc> list = DataUtils.list(Muc.class, "_id", "_id>?", String.valueOf(lastMucId));
		if (list == null || list.size() == 0) {
			return;
		}
		// 先记下处理到的位置，处理中再收到通知时不会重复处理
		lastMucId = list.getLast()._id;
		for (Muc muc : list) {
			if (muc.jid == null || muc.userId == null || muc.userId.equals(Globals.userId)) {
				continue;
			}
			// 房间界面正在显示（界面未知时以进入的房间为准）
			ComponentName cp = BaseApplication.getTopActivity();
			if (muc.jid.equals(Datas.CurentEnterRoomId) && (cp == null || (IxveraSettings.MUCRoomChat != null && IxveraSettings.MUCRoomChat.getName().equals(cp.getClassName())))) {
				continue;
			}
			MucRoom room = MucRoomDAO.findByRoomId(muc.jid);
			if (room == null) {
				continue;
			}
			room.unread++;
			room.update();

			String text = muc.getNotification();
			Msg msg = DataUtils.query(Msg.class, "chatType=? and roomId=?", String.valueOf(Enums.ChatType.muc.val), muc.jid);
			if (msg == null) {
				msg = new Msg();
				msg.userId = muc.jid;
				msg.roomId = muc.jid;
				msg.chatType = Enums.ChatType.muc.val;
			}
			msg.msg = text;
			msg.createAt = muc.createAt;
			msg.unread++;
			msg.save();
			Globals.updateMsgUnread();

			if (!BaseApplication.isTopActivity()) {
				NotificationUtil.mucroomNotification(room.roomId, room.roomId, room.description, (msg.unread > 1 ? "发来" + msg.unread + "条消息" : text));
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {

	}

	public MucChatService() {
		super("MucChatService");
	}
}
