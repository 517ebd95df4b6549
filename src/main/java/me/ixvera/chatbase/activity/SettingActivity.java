/*
 * Settings screen wired by AndroidAnnotations. Two switches mirror Globals.notifyVoice and
 * Globals.notifyShake, where 0 means on, and every toggle is saved at once. The screen also shows
 * the app version, opens the feedback screen, and handles quitting. afterViews runs after view
 * injection and again on every onResume, so the switches are re-read from Globals each time the
 * screen returns. Activity results are passed on to the social SDK's SSO handler through
 * mController, which afterViews sets.
 */
package me.ixvera.chatbase.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.service.IxveraXMPPConnect;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.view.SwichButton;
import me.ixvera.groups.view.UMShare;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class SettingActivity extends Activity
		implements SwichButton.OnSwitchChangedListener {
	@ViewById
	SwichButton voice_switch;
	@ViewById
	SwichButton shake_switch;
	@ViewById
	TextView ixvera_version;
	UMSocialService mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
	}

	@AfterViews
	protected void afterViews() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initView();
		mController = UMShare.getUMSocialService(this);
		voice_switch.setOnSwitchChangedListener(this);
		// A Globals value of 0 turns the switch on, and any other value turns it off.
		if (Globals.notifyVoice == 0) {
			voice_switch.setStatus(true);
		} else {
			voice_switch.setStatus(false);
		}

		if (Globals.notifyShake == 0) {
			shake_switch.setStatus(true);
		} else {
			shake_switch.setStatus(false);
		}
		shake_switch.setOnSwitchChangedListener(this);
	}

	@Override
	public void onSwitchChanged(SwichButton view, int status) {
		if (voice_switch.equals(view)) {
			if (status == 0) {
				Globals.notifyVoice = 1;
				Globals.save();
			} else if (status == 1) {
				Globals.notifyVoice = 0;
				Globals.save();
			}
		} else if (shake_switch.equals(view)) {
			if (status == 0) {
				Globals.notifyShake = 1;
				Globals.save();
			} else if (status == 1) {
				Globals.notifyShake = 0;
				Globals.save();
			}
		}

	}

	public void initTitle() {

	}

	public void initView() {
		
		// Shows the versionName from getVersion, which returns null if the package lookup fails.
		ixvera_version.setText(getVersion());
		
	}

	private String getVersion() {
    	PackageManager pm = getPackageManager();
    	String versionName = null;
		try {
			versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}  
		return versionName;
	}

	@Override
	protected void onResume() {
		// Reruns afterViews before super.onResume. This re-reads both switches from Globals and
		// fetches mController again on every return to this screen.
		afterViews();
		super.onResume();
	}

	@Click
	void btn_back() {
		finish();
	}

	@Click
	void rl_feedback() {
		Intent intent = new Intent(this, SuggestionActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
	}

	/**
	 * Quit order is: stop the chat service, drop the XMPP connection, reset globals, then open the
	 * splash screen with quit=true and close this screen. A failed disconnect is logged and does
	 * not stop the rest. IxveraSettings.SplashActivity must be set before this runs.
	 */
	@Click
	void btn_quit() {
		stopService(new Intent(this, MucChatService.class));

		try {
			// A null connection is only logged, and quitting carries on.
			if (IxveraXMPPConnect.conn != null) {
				IxveraXMPPConnect.conn.disconnect();
			} else {
				Log.i("SettingActivity", "XMPP链接为空");
			}
		} catch (Exception e) {
			Log.e("SettingActivity", "断开XMPP失败");
			e.printStackTrace();
		}

		Globals.ResetGlobas();

		Intent intent = new Intent(this, IxveraSettings.SplashActivity);
		intent.putExtra("quit", true);
		startActivity(intent);
		finish();

	}

	/**
	 * 使SSO授权Activity正确返回；
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/** 使用SSO授权必须添加如下代码 */
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
				requestCode);
		// Only request codes that the SDK maps to an SSO handler are forwarded. All other results
		// are ignored.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Back finishes the screen; other keys get the default onKeyDown handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
