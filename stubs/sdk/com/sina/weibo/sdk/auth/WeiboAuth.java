/*
 * Stand-in for the Sina Weibo SDK, which cannot be had here: authorizing completes at once with a
 * numeric uid made from the app key and this device; the user API asks API_SERVER, which a run points
 * at the server stand-in.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.provider.Settings;

public class WeiboAuth {
	public final String uid;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		uid = String.valueOf(((long) String.valueOf(appKey).hashCode() & 0xffffffffL) * 100000L
				+ ((String.valueOf(device).hashCode() & 0x7fffffff) % 100000));
	}
}
