/*
 * Binds the generic preference wrapper to one private preferences file and defines the key names
 * callers use. Every instance opens the same file, so all of them read and write the same entries.
 */
package me.ixvera.groups.helper;

import android.content.Context;

/**
 * Include common system settings and other variables
 */
public class IxveraPreferenceManager extends PreferenceManager {
	public static final String PREFERS_NAME = "com.ixvera.shan.preference";

	public static final String PREFS_CREATED_TIME = "PREFS_CREATED_TIME";

	public static final String PREFS_USER_AVATAR = "PREFS_USER_AVATAR";

	//是否已经看过新手指导提示
	public static final String PREFS_LOOKED_GUIDE_TIPS = "PREFS_LOOKED_GUIDE_TIPS";



	public IxveraPreferenceManager(Context mContext) {
		super(mContext, PREFERS_NAME, Context.MODE_PRIVATE);
	}
}
