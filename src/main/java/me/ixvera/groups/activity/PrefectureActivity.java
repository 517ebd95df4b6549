/*
 * Screen for one prefecture, driven by the number and name passed in the intent, with the room
 * list shut down together with the activity. Room creation opens only when the network is up and
 * the stored last-creation time is over an hour old. The same number and name are passed on to the
 * creation screen.
 */
package me.ixvera.groups.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.chatbase.utils.TimeUtil;
import me.ixvera.groups.R;
import me.ixvera.groups.helper.IxveraPreferenceManager;
import me.ixvera.groups.view.MucRoomList;
import me.ixvera.groups.view.UMShare;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 专区：标题是专区名，列出该专区（含它的秘密房间）的房间，可在专区里创建房间。
 */
@EActivity(R.layout.prefecture_activity)
public class PrefectureActivity extends Activity {

	@Extra("PrefectureNum")
	String PrefectureNum;
	@Extra("PrefectureName")
	String PrefectureName;
	@Extra("to")
	String to;

	@ViewById
	TextView title_center;
	@ViewById
	MucRoomList prefecture_rooms;

	@Bean
	UMShare umShare;

	@AfterViews
	void afterViews() {
		title_center.setText(PrefectureName);
		// Needs both views bound and umShare set; it is called from the view-change callback after
		// those are assigned.
		prefecture_rooms.init(this, umShare, PrefectureNum);
	}

	@Click
	void btn_back() {
		finish();
	}

	@Click
	void btn_create() {
		// Network is checked first, so offline users see the connection toast even inside the
		// one-hour window.
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！请联网后再操作", Toast.LENGTH_SHORT).show();
		} else if (TimeUtil.isOverOneHour(new IxveraPreferenceManager(getApplicationContext())
				.getLong(IxveraPreferenceManager.PREFS_CREATED_TIME))) {
			Intent intent = new Intent(this, CreateRoomActivity_.class);
			intent.putExtra("PrefectureNum", PrefectureNum);
			intent.putExtra("PrefectureName", PrefectureName);
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), "一小时内只能创建一个房间哦", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		// The room list is shut down before the activity's own teardown.
		prefecture_rooms.onDestroy();
		super.onDestroy();
	}
}
