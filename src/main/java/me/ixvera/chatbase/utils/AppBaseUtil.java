package me.ixvera.chatbase.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.provider.Settings;

import java.util.UUID;

import me.ixvera.chatbase.BaseApplication;

public class AppBaseUtil {
	private static final String PREFS = "ixvera_device";
	private static final String KEY_DEVICE_ID = "deviceId";

	/**
	 * The device id is fixed on first use and kept in the preferences: ANDROID_ID, or a random id
	 * where the system gives none.
	 */
	public static synchronized String getDeviceId() {
		Context context = BaseApplication.context;
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = sp.getString(KEY_DEVICE_ID, null);
		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id == null || id.trim().length() == 0) {
				id = UUID.randomUUID().toString().replace("-", "");
			}
			sp.edit().putString(KEY_DEVICE_ID, id).commit();
		}
		return id;
	}

	// 应用版本号 (versionName)
	public static String getVersion() {
		Context context = BaseApplication.context;
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "";
		}
	}
}
