/*
 * Wraps one SharedPreferences file. The typed getters read straight from it, with caller defaults
 * or a zero, empty or false fallback. Each save or clear goes through a single editor created with
 * the object and committed at once.
 */
package me.ixvera.groups.helper;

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
	 * Chooses the put method by the runtime type of obj; any other type, or null, stores nothing
	 * but still commits. E.g. savePreference("n", 5) stores an int, so it must be read back with
	 * getInt.
	 */
	public void savePreference(String prefname, Object obj) {
		if (obj instanceof Integer) { // int
			editor.putInt(prefname, (Integer) obj);
		} else if (obj instanceof String) { // String
			editor.putString(prefname, String.valueOf(obj));
		} else if (obj instanceof Boolean) { // boolean
			editor.putBoolean(prefname, (Boolean) obj);
		} else if (obj instanceof Long) { // long
			editor.putLong(prefname, (Long) obj);
		} else if (obj instanceof Float) { // float
			editor.putFloat(prefname, (Float) obj);
		}
		editor.commit();
	}

	/**
	 * Removes every key in the file, including ones this class never wrote.
	 */
	public void clearPreference() {
		editor.clear();
		editor.commit();
	}

	public String getStringByName(String prefName, String defaultValue) {
		return prefs.getString(prefName, defaultValue);
	}

	public String getStringByName(String name) {
		return prefs.getString(name, "");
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
		return prefs.getLong(preferenceName, defaultValue);
	}

	public Long getLong(String preferenceName) {
		return prefs.getLong(preferenceName, 0);
	}

}
