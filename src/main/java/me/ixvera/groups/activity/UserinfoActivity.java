/*
 * Shows one user's profile, filled first from the locally stored Contact and then refreshed by a
 * background sync that re-renders only when the contact's modifyDate changes. The contact field is
 * shared by the background sync, the UI-thread render methods and the UserinfoGet bus handler,
 * which replaces it for a matching user id. Private mode, set by a sessionId longer than one
 * character, hides the blacklist row, masks fields with "私密", and skips the avatar URL and the
 * sync. The blacklist row's label text doubles as its state: a click sends an add or delete
 * request in the background, and the label flips when the server answers with state 0.
 */
package me.ixvera.groups.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.List;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.activity.BaseActivity;
import me.ixvera.chatbase.activity.SingleChatActivity_;
import me.ixvera.chatbase.data.BlackListDAO;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.data.ContactDAO;
import me.ixvera.chatbase.event.UserinfoGet;
import me.ixvera.chatbase.service.SingleChatService;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.groups.R;
import me.ixvera.chatbase.view.RoundCornerAvatar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: 用户资料显示界面
 */
@EActivity(R.layout.layout_userinfo)
public class UserinfoActivity extends BaseActivity {
	/**
	 * Identifies the shown user; it is compared with Globals.userId to hide the send-message row
	 * on one's own profile.
	 */
	@Extra("userId")
	String userId;
	/**
	 * Only its length is checked here: "ab" makes the view private, while null or "a" does not; it
	 * is passed on unchanged to the chat screen.
	 */
	@Extra("sessionId")
	String sessionId;
	@ViewById
	ImageView btn_back;
	@ViewById
	TextView title_center;
	@ViewById
	RoundCornerAvatar img_avatar;
	@ViewById
	TextView edit_name, tv_edit_sex, tv_edit_sign_user, tv_edit_job_user,
			tv_edit_birth, tv_edit_city, tv_edit_constellation_user;
	@ViewById
	RelativeLayout rl_blacklist;
	/**
	 * Read and written from background and UI-thread methods, and replaced whole by userinfoGet.
	 */
	Contact contact;
	public boolean isPrivate;
	@ViewById
	TextView blacklist;
	File oldLocal, newf;
	/**
	 * Assigned only when the view is not private, so in private mode it stays unset.
	 */
	String url;
	@ViewById
	RelativeLayout tv_send_msg;
	private DisplayImageOptions options;

	/**
	 * Runs off the UI thread; compares modifyDate before and after contact.syncGetInfo(), and only
	 * a change triggers the mark-1 re-render that evicts the cached avatar.
	 */
	@Background
	public void syncUserInfo() {
		if (contact == null) {
			contact = new Contact();
			contact.userId = userId;
		}
		long old = contact.modifyDate;
		contact.syncGetInfo();
		if (old != contact.modifyDate)
			initUserInfo(1);
		if (contact.updateUserHead()) {
			updateUserHead();
		}
	}

	/**
	 * Posted to the UI thread; reloads the avatar from the current url with the options built in
	 * initTitle.
	 */
	@UiThread
	public void updateUserHead() {
		ImageLoader.getInstance().displayImage(url, img_avatar, options);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration lets userinfoGet receive UserinfoGet events from the bus until onDestroy.
		Consts.BUS.register(this);
	}

