package me.ixvera.chatbase.data;

import android.net.Uri;

import me.ixvera.chatbase.BaseApplication;

// 键值表：保存 Globals 等类的 static 字段
public class DataKeyVal extends BaseData {
	private static final long serialVersionUID = 1L;
	public static final Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + "DataKeyVal");

	public String key;
	public String val;
}
