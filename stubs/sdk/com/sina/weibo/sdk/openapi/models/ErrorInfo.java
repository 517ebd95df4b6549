/*
 * Stand-in for the Sina Weibo SDK, which cannot be had here: authorizing completes at once with a
 * numeric uid made from the app key and this device; the user API asks API_SERVER, which a run points
 * at the server stand-in.
 */
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONObject;

public class ErrorInfo {
	private String error;

	public static ErrorInfo parse(String json) {
		ErrorInfo info = new ErrorInfo();
		try {
			info.error = new JSONObject(json).optString("error", json);
		} catch (Exception e) {
			info.error = json;
		}
		return info;
	}

	@Override
	public String toString() {
		return error;
	}
}
