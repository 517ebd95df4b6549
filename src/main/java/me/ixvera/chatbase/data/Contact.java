/*
 * User profile row synced with the server. findByUserId inserts a placeholder and starts a
 * SingleChatService sync when no row exists. syncGetInfo sends the local modifyDate and merges any
 * returned user through updateContact. save reuses the existing row for the same userId, so one
 * user keeps one row.
 */
package me.ixvera.chatbase.data;

import android.net.Uri;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.service.SingleChatService;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.HttpUtil;

// 联系人（用户资料）
public class Contact extends BaseData {
	private static final long serialVersionUID = 1L;
	public static final Uri CONTENT_URI = Uri.parse(BaseApplication.PROVIDER_PREFIX + "Contact");

	public String userId;
	public String nickname;
	public long modifyDate;
	public long friendtime;
	public int sex;
	public int age;
	public String job;
	public String constellation;
	public String signature;
	public String city;

	// 不会返回 null：没有时新建并保存
	public static Contact findByUserId(String userId) {
		Contact c = ContactDAO.findByUserId(userId);
		if (c == null) {
			c = new Contact();
			c.userId = userId;
			// The placeholder's friendtime is set to now.
			c.friendtime = System.currentTimeMillis();
			c.insert();
			// The placeholder is returned at once with a null nickname, which getNickname turns
			// into the default.
			SingleChatService.intent().syncContactInfo(c).start();
		}
		return c;
	}

	public String getNickname() {
		// Null, empty or whitespace-only names all give DEFAULT_NICKNAME.
		return nickname == null || nickname.trim().length() == 0 ? Consts.DEFAULT_NICKNAME : nickname;
	}

	public String getCity() {
		return city;
	}

	// 同一 userId 的行被覆盖
	@Override
	public void save() {
		if (_id <= 0) {
			// Finds an existing row with this userId so that saving an unsaved object updates it
			// rather than inserting a second row.
			_id = DataUtils.queryInt(CONTENT_URI, new String[] { "_id" }, "userId=?", userId);
		}
		super.save();
	}

	// 同步取服务器上的资料（资料没变时服务器不返回）
	public void syncGetInfo() {
		try {
			// Network, JSON and state errors are logged and swallowed, leaving the contact
			// unchanged.
			JSONObject ret = new JSONObject(HttpUtil.post("user/getUser.json", "userId=" + userId + "&md=" + modifyDate));
			JSONArray users = ret.optJSONArray("users");
			// A state of 0 with at least one user means newer data was returned.
			if (ret.getInt("state") == 0 && users != null && users.length() > 0) {
				updateContact(users.getJSONObject(0));
			}
		} catch (Exception e) {
			Log.e("Contact", "syncGetInfo " + userId, e);
		}
	}

	// 重新下载头像，取到时返回 true
	public boolean updateUserHead() {
		String url = Consts.getUserHead(userId);
		// Both caches are cleared first so the disk-cache check below reflects only the new
		// download.
		MemoryCacheUtil.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
		DiscCacheUtil.removeFromCache(url, ImageLoader.getInstance().getDiscCache());
		ApiImpl.syncDownUserHead(userId);
		return ImageLoader.getInstance().getDiscCache().get(url).length() > 0;
	}

	private static String str(JSONObject jo, String key, String def) {
		// Missing keys and JSON nulls keep the old value: {"city":null} keeps the city, while
		// {"city":""} clears it.
		return jo.isNull(key) ? def : jo.optString(key);
	}

	public void updateContact(JSONObject json) {
		userId = str(json, "id", userId);
		nickname = str(json, "maskName", nickname);
		// Absent numbers keep the current value.
		sex = json.optInt("sex", sex);
		age = json.optInt("age", age);
		city = str(json, "city", city);
		job = str(json, "job", job);
		constellation = str(json, "constellation", constellation);
		signature = str(json, "signature", signature);
		modifyDate = json.optLong("modifyDate", modifyDate);
		// Goes through the overridden save, so an object matching an existing userId updates that
		// row.
		save();
	}
}
