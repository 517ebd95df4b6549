/*
 * Passes an incoming userId to the generated SingleChatActivity_, stores it in the static
 * jumpUserId, and finishes itself so it leaves no screen of its own behind.
 */
package me.ixvera.chatbase.activity;

import android.content.Intent;
import android.os.Bundle;

import me.ixvera.chatbase.BaseApplication;

public class SingleChatJumpActivity extends BaseActivity {

	public static String jumpUserId ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		jumpUserId = getIntent().getStringExtra("userId");
		// No sessionId is passed on, so the chat opens with session "0".
		Intent ent = new Intent(BaseApplication.context, SingleChatActivity_.class);
		ent.putExtra("userId", jumpUserId);
		startActivity(ent);
		finish();
	}
}
