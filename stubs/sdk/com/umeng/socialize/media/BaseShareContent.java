/*
 * Stand-in for the UMeng share SDK, which cannot be had here: it accepts the app's calls and keeps
 * what it is given; opening the share panel shows nothing.
 */
package com.umeng.socialize.media;

public class BaseShareContent {
	public String content;
	public UMImage image;

	public void setShareContent(String content) {
		this.content = content;
	}

	public void setShareImage(UMImage image) {
		this.image = image;
	}
}