	/**
	 * Runs once the views are bound; the steps are ordered so that the contact and options exist
	 * before any render or sync uses them.
	 */
	@SuppressLint("NewApi")
	@AfterViews
	void initTitle() {
		Datas.CurrentChatUserId = userId;
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！网络连接异常喲 ",
					Toast.LENGTH_SHORT).show();
		}
		// For example, sessionId "ab" gives length 2 and sets private mode, while null or "a"
		// leaves it off.
		isPrivate = sessionId != null && sessionId.length() > 1;

		if (isPrivate)
			rl_blacklist.setVisibility(View.GONE);

		contact = ContactDAO.findByUserId(userId);
		// A user not stored gets a bare Contact here, before the sync and the UI update share it.
		if (contact == null) {
			contact = new Contact();
			contact.userId = userId;
		}

		// Built before the first displayImage call and reused by updateUserHead and
		// initUserInfo(int).
		options = new DisplayImageOptions.Builder().delayBeforeLoading(0)
				.cacheOnDisc(true).build();

		ImageLoader.getInstance().displayImage(url, img_avatar, options);

		if (Globals.userId != null && Globals.userId.equals(userId))
			tv_send_msg.setVisibility(View.GONE);

		if (!isPrivate) {
			url = Consts.getUserHead(userId);
			ImageLoader.getInstance().displayImage(url, img_avatar, options);
		}

		// Local data is rendered first; the sync then overwrites the fields only if the server
		// copy changed.
		initUserInfo();
		if (!isPrivate)
			syncUserInfo();
		if (contact != null && contact.friendtime > 0
				&& !edit_name.getText().equals("私密")) {
		}
	}

	/**
	 * Fills every field from contact, masking each with "私密" in private mode; a sex other than 1
	 * or 2 leaves the sex text unchanged.
	 */
	@UiThread
	void initUserInfo() {
		if (contact == null) {
			contact = new Contact();
			contact.userId = userId;
		}
		if (null != contact && 1 == contact.sex)
			tv_edit_sex.setText("男");
		else if (2 == contact.sex)
			tv_edit_sex.setText("女");
		title_center
				.setText(isNotNull(contact.getNickname()) ? contact.getNickname()
						: "");
		if (isPrivate)
			edit_name.setText("私密");
		else
			edit_name
					.setText(isNotNull(contact.nickname) ? contact.nickname
							: "无名");
		// Age 25 renders as "25岁"; age 0 renders as the bare default "21".
		if (isPrivate) {
			tv_edit_birth.setText("私密");
		} else
			tv_edit_birth.setText(contact.age == 0 ? "21" : contact.age + "岁");

		if (isPrivate)
			tv_edit_job_user.setText("私密");
		else {
			tv_edit_job_user.setText(contact.job == null ? "未填" : contact.job);
			// Both null and the literal string "null" are shown as "未填", and the same rule is
			// applied to the constellation and signature fields.
			tv_edit_job_user
					.setText(contact.job != null && !contact.job.equals("null") ? contact.job
							: "未填");
		}

		if (isPrivate)
			tv_edit_constellation_user.setText("私密");
		else {
			tv_edit_constellation_user.setText(contact.constellation != null
					&& !contact.constellation.equals("null") ? contact.constellation
					: "未填");
		}
		if (isPrivate)
			tv_edit_sign_user.setText("私密");
		else {
			tv_edit_sign_user
					.setText(contact.signature != null
							&& !contact.signature.equals("null") ? contact.signature
							: "未填");
		}
		// The city text, private or not, is touched only when the city is non-empty and not
		// "null"; otherwise the text is left unchanged.
		if (isNotNull(contact.getCity()) && (!"null".equals(contact.getCity()))) {
			if (isPrivate)
				tv_edit_city.setText("私密");
			else
				tv_edit_city.setText(contact.getCity());
		}
		// The label becomes "取消拉黑" when this user id appears in the type-0 blacklist ids, which
		// makes the next click a delete.
		List<String> blackType = BlackListDAO.getBlackType0Id();
		if (blackType != null) {
			for (String str : blackType) {
				if (str.equals(contact.userId))
					blacklist.setText("取消拉黑");
			}
		}

	}

	@Click
	public void tv_send_msg() {
		// Passes the same userId and sessionId along, so a private session stays private in the
		// chat.
		Intent intent = new Intent(this, SingleChatActivity_.class);
		intent.putExtra("userId", userId);
		intent.putExtra("sessionId", sessionId);
		startActivity(intent);
	}

	@Click
	public void btn_back() {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// This matches the registration made in onCreate, so the bus stops delivering events to
		// this finished activity.
		Consts.BUS.unregister(this);
		super.onDestroy();
		if (img_avatar != null)
			img_avatar.destroyDrawingCache();
	}

	/**
	 * Only syncUserInfo calls this, with mark 1. The url is evicted from the memory and disk
	 * caches, so the final displayImage fetches the avatar again. Fields are filled without
	 * private masking, since the sync runs only in non-private mode.
	 */
	@UiThread
	void initUserInfo(int mark) {
		if (contact == null) {
			title_center.setText("无名");
			edit_name.setText("无名");
			tv_edit_birth.setText("21岁");
		} else {
			if (mark == 1) {
				MemoryCacheUtil.removeFromCache(url, ImageLoader.getInstance()
						.getMemoryCache());
				DiscCacheUtil.removeFromCache(url, ImageLoader.getInstance()
						.getDiscCache());
				img_avatar.destroyDrawingCache();

				if (null != contact && 1 == contact.sex)
					tv_edit_sex.setText("男");
				else if (2 == contact.sex)
					tv_edit_sex.setText("女");
				title_center
						.setText(isNotNull(contact.getNickname()) ? contact
								.getNickname() : "无名");
				edit_name
						.setText(isNotNull(contact.nickname) ? contact.nickname
								: "无名");
				tv_edit_birth.setText(contact.age == 0 ? "21" : contact.age
						+ "岁");
				if (isNotNull(contact.getCity())
						&& (!"null".equals(contact.getCity()))) {
					tv_edit_city.setText(contact.getCity());
				}
				tv_edit_job_user
						.setText(contact.job != null
								&& !contact.job.equals("null") ? contact.job
								: "未填");
				tv_edit_constellation_user
						.setText(contact.constellation != null
								&& !contact.constellation.equals("null") ? contact.constellation
								: "未填");
				tv_edit_sign_user
						.setText(contact.signature != null
								&& !contact.signature.equals("null") ? contact.signature
								: "未填");
			}
			ImageLoader.getInstance().displayImage(url, img_avatar, options);
		}
	}

	// 键盘点击对应事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// Returning true for the back key consumes it after finish(); every other key goes to the
		// default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Subscribe
	@UiThread
	public void userinfoGet(UserinfoGet userinfoGet) {
		// Events for any other user are ignored; a match re-renders through initUserInfo(), which
		// still applies private masking.
		if (userinfoGet != null && userinfoGet.contact.userId != null
				&& contact != null && contact.userId != null
				&& userinfoGet.contact.userId.equals(contact.userId)) {
			contact = userinfoGet.contact;
			initUserInfo();
		}
	}

	@Click
	public void rl_blacklist() {
		// The current label decides the action: "拉黑/举报" adds the user to the blacklist, "取消拉黑"
		// removes them, and any other text does nothing.
		if (blacklist.getText().toString().equals("拉黑/举报")) {
			if (NetUtil.networkCheck()) {
				addBlackList();
			} else
				Toast.makeText(this, "网络不可用，检查网络状态", Toast.LENGTH_LONG)
						.show();
		} else if (blacklist.getText().toString().equals("取消拉黑")) {
			if (NetUtil.networkCheck()) {
				deleteBlackList();
			} else
				Toast.makeText(this, "网络不可用，检查网络状态", Toast.LENGTH_LONG)
						.show();
		}
	}

	@Background
	void addBlackList() {
		// A null result ends the call with no feedback; otherwise the UI update is posted and the
		// chat service is told about the user whatever the state.
		JSONObject result = ApiImpl.addBlackList(contact.userId);
		if (result != null) {
			updateblacklist(result);
			try {
				// The local blacklist is refreshed only on success; a JSONException is swallowed
				// here because updateblacklist reports it to the user.
				if (result.getInt("state") == 0) {
					ApiImpl.updateBlackList();
				}
			} catch (JSONException e) {
			}
			SingleChatService.intent().Blacklist(contact.userId).start();
		}
	}

	@Background
	void deleteBlackList() {
		// The same flow as addBlackList, using the delete request.
		JSONObject result = ApiImpl.deleteBlackList(contact.userId);
		if (result != null) {
			updateblacklist(result);
			try {
				if (result.getInt("state") == 0) {
					ApiImpl.updateBlackList();
				}
			} catch (JSONException e) {
			}
			SingleChatService.intent().Blacklist(contact.userId).start();
		}
	}

	@UiThread
	public void updateblacklist(JSONObject result) {
		try {
			// State 0 flips the label between its two texts; any other state shows the server's
			// description, and a missing key shows "操作失败".
			if (result.getInt("state") == 0) {
				Toast.makeText(this, "操作成功", Toast.LENGTH_LONG).show();
				if (blacklist.getText().toString().equals("拉黑/举报"))
					blacklist.setText("取消拉黑");
				else
					blacklist.setText("拉黑/举报");
			} else {
				Toast.makeText(this, result.getString("description"),
						Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			Toast.makeText(this, "操作失败", Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
}
