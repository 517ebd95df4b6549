/*
 * Static access to the blacklist table. updateAll clears every row, inserts the server's entries
 * and posts BlackListUpdate on Consts.BUS. The readers filter rows by type.
 */
package me.ixvera.chatbase.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.event.BlackListUpdate;
import me.ixvera.chatbase.utils.DataUtils;

public class BlackListDAO {

	// 用服务器的名单替换本地全部黑名单
	public static void updateAll(JSONArray array) throws JSONException {
		// Rows are deleted before parsing, so an entry without userId or type throws after the
		// table is cleared, and no event is posted.
		BaseData.resolver().delete(BlackList.CONTENT_URI, null, null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject jo = array.getJSONObject(i);
			BlackList b = new BlackList();
			b.userId = jo.getString("userId");
			// optString gives an empty string when maskName is missing.
			b.maskName = jo.optString("maskName");
			b.type = jo.getInt("type");
			b.insert();
		}
		Consts.BUS.post(new BlackListUpdate());
	}

	private static List<String> ids(int type) {
		List<String> list = new LinkedList<String>();
		for (BlackList b : DataUtils.list(BlackList.class, null, "type=?", String.valueOf(type))) {
			list.add(b.userId);
		}
		return list;
	}

	// 我拉黑的用户
	public static List<String> getBlackType0Id() {
		return ids(0);
	}

	// 拉黑我的用户
	public static List<String> getBlackType1Id() {
		return ids(1);
	}

	public static List<BlackList> getBlackType0() {
		return DataUtils.list(BlackList.class, null, "type=0");
	}
}
