package me.ixvera.chatbase.utils;

import android.app.Activity;
import android.content.Intent;

import me.ixvera.chatbase.R;
import me.ixvera.chatbase.activity.SingleChatActivity_;

public class ChatUtils {

	/**
	 * Opens the one-to-one chat with userId in sessionId; with anim the screen slides in.
	 */
	public static void startSingleChat(Activity activity, String userId, String sessionId,
			boolean anim) {
		Intent intent = new Intent(activity, SingleChatActivity_.class);
		intent.putExtra("userId", userId);
		intent.putExtra("sessionId", sessionId);
		activity.startActivity(intent);
		if (anim) {
			activity.overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
		}
	}
}
