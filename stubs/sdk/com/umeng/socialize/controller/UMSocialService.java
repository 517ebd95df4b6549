/*
 * Stand-in for the UMeng share SDK, which cannot be had here: it accepts the app's calls and keeps
 * what it is given; opening the share panel shows nothing.
 */
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SocializeConfig;

public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();
	public String shareContent;

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareMedia(Object media) {
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void openShare(Activity activity, boolean forceStaticSso) {
	}
}
