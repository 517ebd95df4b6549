/*
 * A notification settings screen with four on/off switches (voice, shake, message notice and
 * ProvincialTraffic), each tied to a flag in Globals. When the screen opens, each switch is set
 * from its flag: a value of 0 shows the switch as on, and any other value shows it as off. When
 * the user flips a switch, onSwitchChanged writes the inverted value back and persists it with
 * Globals.save(). The back button returns to SettingActivity_ and closes this screen.
 */
package me.ixvera.groups.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.activity.BaseActivity;
import me.ixvera.chatbase.activity.SettingActivity_;
import me.ixvera.chatbase.utils.UIUtil;
import me.ixvera.chatbase.view.SwichButton;
import me.ixvera.groups.R;

public class MsgNotitySettinActivity extends BaseActivity implements
		SwichButton.OnSwitchChangedListener, View.OnClickListener {
	/**
	 * Each switch is looked up in initView and compared by equals() in onSwitchChanged to tell
	 * which flag to change.
	 */
	private SwichButton voiceButton, shakeButton, ProvincialTraffic, msg_notice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_notify_setting);
		initView();

	}

	private void initView() {
		Button button_back = (Button) this.findViewById(R.id.button_back);
		button_back.setText("返回");
		TextView title_center = (TextView) this.findViewById(R.id.title_center);
		Button button_next = (Button) this
				.findViewById(R.id.button_send_photo);
		button_next.setVisibility(View.INVISIBLE);
		UIUtil.updateTitle(button_back, true, R.drawable.backbutton, "",
				title_center, "消息提醒", button_next, false, 0, "");
		voiceButton = (SwichButton) this.findViewById(R.id.voice_switch);
		shakeButton = (SwichButton) this.findViewById(R.id.shake_switch);
		msg_notice = (SwichButton) this.findViewById(R.id.msg_notice);
		ProvincialTraffic = (SwichButton) this
				.findViewById(R.id.ProvincialTraffic);
		voiceButton.setOnSwitchChangedListener(this);
		msg_notice.setOnSwitchChangedListener(this);
		ProvincialTraffic.setOnSwitchChangedListener(this);
		// The flags are stored inverted: 0 means enabled. So notifyVoice == 0 shows the voice
		// switch as on.
		if (Globals.notifyVoice == 0) {
			voiceButton.setStatus(true);

		} else {
			voiceButton.setStatus(false);
		}
		if (Globals.ProvincialTraffic == 0) {
			ProvincialTraffic.setStatus(true);

		} else {
			ProvincialTraffic.setStatus(false);
		}
		if (Globals.notify == 0) {
			msg_notice.setStatus(true);

		} else {
			msg_notice.setStatus(false);
		}
		if (Globals.notifyShake == 0) {
			shakeButton.setStatus(true);
		} else {
			shakeButton.setStatus(false);
		}
		// The shake switch's listener is attached only after its initial status is set, unlike the
		// other three switches.
		shakeButton.setOnSwitchChangedListener(this);
		button_back.setOnClickListener(this);
	}

	@Override
	public void onSwitchChanged(SwichButton view, int status) {
		// A status of 0 (off) stores 1, and a status of 1 (on) stores 0. For example, turning
		// voice on gives status 1, so notifyVoice becomes 0. Any other status leaves the flag and
		// the saved settings unchanged.
		if (voiceButton.equals(view)) {
			if (status == 0) {
				Globals.notifyVoice = 1;
				Globals.save();
			} else if (status == 1) {
				Globals.notifyVoice = 0;
				Globals.save();
			}
		} else if (shakeButton.equals(view)) {
			if (status == 0) {
				Globals.notifyShake = 1;
				Globals.save();
			} else if (status == 1) {
				Globals.notifyShake = 0;
				Globals.save();
			}
		} else if (msg_notice.equals(view)) {
			if (status == 0) {
				Globals.notify = 1;
				Globals.save();
			} else if (status == 1) {
				Globals.notify = 0;
				Globals.save();
			}
		} else if (ProvincialTraffic.equals(view)) {
			if (status == 0) {
				Globals.ProvincialTraffic = 1;
				Globals.save();
			} else if (status == 1) {
				Globals.ProvincialTraffic = 0;
				Globals.save();
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		// Only the back button is registered with this listener, so it is the only id handled.
		switch (v.getId()) {
		case R.id.button_back:
			Intent intent = new Intent(MsgNotitySettinActivity.this,
					SettingActivity_.class);
			startActivity(intent);
			// finish() removes this screen after SettingActivity_ is started, so pressing back
			// there does not return here.
			finish();
			// Called right after finish() so the exit uses the custom slide animations instead of
			// the default transition.
			overridePendingTransition(R.anim.tran_pre_in,
					R.anim.tran_pre_out);
			break;
		}
	}

}
