/*
 * Stand-in for the Tencent QQ sign-in SDK, which cannot be had here: login completes at once with
 * an access token and an openid made from the app's QQ id and this device.
 */
package com.tencent.tauth;

public class UiError {
	public String errorDetail;
}
