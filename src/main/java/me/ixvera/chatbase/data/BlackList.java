/*
 * Blacklist row stored through BaseData at CONTENT_URI; BlackListDAO fills and reads it.
 */
package me.ixvera.chatbase.data;

import android.net.Uri;

import me.ixvera.chatbase.BaseApplication;

// 黑名单：type 0 我拉黑的，1 拉黑我的
public class BlackList extends BaseData {
	private static final long serialVersionUID = 1L;
	public static final Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + "BlackList");

	public String userId;
	public String maskName;
	public int type;
}
