/*
 * Stand-in for the Tencent QQ sign-in SDK, which cannot be had here: login completes at once with
 * an access token and an openid made from the app's QQ id and this device.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private final String appId;
	private final Context context;

	private Tencent(String appId, Context context) {
		this.appId = appId;
		this.context = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId, context);
	}

	public void login(Activity activity, String scope, final IUiListener listener) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		final JSONObject values = new JSONObject();
		try {
			String openid = String.format("%08X%08X", appId.hashCode(), String.valueOf(device).hashCode());
			values.put("openid", openid);
			values.put("access_token", Long.toHexString(System.currentTimeMillis()) + openid);
			values.put("expires_in", 7776000L);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}
}
