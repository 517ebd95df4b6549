/*
 * A photo grid screen with swipe-to-refresh. It is wired to the app's Otto event bus (Consts.BUS).
 * A pull, when online, starts MucChatService.PhotoActionRefresh; when an OnlineUser event arrives
 * on the bus, OnOnlineUser stops the spinner. Tapping a cell opens UserinfoActivity_ with the
 * matching entry from adapter.datas. The user's avatar is loaded through Universal Image Loader
 * and sized to a tenth of the screen width. The back key uses the same two-press, three-second
 * rule as the other tab screens.
 */
package me.ixvera.groups.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.event.OnlineUser;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.utils.ImageUtil;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.groups.R;
import me.ixvera.groups.adapter.PhotoWallAdapter;
import me.ixvera.chatbase.view.RoundCornerAvatar;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/** 随拍 */
@EActivity(R.layout.photowall)
public class PhotoWallActivity extends Activity implements
		SwipeRefreshLayout.OnRefreshListener {

	@Bean
	PhotoWallAdapter adapter;
	@ViewById
	RoundCornerAvatar img_avatar;
	@ViewById
	public GridView gridView;
	private static final String TAG = "PhotoWallActivity";
	private long mExitTime;

	@ViewById
	public SwipeRefreshLayout refreshableView;

	@AfterViews
	void initView() {
		// The adapter is initialised before it is attached to the grid, so the grid's first layout
		// sees its data.
		adapter.init();
		gridView.setAdapter(adapter);
		// 注册消息的订阅
		Consts.BUS.register(this);
		// The avatar is loaded once here; onResume shows it again each time the screen returns.
		initAvatar();
		refreshableView.setOnRefreshListener(this);
		// Sets the four colours the refresh spinner cycles through.
		refreshableView.setColorScheme(R.color.color1, R.color.color2,
				R.color.color3, R.color.color4);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {

				Intent intent = new Intent(PhotoWallActivity.this,
						UserinfoActivity_.class);
				// The datas entry at this position is passed as the userId extra, so adapter.datas
				// must follow the grid order.
				intent.putExtra("userId", adapter.datas.get(position));
				startActivity(intent);
			}
		});
	}

	@Override
	public void onDestroy() {
		// Unregistering must match the register call in initView. Otherwise the bus would keep a
		// reference to this destroyed activity and keep sending it events.
		adapter.onDestroy();
		Consts.BUS.unregister(this);
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		// When offline, only a toast is shown, the spinner is cleared and no refresh is started.
		// Otherwise the spinner is cleared in OnOnlineUser.
		if (!NetUtil.networkCheck()) {
			Toast.makeText(PhotoWallActivity.this, "亲！网络连接异常，列表更新失败",
					Toast.LENGTH_SHORT).show();
			refreshableView.setRefreshing(false);
		} else
			MucChatService.intent().PhotoActionRefresh().start();
	}

	@Click
	void img_avatar() {
		startActivity(new Intent(this, ShanZuSettingActivity_.class));
	}

	@Subscribe
	@UiThread
	public void OnOnlineUser(OnlineUser onlineUser) {
		// Any OnlineUser event clears the spinner, whether or not this screen started a refresh.
		refreshableView.setRefreshing(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The avatar is reloaded on every resume so an avatar changed in ShanZuSettingActivity_
		// shows up here.
		ImageUtil.displayHead(Globals.userId,img_avatar, null);
		Log.d(TAG, "afterViews has call.");
	}

	private void initAvatar() {
		// Builds the head image URL for the current user from Globals.userId.
		String url = Consts.getUserHead(Globals.userId);
		Log.d("upLoadd", url + " Setting: = ");
		ImageLoader.getInstance().loadImage(url,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The sizing happens inside the load callback, so the avatar takes its
						// final size only once the image has arrived. For example, a 1080 px wide
						// screen gives 108 × 108.
						RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
								BaseApplication.screenWidth / 10,
								BaseApplication.screenWidth / 10);
						parms.addRule(RelativeLayout.CENTER_VERTICAL);
						img_avatar.setLayoutParams(parms);
						// FIT_XY stretches the bitmap to fill the square, whatever its aspect
						// ratio.
						img_avatar.setScaleType(ImageView.ScaleType.FIT_XY);
						img_avatar.setImageBitmap(loadedImage);
					}
				});
	}

	/** 改写物理按键——返回的逻辑 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With mExitTime starting at 0, the first press always shows the toast. Only a second
			// press within 3000 ms reaches the home intent.
			if ((System.currentTimeMillis() - mExitTime) > 3000L) {
				Toast.makeText(this, "再按一次返回键,可直接退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				Intent i = new Intent(Intent.ACTION_MAIN);// 不销毁
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			}
			// Consuming the key keeps the default back handling from finishing the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
