/*
 * Splash screen that fills the chatbase settings with this app's screens, drawables and login
 * keys, and decides where the splash leads. toMain opens the tab host, and toMeUserInfo opens the
 * settings screen with a first-visit extra.
 */
package me.ixvera.groups.activity;

import android.content.Intent;

import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.activity.SplashActivity;
import me.ixvera.groups.R;

import org.androidannotations.annotations.EActivity;

/**
 * 启动页：填好 chatbase 的跳转与资源设置。
 */
@EActivity
public class GroupsSplashActivity extends SplashActivity {

	@Override
	public void init() {
		// Slots take underscore subclasses. For those shown in this document, that subclass binds
		// views and extras in onCreate, so registering the plain class would leave them unbound.
		IxveraSettings.SplashActivity = GroupsSplashActivity_.class;
		IxveraSettings.SettingActivity = MeActivity_.class;
		IxveraSettings.UserinfoActivity = UserinfoActivity_.class;
		IxveraSettings.TabsMainActivity = TabHostMainActivity_.class;
		IxveraSettings.MUCRoomChat = MUCRoomChat_.class;
		IxveraSettings.splashpage = new int[] { R.drawable.splash_page1,
				R.drawable.splash_page2, R.drawable.splash_page3 };
		IxveraSettings.splashStartPage = R.drawable.splash_start;
		IxveraSettings.R_drawable_logo = R.drawable.logo;
		IxveraSettings.R_drawable_iv_photo = R.drawable.iv_photo;
		IxveraSettings.R_drawable_qq_login = R.drawable.qq_login;
		IxveraSettings.R_drawable_wb_login = R.drawable.wb_login;
		IxveraSettings.R_drawable_lastpage = R.drawable.lastpage;
		// 登录 SDK 的占位值
		IxveraSettings.qq_openid_id = "100000001";
		IxveraSettings.qq_openid_key = "local-qq-key";
		IxveraSettings.wb_APP_KEY = "200000001";
	}

	@Override
	public void toMain() {
		startActivity(new Intent(this, TabHostMainActivity_.class));
		// finish removes the splash from the back stack, so Back from the main tabs does not
		// return here.
		finish();
	}

	@Override
	public void toMeUserInfo() {
		Intent intent = new Intent(this, ShanZuSettingActivity_.class);
		intent.putExtra("first", "first");
		startActivity(intent);
		finish();
	}
}
