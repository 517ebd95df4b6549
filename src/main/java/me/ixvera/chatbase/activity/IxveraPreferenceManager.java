/*
 * Binds PreferenceManager to one private preferences file named by PREFERS_NAME, and defines the
 * key names for the avatar, the guide-tips flag and the creation time.
 */
package me.ixvera.chatbase.activity;

import android.content.Context;

public class IxveraPreferenceManager extends PreferenceManager {

	public static final String PREFERS_NAME = "com.ixvera.shan.preference";

	public static final String PREFS_USER_AVATAR = "PREFS_USER_AVATAR";
	public static final String PREFS_LOOKED_GUIDE_TIPS = "PREFS_LOOKED_GUIDE_TIPS";
	public static final String PREFS_CREATED_TIME = "PREFS_CREATED_TIME";

	public IxveraPreferenceManager(Context mContext) {
		super(mContext, PREFERS_NAME, Context.MODE_PRIVATE);
	}

}
