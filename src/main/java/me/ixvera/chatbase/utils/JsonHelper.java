package me.ixvera.chatbase.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	/**
	 * Reads the given keys of a JSON object into map (a new one when null). A key the text does
	 * not hold, or text that is no JSON object, gives "".
	 */
	public static Map<String, Object> jsonStringToMap(String jsonStr, String[] keys,
			Map<String, Object> map) {
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		JSONObject json = null;
		try {
			json = new JSONObject(jsonStr);
		} catch (JSONException e) {
			Log.e("JsonHelper", "不是JSON对象:" + jsonStr);
		}
		for (String key : keys) {
			Object val = json != null ? json.opt(key) : null;
			map.put(key, val == null || val == JSONObject.NULL ? "" : val);
		}
		return map;
	}
}
