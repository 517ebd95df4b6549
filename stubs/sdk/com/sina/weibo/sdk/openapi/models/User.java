/*
 * Stand-in for the Sina Weibo SDK, which cannot be had here: authorizing completes at once with a
 * numeric uid made from the app key and this device; the user API asks API_SERVER, which a run points
 * at the server stand-in.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public String id;
	public String screen_name;
	public String gender;
	public String avatar_large;

	public static User parse(String json) {
		try {
			JSONObject o = new JSONObject(json);
			User u = new User();
			u.id = o.getString("id");
			u.screen_name = o.optString("screen_name");
			u.gender = o.optString("gender");
			u.avatar_large = o.optString("avatar_large");
			return u;
		} catch (JSONException e) {
			return null;
		}
	}
}
