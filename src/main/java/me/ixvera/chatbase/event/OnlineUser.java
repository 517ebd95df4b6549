package me.ixvera.chatbase.event;

import android.util.Log;

import java.util.LinkedList;

import me.ixvera.chatbase.Datas;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The online users changed. The body is a JSON array of user ids; building the event replaces
 * Datas.OnLineUserlist with them (a missing body or one that is no array leaves the list as it was).
 */
public class OnlineUser {
	public OnlineUser(String body) {
		if (body == null) {
			return;
		}
		try {
			JSONArray array = new JSONArray(body);
			LinkedList<String> list = new LinkedList<String>();
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
			Datas.OnLineUserlist = list;
		} catch (JSONException e) {
			Log.e("OnlineUser", "在线用户列表格式错误:" + body);
		}
	}
}
