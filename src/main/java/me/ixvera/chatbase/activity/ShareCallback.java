/*
 * Opens the room named in the extra "name" through IxveraSettings.MUCRoomChat, if both are set,
 * and always finishes itself either way.
 */
package me.ixvera.chatbase.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.ixvera.chatbase.IxveraSettings;

/**
 * 房间通知的入口：按extra "name"打开那个房间，然后关闭自己。
 */
public class ShareCallback extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("name");
		if (name != null && IxveraSettings.MUCRoomChat != null) {
			Intent intent = new Intent(this, IxveraSettings.MUCRoomChat);
			intent.putExtra("name", name);
			startActivity(intent);
		}
		finish();
	}
}
