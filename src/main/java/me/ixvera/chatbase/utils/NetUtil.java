package me.ixvera.chatbase.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import me.ixvera.chatbase.BaseApplication;

public class NetUtil {

	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) BaseApplication.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	// 是否有可用的网络
	public static boolean networkCheck() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	// 当前网络是否为WIFI
	public static boolean isWIFIConnectivity() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
