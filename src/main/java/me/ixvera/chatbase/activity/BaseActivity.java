/*
 * Base Activity that gathers shared services in onCreate: the audio manager, the input-method
 * manager, a preferences wrapper and the shared image loader. It then runs the initUIResources and
 * initUIDate hooks in that order. It remaps the volume keys to the music stream and finishes on
 * back. Resume and pause are reported to MobclickAgent analytics. The image loader's memory cache
 * is cleared on both stop and destroy.
 */
package me.ixvera.chatbase.activity;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import me.ixvera.chatbase.BaseApplication;

public abstract class BaseActivity extends Activity implements DrawableUI{
	
	AudioManager am;
	protected ImageLoader imgLoader;
	protected IxveraPreferenceManager prf;
	protected InputMethodManager imm;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		am = (AudioManager) BaseApplication.context.getSystemService(Context.AUDIO_SERVICE);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		prf = new IxveraPreferenceManager(BaseApplication.getAppContext());
		imgLoader = ImageLoader.getInstance();
		// The hooks run after the fields above are set, so overrides can use prf and imgLoader.
		// Subclasses such as SingleChatActivity call setContentView only after super.onCreate
		// returns, so views are not yet laid out when these hooks run.
		initUIResources();
		initUIDate();
	}

	public void initUIResources(){}
	
	public void initUIDate(){}

	/**
	 * A null or empty message shows no toast.
	 */
	public void toastStr(String msg) {
		if (msg != null && !"".equals(msg))
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
					.show();
	}
	
	public boolean isNotNull(String msg){
		if (msg != null && !"".equals(msg))
			return true;
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and consumes the event, so nothing else handles it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			// 将事件重新派发出去
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Volume keys are consumed on both press and release (return true), so the default volume
		// handling never sees them. The volume only changes on release. All other keys go to the
		// default dispatch.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// Below the maximum, the volume rises one step. At the maximum, it is set to the
				// maximum again, which still shows the volume panel.
				if (am.getStreamVolume(AudioManager.STREAM_MUSIC) != am
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
					am.setStreamVolume(AudioManager.STREAM_MUSIC,
							am.getStreamVolume(AudioManager.STREAM_MUSIC) + 1,
							AudioManager.FLAG_SHOW_UI);
				} else if (am.getStreamVolume(AudioManager.STREAM_MUSIC) == am
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
					am.setStreamVolume(AudioManager.STREAM_MUSIC,
							am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
				}
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// Each release lowers the music stream by one step from its current level.
				am.setStreamVolume(AudioManager.STREAM_MUSIC,
						am.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, AudioManager.FLAG_SHOW_UI);
			}
			break;
		default:
			return super.dispatchKeyEvent(event);
		}

		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		imgLoader.clearMemoryCache();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		imgLoader.clearMemoryCache();
	}
}
