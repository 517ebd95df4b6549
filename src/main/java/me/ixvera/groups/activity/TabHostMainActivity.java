/*
 * Hosts five tabs, each an activity launched by intent, and picks the starting tab from a launch
 * extra or a one-shot static. initTabs runs once the views exist: it builds the tabs, starts the
 * chat services and registers unreadObserver on the message table. showUnread keeps the
 * message-tab badge current, called both from that observer and from onResume, and onDestroy
 * removes the observer.
 */
package me.ixvera.groups.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.service.MucChatService_;
import me.ixvera.groups.MucRoomMemData;
import me.ixvera.groups.R;
import me.ixvera.groups.event.RoomListCurrentTab;
import me.ixvera.groups.service.IxveraService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * 主界面：群聊、消息（带未读数）、在线、联系人、我 五个标签。
 * 打开extra "currTab"指定的标签，没有时用静态的currTab（用过即清空）。
 */
@SuppressWarnings("deprecation")
@EActivity(R.layout.tab_host_main)
public class TabHostMainActivity extends TabActivity {

	/** 下次打开主界面时要显示的标签 */
	public static String currTab;

	@Extra("currTab")
	String currTabExtra;

	private TextView msgBadge;

	/** 会话表有变化时刷新未读数 */
	private final ContentObserver unreadObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			showUnread();
		}
	};

	@AfterViews
	void initTabs() {
		TabHost tabHost = getTabHost();
		addTab(tabHost, "chat_me", "群聊", TabsMainActivity_.class);
		msgBadge = addTab(tabHost, "msg", "消息", NewMsgListActivity_.class);
		addTab(tabHost, "photo", "在线", PhotoWallActivity_.class);
		addTab(tabHost, "list_book", "联系人", MyFriendsActivity_.class);
		addTab(tabHost, "me", "我", ShanZuSettingActivity_.class);

		// The extra wins over the static. For example, extra "msg" with currTab "me" opens the
		// message tab, and currTab is cleared either way, so it applies to one launch only.
		String tab = currTabExtra != null ? currTabExtra : currTab;
		currTab = null;
		if (tab != null) {
			tabHost.setCurrentTabByTag(tab);
			if ("chat_me".equals(tab)) {
				// Opening the group tab also posts its remembered inner index on the bus, so the
				// group list switches to that index.
				Consts.BUS.post(new RoomListCurrentTab(MucRoomMemData.RoomListCurentIndex));
			}
		}

		startService(new Intent(this, IxveraService.class));
		// Uses the cached network fix only. It can be null, and then no location update is sent.
		Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			MucChatService_.intent(this).updateUserLocation(location).start();
		}
		MucChatService_.intent(this).doWatchMucMsgChange().start();
		// Registered last, after msgBadge is set. Descendants are included, so a change to any URI
		// under Msg.CONTENT_URI refreshes the badge.
		getContentResolver().registerContentObserver(Msg.CONTENT_URI, true, unreadObserver);
	}

	/**
	 * 加一个标签，返回它的未读数控件。
	 */
	private TextView addTab(TabHost tabHost, String tag, String label, Class<?> cls) {
		View indicator = LayoutInflater.from(this).inflate(R.layout.tab_host_indicator, null);
		((TextView) indicator.findViewById(R.id.tab_label)).setText(label);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator)
				.setContent(new Intent(this, cls)));
		return (TextView) indicator.findViewById(R.id.tab_badge);
	}

	private void showUnread() {
		Globals.updateMsgUnread();
		int unread = Globals.msgUnRead;
		if (unread > 0) {
			// Counts above 99 are capped for display: 150 shows "99+", 7 shows "7". Zero or less
			// hides the badge.
			msgBadge.setText(unread > 99 ? "99+" : String.valueOf(unread));
			msgBadge.setVisibility(View.VISIBLE);
		} else {
			msgBadge.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showUnread();
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the observer, which holds this activity, from outliving it.
		getContentResolver().unregisterContentObserver(unreadObserver);
		super.onDestroy();
	}
}
