/*
 * Stand-in for the Sina Weibo SDK, which cannot be had here: authorizing completes at once with a
 * numeric uid made from the app key and this device; the user API asks API_SERVER, which a run points
 * at the server stand-in.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onCancel();

	void onWeiboException(WeiboException e);
}
