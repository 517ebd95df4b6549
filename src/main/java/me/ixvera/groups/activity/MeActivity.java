/*
 * Settings screen that shows the app version, two switches for the notifyVoice and notifyShake
 * flags, a feedback entry and logout. The switches map inversely to the stored flags: a Globals
 * value of 0 shows a switch on, and each change is saved at once. afterViews runs when views are
 * bound and again on every resume, so the screen re-reads Globals each time it returns. Logout
 * stops the chat service, drops the XMPP connection, resets the globals and goes back to the
 * splash screen with a quit flag.
 */
package me.ixvera.groups.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.activity.SuggestionActivity;
import me.ixvera.chatbase.service.IxveraXMPPConnect;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.view.SwichButton;
import me.ixvera.groups.R;
import me.ixvera.groups.view.UMShare;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EActivity(R.layout.me)
public class MeActivity extends Activity implements SwichButton.OnSwitchChangedListener {
    @ViewById
    TextView ixvera_version;
    @ViewById
    SwichButton voice_switch, shake_switch;

    @SuppressLint("NewApi")
    @AfterViews
    protected void afterViews() {
        // Keeps the soft keyboard hidden whenever this screen is shown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initTitle();
        initView();
        // onActivityResult needs this controller to route single sign-on callbacks.
        mController = UMShare.getUMSocialService(this);
        voice_switch.setOnSwitchChangedListener(this);
        // notifyVoice 0 shows the switch on; any other value shows it off.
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

    UMSocialService mController;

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
        TextView title_center = (TextView) findViewById(R.id.title_center);
        title_center.setText("设置");
        // Clears any compound drawables the shared title layout carries.
        title_center.setCompoundDrawables(null, null, null, null);
        title_center.setVisibility(View.VISIBLE);
        TextView btn_next = (TextView) findViewById(R.id.btn_next);
        btn_next.setVisibility(View.GONE);
    }

    public void initView() {
        ixvera_version.setText(getVersion());
    }

    /**
     * Returns null if the package lookup fails, which leaves the version label empty.
     */
    private String getVersion() {
        PackageManager pm = this.getPackageManager();
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onResume() {
        // Re-runs setup on each resume so the switches reflect Globals changed elsewhere.
        afterViews();
        super.onResume();
    }

    @Click
    void btn_back() {
        finish();
    }

    @Click
    void rl_setting() {
        Intent intent = new Intent(this, SuggestionActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @Click
    void btn_quit() {
        // The chat service is stopped first, then the connection is dropped; a failed disconnect
        // is logged and logout goes on.
        stopService(new Intent(this, MucChatService.class));
        try {// 断开连接。
            if (IxveraXMPPConnect.conn != null) {
                IxveraXMPPConnect.conn.disconnect();
            } else {
                Log.i("SettingActivity", "XMPP链接为空");
            }
        } catch (Exception e1) {
            Log.e("SettingActivity", "断开XMPP失败");
            e1.printStackTrace();
        }
        // Globals are reset before the splash screen starts, and the splash screen receives
        // quit=true.
        Globals.ResetGlobas();
        Intent intent = new Intent(this, IxveraSettings.SplashActivity);
        intent.putExtra("quit", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes sign-in results to the share SDK's handler for this request code, if one owns it.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen; other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
