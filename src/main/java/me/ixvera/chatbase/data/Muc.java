package me.ixvera.chatbase.data;

import android.content.ContentValues;
import android.net.Uri;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.groups.events.MucSendOKEvent;

// 房间消息：jid 为房间号，userId 为发送者
public class Muc extends BaseChat {
	private static final long serialVersionUID = 1L;
	public static final Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + "Muc");

	public String userId;
	public String nickName;

	// 发送者在我的黑名单中
	public boolean chekBlackList() {
		return BlackListDAO.getBlackType0Id().contains(userId);
	}

	// 同一 pid 的行被覆盖
	@Override
	public void save() {
		if (_id <= 0 && pid != null) {
			_id = DataUtils.queryInt(CONTENT_URI, new String[] { "_id" }, "pid=?", pid);
		}
		super.save();
	}

	/**
	 * 收到的消息按 pid 存储，不清空消息未带的列。自己消息的回传确认发送成功（notify 时发出 MucSendOKEvent）。
	 */
	public void intentSave(boolean notify) {
		boolean echo = sendok == Enums.MsgState.sendOk.val;
		ContentValues cv = new ContentValues();
		cv.put("pid", pid);
		cv.put("createAt", createAt);
		cv.put("sendok", sendok);
		// 自己消息的回传只确认发送，内容以本地为准
		if (!echo) {
			cv.put("msgType", msgType);
			if (jid != null) {
				cv.put("jid", jid);
			}
			if (msg != null) {
				cv.put("msg", msg);
			}
			if (userId != null) {
				cv.put("userId", userId);
			}
			if (nickName != null) {
				cv.put("nickName", nickName);
			}
		}
		long id = DataUtils.queryInt(CONTENT_URI, new String[] { "_id" }, "pid=?", pid);
		if (id > 0) {
			_id = id;
			resolver().update(CONTENT_URI, cv, "pid=?", new String[] { pid });
		} else if (!echo) {
			insert();
		}
		if (notify && echo) {
			Consts.BUS.post(new MucSendOKEvent(pid, createAt));
		}
	}
}
