/*
 * Stand-in for the Sina Weibo SDK, which cannot be had here: authorizing completes at once with a
 * numeric uid made from the app key and this device; the user API asks API_SERVER, which a run points
 * at the server stand-in.
 */
package com.sina.weibo.sdk.openapi;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UsersAPI {
	public static String API_SERVER = "https://api.weibo.com/2";
	private final Oauth2AccessToken token;

	public UsersAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	public void show(final long uid, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				String body = null;
				String error = null;
				try {
					HttpURLConnection c = (HttpURLConnection) new URL(API_SERVER + "/users/show.json?uid=" + uid
							+ "&access_token=" + token.getToken()).openConnection();
					InputStream in = c.getResponseCode() == HttpURLConnection.HTTP_OK ? c.getInputStream() : c.getErrorStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
					in.close();
					if (c.getResponseCode() == HttpURLConnection.HTTP_OK) {
						body = out.toString("UTF-8");
					} else {
						error = out.toString("UTF-8");
					}
				} catch (Exception e) {
					error = "{\"error\":\"" + e + "\"}";
				}
				final String response = body;
				final String failure = error;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							listener.onComplete(response);
						} else {
							listener.onWeiboException(new WeiboException(failure));
						}
					}
				});
			}
		}.start();
	}
}
