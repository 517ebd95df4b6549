/*
 * Stand-in for the UMeng share SDK, which cannot be had here: it accepts the app's calls and keeps
 * what it is given; opening the share panel shows nothing.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	public final String url;
	public String title;

	public UMImage(Context context, String url) {
		this.url = url;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
