/*
 * Wraps one SharedPreferences file and a single editor created in the constructor. Each write
 * commits synchronously. Every getter returns its fallback when the key is missing. The
 * one-argument overloads fall back to "", 0, false and 0L.
 */
package me.ixvera.chatbase.activity;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
	protected SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public PreferenceManager(Context mContext, String prfname, int prefMode) {
		prefs = mContext.getSharedPreferences(prfname, prefMode);
		editor = prefs.edit();
	}

	/**
	 * Only Integer, String, Boolean, Long and Float are written. Any other type, including null,
	 * writes nothing, but the commit still runs.
	 */
	public void savePreference(String prefname, Object obj) {
		if (obj instanceof Integer)
			editor.putInt(prefname, (Integer) obj);
		else if (obj instanceof String)
			editor.putString(prefname, String.valueOf(obj));
		else if (obj instanceof Boolean)
			editor.putBoolean(prefname, (Boolean) obj);
		else if (obj instanceof Long)
			editor.putLong(prefname, (Long) obj);
		else if (obj instanceof Float)
			editor.putFloat(prefname, (Float) obj);
		editor.commit();
	}

	public void clearPreference() {
		// Removes every key in this file, not just the ones this app has named.
		editor.clear();
		editor.commit();
	}
	
	

	public String getStringByName(String prefName, String defaultValue) {
		return prefs.getString(prefName, defaultValue);
	}

	public String getStringByName(String prefName) {
		return prefs.getString(prefName, "");
	}
	
	public int getInt(String preferenceName, int defaultValue) {
		return prefs.getInt(preferenceName, defaultValue);
	}
	
	public int getInt(String preferenceName) {
		return prefs.getInt(preferenceName, 0);
	}

	public boolean getBoolean(String preferenceName, boolean defaultValue) {
		return prefs.getBoolean(preferenceName, defaultValue);
	}
	
	public boolean getBoolean(String preferenceName) {
		return prefs.getBoolean(preferenceName, false);
	}

	public Long getLong(String preferenceName, Long defaultValue) {
		// defaultValue is unboxed for getLong, so passing null throws a NullPointerException.
		return prefs.getLong(preferenceName, defaultValue);
	}
	
	public Long getLong(String preferenceName) {
		return prefs.getLong(preferenceName, 0L);
	}
}
