/*
 * One-to-one chat screen opened with userId and sessionId extras. A missing sessionId becomes "0".
 * A sessionId longer than one character puts the screen in private mode, with a blank title and no
 * contact sync. After injection, updateData runs on a background thread: it loads the contact,
 * registers on Consts.BUS and, outside private mode, syncs the contact's info. initView runs after
 * the views are ready. It evicts the cached avatar, sets up the message list and editor, cancels
 * this user's notification, clears unread counts and uploads any pending pictures. onDestroy
 * undoes the bus registration and tears down the list and the editor.
 */
package me.ixvera.chatbase.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.data.MsgDAO;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.chatbase.utils.SpeexPlay;
import me.ixvera.chatbase.view.ChatEditor;
import me.ixvera.chatbase.view.RoundCornerAvatar;
import me.ixvera.chatbase.view.SingleChatListView;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public class SingleChatActivity extends BaseActivity {

	private static final String TAG = "SingleChatActivity";
	@Extra
	String userId;
	@Extra("sessionId")
	String sessionId;
	@ViewById
	TextView title_center;
	@ViewById
	RoundCornerAvatar tv_set_msg;
	@ViewById
	ChatEditor rl_edit;
	@ViewById
	SingleChatListView singleChatListView;

	public boolean isPrivate;

	Contact contact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_single_chat);

	}

	@AfterInject
	@Background
	void updateData() {
		// A null or empty sessionId becomes "0".
		sessionId = (sessionId == null || sessionId.length() < 1) ? "0": sessionId;
		// For example, "0" gives false and "17" gives true.
		isPrivate = sessionId == null || sessionId.length() <= 1 ? false: true;
		// Taken straight from the intent into shared Datas. initView later uses it to cancel the
		// notification and clear unread counts.
		Datas.CurrentChatUserId = getIntent().getStringExtra("userId");
		contact = Contact.findByUserId(Datas.CurrentChatUserId);
		updateUserNickName();
		Log.v(TAG, contact.getNickname().toString());
		Consts.BUS.register(this);
		// The title is set once from the stored nickname and again after syncGetInfo, which may
		// update it.
		if(!isPrivate){
			contact.syncGetInfo();
			updateUserNickName();
		}
	}

	@UiThread
	public void updateUserNickName() {
		if(isPrivate){
			title_center.setText("");
		}else{
			title_center.setText(contact.getNickname());
		}
	}

	@SuppressLint("NewApi")
	@AfterViews
	void initView() {

		String hurl = Consts.getUserHead(userId);
		// With network available, the cached avatar is evicted from memory and disk so the next
		// load fetches it again. Without network only a toast is shown.
		if (NetUtil.networkCheck() && hurl != null) {
			MemoryCacheUtil.removeFromCache(hurl, ImageLoader.getInstance().getMemoryCache());
			DiscCacheUtil.removeFromCache(hurl, ImageLoader.getInstance().getDiscCache());
		} else if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！私聊前，请确保网络畅通", Toast.LENGTH_SHORT).show();
		}

		sessionId = (sessionId == null || sessionId.length() < 1) ? "0": sessionId;
		singleChatListView.init(contact, sessionId, rl_edit);
		title_center.setCompoundDrawables(null, null, null, null);
		title_center.setVisibility(View.VISIBLE);

		NotificationManager mNotificationManager = (NotificationManager)BaseApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);  
		// The notification id is the user id's hashCode, so this removes only the notification
		// posted for this chat partner under that id.
		mNotificationManager.cancel(Datas.CurrentChatUserId.hashCode()); 
		// Marks picture-selection results as belonging to chat.
		Consts.BROARDCAST_SELECT_PICS_TYPE=Consts.BROARDCAST_SELECT_PICS_CHAT;
		
		// The editor key has the form "userId;sessionId", for example "42;0" for a non-private
		// chat.
		rl_edit.initParam(false, contact.userId+";"+ ((sessionId == null)?"0":sessionId), SingleChatActivity.this);
		MsgDAO.clearUnread(Datas.CurrentChatUserId, Enums.ChatType.chat.val,sessionId);
		
		// Pictures chosen before this screen was built are uploaded here. The shared list is then
		// cleared so they are not sent twice.
		if (Datas.selectUploadPics != null) {
			Log.w(TAG, "--小米BUG@@AfterViews--" + Datas.selectUploadPics.size());
			rl_edit.uploadSelectImage(Datas.selectUploadPics);
			Datas.selectUploadPics = null;
		} 

		// For APP_ID "4" or "5", the avatar button is a square one tenth of the screen width, for
		// example 108x108 on a screen 1080 px wide. Other apps hide the button.
		if(BaseApplication.APP_ID.equals("4")||BaseApplication.APP_ID.equals("5")){
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
					BaseApplication.screenWidth/10, BaseApplication.screenWidth/10);
			parms.addRule(RelativeLayout.CENTER_VERTICAL);
			tv_set_msg.setLayoutParams(parms);
			ImageLoader.getInstance().displayImage(Consts.getUserHead(userId), tv_set_msg);
			tv_set_msg.setVisibility(View.VISIBLE);
		}else{
			tv_set_msg.setVisibility(View.GONE);
		}

	}

	@Click
	void btn_back() {
		SpeexPlay.stop();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back stops voice playback before closing. Other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			SpeexPlay.stop();
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@Click
	void tv_set_msg() {
		// APP_ID "4" opens TabsMainActivity with userId and sessionId. APP_ID "5" opens
		// UserinfoActivity with userId only. A class left null is skipped.
		if(BaseApplication.APP_ID.equals("4") && IxveraSettings.TabsMainActivity != null){
			Intent intent = new Intent(this, IxveraSettings.TabsMainActivity);
			intent.putExtra("userId", userId);  
			intent.putExtra("sessionId", sessionId);  
	        startActivity(intent);
		}

		if(BaseApplication.APP_ID.equals("5")&& IxveraSettings.UserinfoActivity != null){
			Intent intent = new Intent(this, IxveraSettings.UserinfoActivity);
			intent.putExtra("userId", userId);  
	        startActivity(intent); 
		}

	}

	@Override
	protected void onDestroy() {
		// Undoes the BUS.register call made in updateData.
		Consts.BUS.unregister(this);
		singleChatListView.onDestroy();
		rl_edit.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 拍照返回
		case Consts.SELECT_PIC_BY_TAKE_PHOTO:
			// Only a successful take-photo result is handed to the editor. Other request codes and
			// a cancelled capture are ignored.
			if (RESULT_OK == resultCode) {
				rl_edit.doSELECT_PIC_BY_TAKE_PHOTO();
			}
			break;
		default:
			break;
		}
	}
	
	
}
