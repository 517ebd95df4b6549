/*
 * Handles each incoming XMPP packet as a chat message. Error messages either start a photo refresh
 * or rejoin a room. Other messages are first checked against the type-0 blacklist, then handed to
 * the room parser or the one-to-one parser. Group traffic is recognised either by the groupchat
 * type or by a sender ending in the group domain, and the same test decides where the sender id is
 * read from.
 */
package me.ixvera.chatbase.service;

import android.util.Log;

import java.util.List;

import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.data.BlackListDAO;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;

public class RecievePacketListener implements PacketListener{
	static final String TAG = "RecievePacketListener";

	

	/**
	 * @param msg 查错消息是否在新群
	 */
	public static void doError406(Message msg) {
		final String from = msg.getFrom();
		// Rejoins a room after a 406 error by quitting and then re-entering it. The room id is the
		// sender up to its first '@', so roomId@domain/nick gives roomId. Senders outside the
		// group domain are ignored.
		if (from.endsWith(IxveraSettings.GROUP_DOMAIN)) {
			String roomId = from.replaceAll("[@].*$", "");
			MucChatService.quitXmppRoomImpl(roomId);
			MucChatService.enterRoomImpl(roomId);
		}
	}

	@Override
	public void processPacket(Packet pck) {

		try {

			// If the packet is not a Message, this cast throws and the outer catch only logs it.
			Message msg = (Message) pck;
			if (msg.getError() != null) {
				XMPPError error = msg.getError();
				Log.e(TAG, "===msg error:code=" + error.getCode() + ";" + msg.getBody() + ";from=" + msg.getFrom() + ";to=" + msg.getTo());
				// An error is handled at most once: type 8 with code 404 starts a photo refresh,
				// otherwise code 406 rejoins the room. The method then returns without parsing the
				// body.
				Integer msgType = (Integer) msg.getProperty("msgType");
				//图片消息发送失败
				if (msgType != null && msgType == 8 && error.getCode() == 404) {
					MucChatService.intent().PhotoActionRefresh().start();
				} else if (error.getCode() == 406) {
					doError406(msg);
				}
				return;
			} else {
				List<String> blackLists = BlackListDAO.getBlackType0Id();
				boolean isBlackLists=false;
				if(blackLists!=null){
					String userId;
					// In group traffic the sender id comes from the userId property, because the
					// sender address names the room; otherwise it is the local part before '@'.
					if(msg.getType() == Message.Type.groupchat || msg.getFrom().endsWith(IxveraSettings.GROUP_DOMAIN))
						userId=(String) msg.getProperty("userId");
					else 
						userId=msg.getFrom().replaceAll("[@].*$", "");
					// A listed sender drops the message, except for type 9, which still passes so
					// blacklist notices arrive.
					for(String m:blackLists) 
						if(m.equals(userId)){
							//拉黑通知不过滤
							if(msg.getProperty("msgType") != null){
								Integer type = (Integer) msg.getProperty("msgType");
								if(type == 9)
									break;
							}
							isBlackLists=true;
							break;
						}	
				}
				if(!isBlackLists){
					if (msg.getType() == Message.Type.groupchat || msg.getFrom().endsWith(IxveraSettings.GROUP_DOMAIN)) {
						//接收到房间消息
						Log.d(TAG, "== muc room msg in:" + msg.getFrom() + "==" + msg.getBody() + "==" + msg.getPacketID());
						// Room parse errors are logged here, while a one-to-one parse error falls
						// through to the outer catch.
						try {
							RecieveMucPacketDo.parsentMucRoomRecieve(msg);
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "消息包分析出错:" + e.getStackTrace());
						}

					} else {
						//接收到正常的聊天信息
						Log.d(TAG, "==chat msg in:" + msg.getFrom() + "==" + msg.getBody() + "==" + msg.getPacketID());
						RecieveChatPacketDo.parsentChat(msg);	
						
					}	
					
					
				}
				
				

			}
		} catch (Exception e) {
			Log.e(TAG, "== 接收错误消息，没有msgType:body=" + pck.getError() + ";PacketID=" + pck.getPacketID());
			e.printStackTrace();
		}


	}

}
