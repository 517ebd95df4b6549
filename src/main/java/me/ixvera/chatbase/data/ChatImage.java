/*
 * Sends an image message: the local file is uploaded, the path and URL are saved in msg separated
 * by a newline, and the message is then sent.
 */
package me.ixvera.chatbase.data;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.service.XMPPData;
import me.ixvera.chatbase.utils.HttpUtil;

// 待发送的一对一图片：chat.msg 为本地图片路径
public class ChatImage implements Serializable {
	private static final long serialVersionUID = 1L;

	public Chat chat;

	// 上传图片，msg 改为 "本地路径\n地址"，存入本行后发送
	public void sendChatImage() throws IOException {
		String local = chat.msg;
		// An upload failure throws before msg changes, so the chat keeps its local path.
		String url = HttpUtil.upload(new File(local), Consts.UpProgress, 0, 0);
		chat.msg = local + "\n" + url;
		chat.save();
		XMPPData.sendMessage(chat);
	}
}
