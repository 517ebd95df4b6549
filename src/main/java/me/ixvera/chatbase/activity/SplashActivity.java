/*
 * Runs the app's start screen, which does one of three things: it jumps straight to the main
 * screen when Globals.userId is already set, it fades in a photo and then shows a pager of splash
 * images that ends in a login page, or, when the quit extra is set, it opens the pager on that
 * login page. The login page offers QQ login through BaseUiListener and Weibo login through
 * AuthListener and mListener. Each path ends in a background method that sets Globals.qqToken,
 * calls ApiImpl.loginByQQ, pushes sex and possibly a nickname and avatar to the server, and then
 * calls toMeUserInfo. Subclasses supply init, toMain and toMeUserInfo. Weibo SSO only completes
 * because onActivityResult forwards results to mSsoHandler.
 */
package me.ixvera.chatbase.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.ErrorInfo;
import com.sina.weibo.sdk.openapi.models.User;
import com.sina.weibo.sdk.utils.LogUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.adapter.StartAppPageViewAdapter;
import me.ixvera.chatbase.event.CreateBlogEvent;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.JsonHelper;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.chatbase.utils.QQLoginUtil;
import me.ixvera.chatbase.utils.TimeUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity
public abstract class SplashActivity extends BaseActivity {
	/**
	 * Holds the pager pages in order: one ImageView per splash resource, then the login page last.
	 * firstLogin fills it and clearSplash empties it.
	 */
	protected final List<View> viewList = new ArrayList<View>();
	/**
	 * Base address for the QQ simple-user-info request. getPicAndSave appends the app id, the
	 * token and the openid as query parameters.
	 */
	protected static String URL = "https://openmobile.qq.com/user/get_simple_userinfo";

	protected static final String TAG = "SplashActivity";
	
	
	/**
	 * Opened in initShow on the "login.data" file, and written by BaseUiListener.doComplete after
	 * a QQ login.
	 */
	protected SharedPreferences preferences = null;
	/**
	 * The QQ credentials. initShow loads them from preferences, using the string "null" and 0 when
	 * absent, and doComplete overwrites them with fresh values.
	 */
	protected String access_token;
	protected String openid;
	protected long expires_in;

	protected StartAppPageViewAdapter startAppPageViewAdapter;
	protected Tencent mTencent;

	protected WeiboAuth mWeiboAuth;
	protected SsoHandler mSsoHandler;

	/** 封装了 "access_token"，"expires_in"，"refresh_token"，并提供了他们的管理功能 */
	protected Oauth2AccessToken mAccessToken;

	/** 用于获取用户信息的接口 */
	protected UsersAPI mUsersAPI;


	
	/**
	 * Sized to IxveraSettings.splashpage, with one view per resource.
	 */
	protected ImageView[] splashPages;
	/**
	 * The inflated login page holding both login buttons. It is always the final pager item.
	 */
	protected View pageStart;

	protected ProgressDialog progressDialog = null;

	@ViewById
	protected ViewPager viewPager;

	@ViewById
	protected ImageView iv_photo;

	/**
	 * When true, initShow skips the signed-in check and opens the pager directly on the login
	 * page.
	 */
	@Extra("quit")
	protected boolean quit;

	public ImageView main_imageview;

