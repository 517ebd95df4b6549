/*
 * Stand-in for the UMeng share SDK, which cannot be had here: it accepts the app's calls and keeps
 * what it is given; opening the share panel shows nothing.
 */
package com.umeng.socialize.bean;

import android.app.Activity;

import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.sso.UMWXHandler;

public class SocializeConfig {
	public void removePlatform(SHARE_MEDIA... platforms) {
	}

	public void supportQQPlatform(Activity activity, String appId, String appKey, String url) {
	}

	public UMWXHandler supportWXPlatform(Activity activity, String appId, String url) {
		return new UMWXHandler();
	}

	public UMWXHandler supportWXCirclePlatform(Activity activity, String appId, String url) {
		return new UMWXHandler();
	}

	public void setSsoHandler(UMSsoHandler handler) {
	}

	/** No SSO sign-in runs here, so no request code belongs to a handler. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}
}
