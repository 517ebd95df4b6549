/*
 * Stand-in for the UMeng share SDK, which cannot be had here: it accepts the app's calls and keeps
 * what it is given; opening the share panel shows nothing.
 */
package com.umeng.socialize.sso;

public class UMWXHandler extends UMSsoHandler {
	public String title;
	public String circleTitle;

	public void setWXTitle(String title) {
		this.title = title;
	}

	public void setCircleTitle(String title) {
		circleTitle = title;
	}
}
