/*
 * Runs XMPP and account actions on an IntentService worker. Each action method is reached through
 * the action dispatch in its subclass SingleChatService_, started through the builder that
 * intent() returns. Outgoing chat goes through XMPPData, so those messages are queued for resend.
 * The blacklist and like notices are sent straight on the connection and are dropped when it is
 * not authenticated.
 */
package me.ixvera.chatbase.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.ChatImage;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.data.Friends;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.event.UserinfoGet;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.HttpUtil;

import org.androidannotations.annotations.EIntentService;
import org.androidannotations.annotations.ServiceAction;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

@EIntentService
public class SingleChatService extends IntentService {
	private static final String TAG = "ChatService";

	/**
	 * Binds the builder to the application context, so callers need no Context of their own.
	 */
	public static SingleChatService_.IntentBuilder_ intent() {
		return SingleChatService_.intent(BaseApplication.context);
	}

	/** 发送图片 */
	@ServiceAction
	public void sendChatImage(ChatImage img) {
		try {
			Log.i(TAG, "发送一对一图片消息: "+img.chat.msg);
			img.sendChatImage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 初始化登陆XMPP */
	@ServiceAction
	public void initXMPP() {
		// Does not log in; it only checks the existing connection and, when it is authenticated,
		// resends whatever XMPPData still holds as pending.
		if (IxveraXMPPConnect.isAuthenticated()) {
			Log.i(TAG, "登录XMPP Service OK." + Globals.userId);
			XMPPData.doResendMessage();

		} else {
			Log.e(TAG, "登录XMPP Service 失败." + Globals.userId);
		}

	}

	@ServiceAction
	public void doPing() {
	}

	/** 强制断开XMPP */
	@ServiceAction
	public void doDisconnect() {
		// Any failure, such as a missing connection, is swallowed, so the call never reports
		// whether it disconnected.
		try {
			IxveraXMPPConnect.connectFlag = false;
			IxveraXMPPConnect.conn.disconnect();
		} catch (Exception e) {
		}

	}

	/**
	 * 发送消息 @param base
	 */
	@ServiceAction
	public void sendPacket(Chat base) {
		XMPPData.sendMessage(base);

	}
	/**
	 * 更新位置
	 * @param location 位置
	 */
	@ServiceAction
	public void updateUserLocation(Location location){
		// Coordinates are sent in their decimal string form, for example 31.2 and 121.5.
		ApiImpl.updateUserLocation(""+location.getLatitude(),""+location.getLongitude());
	}

	/**
	 * 同步联系人信息
	 * 
	 * @param contact
	 */
	@ServiceAction
	public void syncContactInfo(Contact contact) {
		try {
			// The server is sent the contact's modifyDate. Only state 0 with a non-empty users
			// array updates the contact, and it uses the first entry.
			JSONObject ret = new JSONObject(HttpUtil.post("user/getUser.json", "userId=" + contact.userId + "&md=" + contact.modifyDate));

			if (ret != null && ret.getInt("state") == 0) {
				if (ret.getJSONArray("users").length() > 0) {
					final JSONObject contactJson = ret.getJSONArray("users").getJSONObject(0);
					contact.updateContact(contactJson);
				}
			}
			// The nickname is then copied to the stored Msg row for this user with chatType 2 and
			// roomId 0, if one exists.
			Msg msg = DataUtils.query(Msg.class, "userId=? and chatType=2 and roomId=0", contact.userId);
			if (msg != null) {
				msg.updateNickname(contact.nickname);
			}
			
			
			// Listeners get UserinfoGet only when nothing above threw; on any exception the
			// nickname falls back to the default and no event is posted.
			Consts.BUS.post(new UserinfoGet(contact));
		} catch (Exception e) {
			contact.nickname=Consts.DEFAULT_NICKNAME;
		}
	}

	@ServiceAction
		public void Blacklist(String userId) {
			if (IxveraXMPPConnect.isAuthenticated()) {
				// Sent directly rather than through XMPPData, so this type 9 notice is neither
				// queued nor resent.
				Message msg = new Message(userId + "@" + IxveraSettings.OPENFIRE_DOMAIN, Message.Type.chat);
				msg.setProperty("msgType", 9);
				Log.i(TAG, "拉黑");
				IxveraXMPPConnect.conn.sendPacket(msg);
			}
		}
		@ServiceAction
		public void likeAction(String userId){
			if(IxveraXMPPConnect.isAuthenticated()){
				Message msg = new Message(userId + "@" + IxveraSettings.OPENFIRE_DOMAIN, Message.Type.chat);
				msg.setProperty("msgType", 10);
				Log.i(TAG, "喜欢" + userId);
				IxveraXMPPConnect.conn.sendPacket(msg);
				Friends fr = Friends.findByfriendId(userId);
				if (fr == null) {
					fr = new Friends();
					fr.friendId = userId;
				}
				// OR-ing in the like bit keeps any other state bits, so repeated likes leave the
				// state unchanged; a missing friend row is created first.
				fr.state = fr.state | Friends.getLike();
				fr.save();
			}
		}

	/**
	 * Does nothing here; SingleChatService_ overrides it to dispatch on the intent action and
	 * calls this first.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

	}

	public SingleChatService(String name) {
		super(name);

	}

	public SingleChatService() {
		// The worker thread gets an empty name, and every new instance turns on Smack's global
		// debug flag.
		super("");
		XMPPConnection.DEBUG_ENABLED = true;
		Log.d("ChatService", "----DEBUG_ENABLED=" + XMPPConnection.DEBUG_ENABLED);
	}



}
