package me.ixvera.chatbase.data;

import android.net.Uri;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.utils.DataUtils;

// 喜欢关系：state 为位标记
public class Friends extends BaseData {
	private static final long serialVersionUID = 1L;
	public static final Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + "Friends");

	// 我喜欢对方
	private static final int LIKE = 1;
	// 对方喜欢我
	private static final int LIKEME = 2;
	// 已推送过招呼
	private static final int PUSHED = 4;

	public String friendId;
	public int state;

	public static int getLike() {
		return LIKE;
	}

	public static int getLikeme() {
		return LIKEME;
	}

	public static int getLikeandliked() {
		return LIKE | LIKEME;
	}

	public static int getPushed() {
		return PUSHED;
	}

	public static Friends findByfriendId(String friendId) {
		return DataUtils.query(Friends.class, "friendId=?", friendId);
	}
}
