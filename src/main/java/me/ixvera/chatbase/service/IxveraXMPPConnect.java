package me.ixvera.chatbase.service;

import android.util.Log;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;

/**
 * 当前用户的XMPP连接
 */
public class IxveraXMPPConnect {
	private static final String TAG = "IxveraXMPPConnect";

	public static XMPPConnection conn;

	// 需要重连
	public static boolean connectFlag;

	/**
	 * 已登录返回true；未登录且保存了用户时连接服务器并登录。
	 */
	public static synchronized boolean isAuthenticated() {
		if (conn != null && conn.isConnected() && conn.isAuthenticated()) {
			return true;
		}
		if (Globals.userId == null || Globals.userId.length() == 0) {
			return false;
		}
		try {
			if (conn != null && conn.isConnected()) {
				conn.disconnect();
			}
			// 旧连接上加入的房间已失效
			MucChatService.joinsRooms.clear();

			ConnectionConfiguration config = new ConnectionConfiguration(IxveraSettings.IP_OPENFIRE, IxveraSettings.OPENFIRE_PORT, IxveraSettings.OPENFIRE_DOMAIN);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			// 断线后由 isAuthenticated() 和 MucChatService.doReconnect 重新登录，不用Smack的自动重连
			config.setReconnectionAllowed(false);
			conn = new XMPPConnection(config);
			conn.connect();
			conn.addPacketListener(new RecievePacketListener(), new PacketTypeFilter(Message.class));
			conn.login(Globals.userId, Globals.password);
			Log.i(TAG, "登录XMPP成功:" + Globals.userId);
			return conn.isAuthenticated();
		} catch (Exception e) {
			Log.e(TAG, "登录XMPP失败:" + Globals.userId + ";" + e.toString());
			return false;
		}
	}
}