	protected Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set here so the generated code can bind viewPager and iv_photo before
		// initShow runs.
		setContentView(R.layout.splash_activity);
	}
	
	@AfterViews
	public void initShow() {
		// Runs the subclass setup before the SDK objects and preferences are created.
		init();
		mWeiboAuth = new WeiboAuth(this, IxveraSettings.wb_APP_KEY,
				IxveraSettings.wb_REDIRECT_URL, IxveraSettings.wb_SCOPE);
		preferences = getSharedPreferences("login.data", MODE_PRIVATE);
		mTencent = Tencent.createInstance(IxveraSettings.qq_openid_id, getApplicationContext());
		if(quit){
			firstLogin();
			viewPager.setVisibility(View.VISIBLE);
			// The index equal to the number of splash images is the login page, because firstLogin
			// appends it after them. For example, 3 images occupy pages 0–2 and the login page is
			// page 3.
			viewPager.setCurrentItem(IxveraSettings.splashpage.length);
		}else{
		access_token = preferences.getString("access_token", "null");
		openid = preferences.getString("openid", "null");
		expires_in = preferences.getLong("expires_in", 0);
		// A non-empty user id means a session already exists, so the splash and login steps are
		// skipped.
		if (Globals.userId != null && !Globals.userId.equals("")) {
			toMain();
		}else{
			iv_photo.setImageResource(IxveraSettings.R_drawable_iv_photo);
			iv_photo.setScaleType(ScaleType.FIT_XY);
			iv_photo.setVisibility(View.VISIBLE);
			// Fades from 20% to full opacity over 2000 ms. When it ends, the listener hides the
			// photo and shows the pager.
			AlphaAnimation aa = new AlphaAnimation(0.2f,1.0f);
			aa.setDuration(2000);
			iv_photo.startAnimation(aa);
			aa.setAnimationListener(getAnimationListener());
			// Builds the pager now while it is still hidden, so it is ready when the fade ends.
			firstLogin();
		}
		}
	}
	
	public abstract void init();
	
	/**
	 * 去主界面
	 * */
	public abstract void toMain();
	
	/**
	 * 跳转至编辑个人信息界面
	 * */
	public abstract void toMeUserInfo();
	
	 /**
	  * Time of the last Back press. Its initial value is 0, so the first press always shows the
	  * hint.
	  */
	 private long mExitTime;
	 
	  @Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {

	        //判断是否按下的是返回键，如果是
	        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	            // A press more than 3000 ms after the previous one only shows the hint and records
	            // the time. A press within 3000 ms, for example at t and then at t+2000, sends the
	            // user to the home screen instead.
	            if ((System.currentTimeMillis() - mExitTime) > 3000) {

	                Toast.makeText(SplashActivity.this, "再按一次返回键,可直接退出程序", Toast.LENGTH_SHORT).show();
	                mExitTime = System.currentTimeMillis();
	            } else {

	                // Launching the home-category intent puts the app in the background rather
	                // than finishing this activity.
	                Intent i = new Intent(Intent.ACTION_MAIN);
	                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                i.addCategory(Intent.CATEGORY_HOME);
	                startActivity(i);
	            }

	        }
	        // Back is consumed; every other key gets the default handling.
	        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	    }

	@SuppressLint("NewApi")
	protected void firstLogin() {
		if (IxveraSettings.splashpage != null
				&& IxveraSettings.splashpage.length > 0) {
			splashPages = new ImageView[IxveraSettings.splashpage.length];
		}
		for (int i = 0; i < IxveraSettings.splashpage.length; i++) {
			splashPages[i] = new ImageView(this);
			splashPages[i].setScaleType(ScaleType.FIT_XY);
			splashPages[i].setBackgroundResource(IxveraSettings.splashpage[i]);
			viewList.add(splashPages[i]);
		}

		// Inflated without a parent because the pager adapter places it.
		pageStart = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.layout_splash_enter_page, null);
		RelativeLayout layout = (RelativeLayout) pageStart
				.findViewById(R.id.enterpageLayout);
		layout.setBackgroundResource(IxveraSettings.splashStartPage);
		ImageView logingenter_qq = (ImageView) pageStart
				.findViewById(R.id.loging_enter_qq);
		logingenter_qq.setImageResource(IxveraSettings.R_drawable_qq_login);
		ImageView logingenter_wb = (ImageView) pageStart
				.findViewById(R.id.loging_enter_wb);
		logingenter_wb.setImageResource(IxveraSettings.R_drawable_wb_login);

		logingenter_qq.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Logins start only when NetUtil reports a network. Otherwise a long toast is
				// shown.
				if (NetUtil.networkCheck()) {
					// Requests the "all" scope. The outcome arrives in a new BaseUiListener.
					mTencent.login(SplashActivity.this, "all",
							new BaseUiListener());
				} else {
					Toast.makeText(SplashActivity.this, "无网络链接̬", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		logingenter_wb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (NetUtil.networkCheck()) {
			
				    // A new handler is created on every tap and kept in a field, because
				    // onActivityResult must pass the SSO result to this same instance.
				    mSsoHandler = new SsoHandler(SplashActivity.this, mWeiboAuth);
				    mSsoHandler.authorize(new AuthListener());
					
				} else {
					Toast.makeText(SplashActivity.this, "无网络链接̬", Toast.LENGTH_LONG)
							.show();
				}
			}
		});
		// Added after the image pages so the login page stays last, matching the index used in
		// initShow.
		viewList.add(pageStart);

		startAppPageViewAdapter = new StartAppPageViewAdapter(viewList);
		viewPager.setAdapter(startAppPageViewAdapter);
		viewPager.setOnPageChangeListener(getPageChangeListener());
	}
	
	/**
	 * 
	 * 获取动画监听
	 * 
	 * @return the Animation.AnimationListener
	 */
	public AnimationListener getAnimationListener() {
		// Only the end callback acts: it swaps the photo for the pager. Each view is null-checked
		// first.
		return new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

				if (iv_photo != null)
					iv_photo.setVisibility(View.GONE);
				if (viewPager != null)
					viewPager.setVisibility(View.VISIBLE);
			}

		};
	}

	/**
	 * 
	 * 获取页面状态监听
	 * 
	 * @return the ViewPager.OnPageChangeListener
	 */
	public OnPageChangeListener getPageChangeListener() {
		return new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		};
	}

	/**
	 * 清空数据
	 * */
	protected void clearSplash(){
		// Expects firstLogin to have run, because pageStart is dereferenced without a check.
		viewList.clear();
		if (splashPages != null && splashPages.length > 0) {
			for (int i = 0; i < splashPages.length; i++) {
				splashPages[i].destroyDrawingCache();
			}
		}
		pageStart.destroyDrawingCache();
		
	}

	/**
	 * Runs on a background thread because it makes blocking network calls.
	 */
	@Background
	public void getPicAndSave() {
		// The QQ openid is the identifier sent to the server login. A failed server login is only
		// logged, and the profile steps below still run.
		Globals.qqToken = openid;
		try {
			ApiImpl.loginByQQ() ;
			Log.i(TAG, "登录服务器成功" + Globals.userId);
		} catch (Exception e1) {
			Log.i(TAG, "登录服务器错误" + Globals.userId);
		}
		
		// 拼URL 获取用户信息
		String qqInfoUrl = URL + "?oauth_consumer_key=" + IxveraSettings.qq_openid_id + "&access_token="
				+ access_token + "&openid=" + openid;
		// Blocking fetch of the QQ profile. The JSON is then reduced to the listed keys.
		String qString = QQLoginUtil.loadTextFromURL(qqInfoUrl);
		Log.i(TAG, qString);
		Map<String, Object> map = JsonHelper.jsonStringToMap(qString, new String[] {"msg",
				"ret", "nickname", "figureurl_qq_1", "figureurl_qq_2", "gender" }, null);
		// Gender "男" maps to 1, and any other value maps to 2. The result is sent to the server
		// and saved locally.
		boolean male = map.get("gender").toString().trim().equals("男");
		Globals.sex = male ? 1 : 2;
		saveUserInfoTask("sex", String.valueOf(Globals.sex));
		Globals.save();
		// Nickname and avatar are filled only when no nickname exists yet or it is still the
		// default. Otherwise only sex is updated.
		if (Globals.nickname == null || Globals.nickname.trim().length() <= 0
				|| Consts.DEFAULT_NICKNAME.equals(Globals.nickname)) {
			Consts.BUS.post(new CreateBlogEvent());
			Globals.nickname = map.get("nickname").toString();
			saveUserInfoTask("maskName", Globals.nickname);
			Globals.save();

			Bitmap bitmap = null;
			File avatarFile = null;
			try {
				// A non-zero "ret" means the profile request failed, so no avatar is fetched.
				if (Integer.parseInt(map.get("ret").toString()) != 0) {
					Log.i(TAG, "头像保存失败");
				} else {
					// Uses figureurl_qq_2 and falls back to figureurl_qq_1 when it is missing or
					// empty.
					if (map.get("figureurl_qq_2") == null
							|| map.get("figureurl_qq_2").toString().equals(""))
						bitmap = QQLoginUtil.getbitmap(map.get("figureurl_qq_1")
								.toString());
					else
						bitmap = QQLoginUtil.getbitmap(map.get("figureurl_qq_2")
								.toString());

					if (bitmap == null) {
						Log.i(TAG, "保存失败了");
					} else {
						// The cache file name is prefixed with TimeUtil.getFileName() so each save
						// gets a distinct name.
						avatarFile = BaseApplication
								.getCacheFile(TimeUtil.getFileName()
										+ "cropped_avatar.jpg");
					}
				}
			} catch (Exception e) {
				Log.i(TAG, "头像保存失败");
			}

			// 写入或上传头像失败时不做提示
			if (avatarFile != null) {
				try {
					FileOutputStream opts = new FileOutputStream(avatarFile);
					// Writes the JPEG at quality 100, stores its path in the avatar preference,
					// and uploads it. Any failure here is silent.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, opts);
					prf.savePreference(IxveraPreferenceManager.PREFS_USER_AVATAR,
							avatarFile.getAbsolutePath());
					upLoadUserAvatarTask(avatarFile);
					opts.close();
				} catch (Exception e) {
				}
			}
		}
		// Reached even when the server login or the avatar steps failed, because those exceptions
		// are caught above.
		toMeUserInfo();
	}

	@Override
	@UiThread
	public void toastStr(String message){
		// Null or empty messages produce no toast.
		if(message != null && !"".equals(message))
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A 200 response is logged as success. Any other code or an exception is only logged, with no
	 * retry.
	 */
	void upLoadUserAvatarTask(File file) {
		try {
			int response = HttpUtil.uploadByHttpClient(
					"upload/updateUserImage.jspx", "file", file);
			if (response == 200)
				Log.i(TAG, "上传成功");
			else
				Log.i(TAG, "上传失败" + response);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The body is "&str=" plus the URL-encoded form of {key:"value"}. For example, key "sex" with
	 * "1" gives {sex:"1"} before encoding. Errors are printed and otherwise ignored.
	 */
	void saveUserInfoTask(String key, String ms) {
		try {
			HttpUtil.post("user/update.json", "&str=" + URLEncoder.encode("{" + key + ":"
					+ JSONObject.quote(ms) + "}", "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the result of mTencent.login.
	 */
	class BaseUiListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			// Shows the progress dialog before parsing, so it appears even if the response lacks a
			// key.
			showDialog();
			doComplete((JSONObject) response);

		}

		/**
		 * Copies the token fields, commits them to preferences, and starts getPicAndSave. A
		 * missing key throws a JSONException before anything is committed, and the login then
		 * stops silently.
		 */
		protected void doComplete(JSONObject values) {
			try {
				access_token = values.getString("access_token");
				openid = values.getString("openid");
				expires_in = values.getLong("expires_in");
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("access_token", access_token);
				editor.putString("openid", openid);
				editor.putLong("expires_in", expires_in);
				editor.commit();
				getPicAndSave();

			} catch (JSONException e) {

			}
		}

		@Override
		public void onError(UiError e) {
			QQLoginUtil.toastMessage(SplashActivity.this, "onError: "
					+ e.errorDetail);
			QQLoginUtil.dismissDialog();
		}

		@Override
		public void onCancel() {
			QQLoginUtil.toastMessage(SplashActivity.this, "onCancel: ");
			QQLoginUtil.dismissDialog();
		}

	}
	
	@UiThread
	public void showDialog() {
		// Each call creates a new dialog and replaces the reference, so closeDialog dismisses only
		// the most recent one.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("登陆成功,加载信息中...");
		progressDialog.show();
	}

	@UiThread
	public void closeDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Named with the thread CPU time in milliseconds, evaluated once when the activity object is
	 * built.
	 */
	protected File sdtemppic = BaseApplication.getCacheFile("tmp_pic_"
			+ SystemClock.currentThreadTimeMillis() + ".jpg");

	/**
	 * 微博认证授权回调类。
	 * 1. SSO 授权时，需要在 {@link #onActivityResult} 中调用 {@link SsoHandler#authorizeCallBack} 后，
	 *    该回调才会被执行。
	 * 2. 非 SSO 授权时，当授权结束后，该回调就会被执行。
	 */
	class AuthListener implements WeiboAuthListener {
		
	    @Override
	    public void onComplete(Bundle values) {
	        // 从 Bundle 中解析 Token
	        mAccessToken = Oauth2AccessToken.parseAccessToken(values);
	        // A valid token leads to a profile request for its uid, answered in mListener.
	        // Otherwise the "code" entry of the result is shown.
	        if (mAccessToken.isSessionValid()) {
	            mUsersAPI = new UsersAPI(mAccessToken);
				// Long.parseLong throws if the uid is not numeric.
				long uid = Long.parseLong(mAccessToken.getUid());
				mUsersAPI.show(uid, mListener);
	        } else {
	            String code = values.getString("code");
	            Toast.makeText(SplashActivity.this, code, Toast.LENGTH_LONG).show();
	        }
	    }

	    /**
	     * 授权取消的回调
	     */
	    @Override
	    public void onCancel() {
	    }

	    /**
	     * 授权异常的回调
	     *
	     * @param e 异常对象
	     */
	    @Override
	    public void onWeiboException(WeiboException e) {
	    }

	}
	
	/**
	 * 微博 OpenAPI 回调接口。
	 */
	protected RequestListener mListener = new RequestListener() {
	    // An empty response is ignored. A parsable User goes to uploadWBInfo on a background
	    // thread, and an unparsable one is shown raw as a toast.
	    @Override
	    public void onComplete(String response) {
	    	showDialog();
	    	if (!TextUtils.isEmpty(response)) {
	            LogUtil.i(TAG, response);
	            // 调用 User#parse 将JSON串解析成User对象
	            User user = User.parse(response);
	            if (user != null) {
	                uploadWBInfo(user);
	            } else {
	                Toast.makeText(SplashActivity.this, response, Toast.LENGTH_LONG).show();
	            }
	        }
	    }

	    @Override
	    public void onWeiboException(WeiboException e) {
	        LogUtil.e(TAG, e.getMessage());
	        // Parses the exception message into an ErrorInfo and shows its text.
	        ErrorInfo info = ErrorInfo.parse(e.getMessage());
	        Toast.makeText(SplashActivity.this, info.toString(), Toast.LENGTH_LONG).show();
	    }
	};

	
	/**
	 * The Weibo counterpart of getPicAndSave. It uses user.id as the server-login token, maps
	 * gender "m" to 1 and anything else to 2, and takes the nickname from screen_name.
	 */
	@Background
	public void uploadWBInfo(User user){
		Globals.qqToken = user.id;
		try {
			ApiImpl.loginByQQ() ;
			Log.i(TAG, "登录服务器成功" + Globals.userId);
		} catch (Exception e1) {
			Log.i(TAG, "登录服务器错误" + Globals.userId);
		}
		
		boolean male = user.gender.trim().equals("m");
		Globals.sex = male ? 1 : 2;
		saveUserInfoTask("sex", String.valueOf(Globals.sex));
		Globals.save();
		if (Globals.nickname == null || Globals.nickname.trim().length() <= 0
				|| Consts.DEFAULT_NICKNAME.equals(Globals.nickname)) {
			Consts.BUS.post(new CreateBlogEvent());
			Globals.nickname = user.screen_name;
			saveUserInfoTask("maskName", Globals.nickname);
			Globals.save();

			 File imgFile;
			try {
				// Downloads avatar_large to a file, stores its path and uploads it. An IOException
				// skips the avatar but not toMeUserInfo.
				imgFile = HttpUtil.urlToFile(user.avatar_large, true);
				prf.savePreference(IxveraPreferenceManager.PREFS_USER_AVATAR,
						imgFile.getAbsolutePath());
				upLoadUserAvatarTask(imgFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		toMeUserInfo();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // SSO 授权回调
	    // 重要：发起 SSO 登陆的 Activity 必须重写 onActivityResult
	    if (mSsoHandler != null) {
	        // Without this forwarding, AuthListener is never called after an SSO authorization.
	        mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
	    }
	}

	
}
