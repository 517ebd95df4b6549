/*
 * Keeps outgoing XMPP messages in a pending map keyed by packet id, sends them, and resends any
 * that stay pending. sendMessage(BaseChat) drops a target on the type-1 blacklist. Otherwise it
 * builds a one-to-one or room message and passes it to sendMessage(Message), which records it and
 * sends it when the connection is authenticated. doResendMessage, called from
 * SingleChatService.initXMPP, resends old entries and drops stale ones.
 */
package me.ixvera.chatbase.service;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.data.BaseChat;
import me.ixvera.chatbase.data.BlackListDAO;
import me.ixvera.chatbase.data.Chat;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class XMPPData {
	private static final String TAG = "XMPPData";
	/**
	 * In this file, entries leave the map only through the expiry rule in doResendMessage.
	 */
	public static final HashMap<String, MessageInfo> peddingMaps = new HashMap<String, MessageInfo>();

	public static void sendMessage(BaseChat base) {
		Message msg = null;
		List<String> blackLists = BlackListDAO.getBlackType1Id();
		boolean isBlackLists = false;
		if (blackLists != null) {
			for (String m : blackLists)
				if (m.equals(base.jid)) {
					isBlackLists = true;
					break;
				}
		}
		if (!isBlackLists) {
			if (base instanceof Chat) {
				msg = new Message(base.jid + "@" + IxveraSettings.OPENFIRE_DOMAIN, Message.Type.chat);
				// Carries the chat's createAt time in both delay extensions and asks for a
				// delivery receipt.
				DelayInformation inf = new DelayInformation(new Date(base.createAt));
				msg.addExtension(inf);
				msg.addExtension(new DelayInfo(inf));
				msg.addExtension(new DeliveryReceiptRequest());
				msg.setProperty("sessionId", ((Chat) base).sessionId);
			} else {
				// A failed room entry is only logged; the message is still built and queued.
				if (!MucChatService.enterRoomImpl(base.jid)) {
					Log.e(TAG, "房间状态不可用:" + base.jid);
				}
				msg = new Message(base.jid + IxveraSettings.GROUP_DOMAIN, Message.Type.groupchat);
				msg.setProperty("userId", Globals.userId);
				msg.setProperty("nick", Globals.getNickname());
			}
			msg.setProperty("msgType", base.msgType);
			msg.setPacketID(base.pid);

			if (base.msgType == 3 || base.msgType == 4) {
				String url[] = base.msg.split("\n");
				String path = url[url.length - 1];
				if (path.startsWith("http://")) {
					msg.setBody(path);
				} else {
					Log.e(TAG, "发送文件时出错，路径格式不对" + path);
					return;
				}
			} else {
				msg.setBody(base.msg);
			}
			sendMessage(msg);
		}

	}

	public static void sendMessage(Message message) {
		// A null or empty packet id, or one already pending, means nothing is sent, so a repeated
		// packet id goes out only once here.
		if (!(message.getPacketID() == null || message.getPacketID().length() <= 0 || peddingMaps.containsKey(message.getPacketID()))) {
			MessageInfo mi = new MessageInfo();
			mi.localTime = System.currentTimeMillis();
			mi.send = 0;														//重发次数清零
			mi.message = message;

			peddingMaps.put(message.getPacketID(), mi);

			// The message stays queued even when offline, so doResendMessage can send it later.
			if (IxveraXMPPConnect.isAuthenticated()) {
				IxveraXMPPConnect.conn.sendPacket(message);
			} else {
				Log.e(TAG, "发送MucMsg MSG 时XMPP 连接不可用");
			}
		}
	}

	public static void doResendMessage() {
		if (peddingMaps.size() == 0)
			return;
		// Keys are copied first so entries can be removed from the map during the loop.
		HashSet<String> keys = new HashSet<String>();

		keys.addAll(peddingMaps.keySet());
		for (String key : keys) {
			// An entry is resent once it is older than 60 s, which resets its clock. It is removed
			// after 15 min without a resend or once send exceeds 5, so a message on a live
			// connection is dropped in the same pass as its sixth resend.
			MessageInfo m = peddingMaps.get(key);
			//超过1分钟更新消息重发次数 发送 消息 
			if (IxveraXMPPConnect.isAuthenticated() && ((System.currentTimeMillis() - m.localTime) > (60 * 1000))) {
				Log.w(TAG, "重发消息：时间间隔:" + ((System.currentTimeMillis() - m.localTime) / 1000) + "s;重发次数：" + m.send);
				m.localTime = System.currentTimeMillis();
				m.send++;
				if (m.message.getType() == Message.Type.groupchat) {
				}
				IxveraXMPPConnect.conn.sendPacket(m.message);
			}
			//超过15分钟或重发次数>5 移除列表
			if ((System.currentTimeMillis() - m.localTime) > (15 * 60 * 1000) || m.send > 5) {
				Log.e(TAG, "移除不能发送的消息");
				peddingMaps.remove(key);
			}

		}

	}

	/**
	 * localTime is the last send time in milliseconds, and send counts resends starting from 0.
	 */
	public static class MessageInfo {
		Message message;
		long localTime;
		int send;
	}

}
