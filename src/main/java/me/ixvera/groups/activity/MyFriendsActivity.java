/*
 * A contact list screen built with AndroidAnnotations. afterViews sets the title, sizes the avatar
 * and binds MyFriendBaseAdapter to the list. Tapping a row opens UserinfoActivity_ for that
 * contact. onResume reloads both adapters and redraws the avatar, so changes made on other screens
 * show up on return. The share row opens the UMeng share panel. The hardware back key needs two
 * presses within three seconds, and then sends the user to the home screen without finishing the
 * activity.
 */
package me.ixvera.groups.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.controller.UMSocialService;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.activity.SettingActivity_;
import me.ixvera.chatbase.utils.ImageUtil;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.groups.R;
import me.ixvera.groups.adapter.BlackListAdapter;
import me.ixvera.groups.adapter.MyFriendBaseAdapter;
import me.ixvera.chatbase.view.RoundCornerAvatar;
import me.ixvera.groups.view.UMShare;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 联系人列表
 */

@SuppressLint({ "HandlerLeak", "ResourceAsColor" })
@EActivity(R.layout.layout_myfriends)
public class MyFriendsActivity extends Activity {

	private static final String TAG = "MyFriendsActivity";

	@ViewById
	TextView title_center;
	@ViewById
	ImageView btn_back;
	@ViewById
	RoundCornerAvatar img_avatar;
	@ViewById
	RelativeLayout fr_shared_to_other;
	// Neither field is annotated with @ViewById. friendList is looked up by hand in afterViews.
	TextView tv_set_msg;
	ListView friendList;
	@Bean
	MyFriendBaseAdapter adapter;
	@Bean
	BlackListAdapter blackListadapter;
	

	// 分享组件
	UMSocialService mController;

	/** 记录再按一次返回的时间 */
	private long mExitTime;

	@AfterViews
	void afterViews() {
		Log.d(TAG, "afterViews has call.");

		// The share service has to be created here, before fr_shared_to_other can call openShare
		// on it.
		mController = UMShare.getUMSocialService(this); // 初始化分享组件

		title_center.setVisibility(View.VISIBLE);
		title_center.setCompoundDrawables(null, null, null, null);
		title_center.setText("联系人");

		// set Avatar
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
				BaseApplication.screenWidth / 10,
				BaseApplication.screenWidth / 10);
		// The avatar is a square one tenth of the screen width; for example, a 720 px wide screen
		// gives 72 × 72.
		parms.addRule(RelativeLayout.CENTER_VERTICAL);
		img_avatar.setLayoutParams(parms);
		ImageUtil.displayHead(Globals.userId, img_avatar, null);

		friendList = (ListView) findViewById(R.id.fr_concerned_top);

		// The adapter is injected by @Bean before @AfterViews runs, so it is ready to bind here.
		friendList.setAdapter(adapter);
		friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Intent intent = new Intent(MyFriendsActivity.this,
						UserinfoActivity_.class);
				// position indexes adapter.ContactList directly, so the list must follow the
				// adapter's item order. sessionId is always passed as "0" from this screen.
				intent.putExtra("userId", adapter.ContactList.get(position).userId);
				intent.putExtra("sessionId", "0");
				startActivity(intent);
			}
		});

        // The back button is hidden on this screen; the hardware back key is handled in onKeyDown
        // instead.
        findViewById(R.id.btn_back).setVisibility(View.GONE);
	}

	@Click
	void img_avatar() {
		startActivity(new Intent(this, ShanZuSettingActivity_.class));
	}

	@Override
	protected void onResume() {
		
		Log.d(TAG, "onResume has call.");
		if (adapter != null) {
			// initData reloads the contact data, and notifyDataSetChanged then redraws the list.
			adapter.initData();
		}
		adapter.notifyDataSetChanged();
		if (blackListadapter != null) {
			blackListadapter.initData();
		}
		blackListadapter.notifyDataSetChanged();
		img_avatar.refreshDrawableState();
		// The head image is loaded again on every resume, so a new avatar set in
		// ShanZuSettingActivity_ appears when the user comes back.
		ImageUtil.displayHead(Globals.userId,img_avatar, null);
		super.onResume();
	}

	@Click
	void fr_shared_to_other() {
		
		// The offline toast is only a warning; openShare is called whether or not the check
		// passes.
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！网络连接异常，无法分享好友啦", Toast.LENGTH_SHORT).show();
		}
		mController.openShare(this, false);

	}

	@Click
	public void btn_back() {
	}

	void tv_set_msg() {
		Intent intent = new Intent(MyFriendsActivity.this,
				SettingActivity_.class);
		startActivity(intent);
		finish();
	}

	/** 改写物理按键——返回的逻辑 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// mExitTime starts at 0, so the first press always shows the toast and stores the
			// time. A second press within 3000 ms, for example 1500 ms later, goes to the else
			// branch.
			if ((System.currentTimeMillis() - mExitTime) > 3000L) {
				Toast.makeText(this, "再按一次返回键,可直接退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				// ACTION_MAIN with CATEGORY_HOME brings up the launcher. This activity stays alive
				// in the background instead of being destroyed.
				Intent i = new Intent(Intent.ACTION_MAIN);// 不销毁
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			}
			// Returning true consumes the back key, so the default handling, which would finish
			// the activity, never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 进入收藏好友列表
	void fr_concerned_top() {

		// Rebinds the same contact adapter and refreshes it.
		friendList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

}
