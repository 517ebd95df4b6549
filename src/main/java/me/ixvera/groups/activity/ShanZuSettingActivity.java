/*
 * Shows the signed-in user's profile and lets them edit it. Labels are filled from Globals, and
 * each edit goes to the server through a dialog or through CityList. Every field change calls
 * saveUserInfoTask, which posts one key/value pair in the background and passes the response to
 * handler; on a success state, handler copies the value into Globals and saves it. The avatar is
 * taken by camera or gallery into the file held in Datas.userAvatarCamera, squared by the crop
 * activity where needed, shown, and uploaded by upLoadUserAvatarTask. afterViews runs on every
 * resume, so labels are refreshed from Globals each time the screen returns.
 */
package me.ixvera.groups.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.activity.BaseActivity;
import me.ixvera.chatbase.activity.CityList;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.utils.DialogFactory;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.groups.R;
import me.ixvera.chatbase.view.RoundCornerAvatar;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
@EActivity(R.layout.layout_setting)
public class ShanZuSettingActivity extends BaseActivity {
	private static final String TAG = "ShanZuSettingActivity";
	/**
	 * When equal to "first", afterViews shows tv_onekey_rebirth as the start button, and
	 * tv_onekey_rebirth() opens the main tabs.
	 */
	@Extra("first")
	String first;
	
	/**
	 * The value "myfriend" makes btn_back() open the friends list before finishing.
	 */
	@Extra("from")
	String from;
	
	@ViewById
	ImageView btn_back;
	@ViewById
	ProgressBar send_progress_bar;

	@ViewById
	RoundCornerAvatar img_avatar;

	@ViewById
	ImageView tv_set_msg;
	@ViewById
	TextView tv_onekey_rebirth;

	@ViewById
	TextView edit_name;

	@ViewById
	TextView tv_edit_sex;

	@ViewById
	TextView tv_edit_birth;

	@ViewById
	TextView tv_edit_city;
	
	@ViewById
	TextView tv_edit_constellation;

	@ViewById
    TextView tv_edit_sign;

	@ViewById
	TextView tv_edit_job;
	
	@ViewById
	TextView title_center;
	
	@ViewById
	RelativeLayout rl_name_click;
	
	@ViewById
	RelativeLayout rl_sex_click;

	@ViewById
	RelativeLayout rl_age_click;

	@ViewById
	RelativeLayout rl_tv_job;
	
	@ViewById
	RelativeLayout rl_city_click;

	@ViewById
	RelativeLayout rl_constellation_click;

	@ViewById
	RelativeLayout rl_sign_click;
	
	

	File tmpHead;

	/**
	 * btn_next fills age, username and city from the labels and compares them with the local*
	 * values.
	 */
	private int age, localage;
	private String username, city, localname, localcity;
	private EditText editname;
	/**
	 * Handles the city broadcast: it shows the city at once and posts it to the server. The saved
	 * Globals.city only changes once handler sees a success state. A null or empty action is
	 * ignored.
	 */
	BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if (action != null && action.length() > 0) {
				if ("com.ixvera.setting.city".equals(action)) {
					tv_edit_city.setText(data.getStringExtra("city"));
					saveUserInfoTask("city", data.getStringExtra("city"));
				}
			}
		}

	};
	/**
	 * No case in onActivityResult matches this code; the chosen city arrives through the receiver
	 * br.
	 */
	private static final int REQUEST_SELECT_CITY = 3;
	private Context mContext;
	/**
	 * The three request codes are distinct so onActivityResult can tell the flows apart: 0 camera
	 * capture, 1 crop result, 2 gallery pick.
	 */
	private static final int FLAG_IMAGE_CAPTURE_CROP = 1;
	private static final int FLAG_IMG_CAPTURE = 0;
	private static final int FLAG_IMG_SDCARD_TEMP = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered once, so a city chosen while CityList is in front still arrives; unregistered
		// in onDestroy.
		registerReceiver(br, new IntentFilter("com.ixvera.setting.city"));
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in afterViews. Since afterViews registers again on every
		// resume, unregistering here keeps the observer registered at most once.
		getContentResolver().unregisterContentObserver(keyValObserver);
		super.onPause();
		Log.i(TAG,"上传头象 onResume 。。。"+Datas.userAvatarCamera);
	}

	@Override
	protected void onResume() {
		// Runs before super.onResume on every resume, so coming back from a dialog, CityList or
		// the camera redraws the labels from Globals.
		afterViews();
		super.onResume();
	}

	@Override
	@UiThread
	public void toastStr(String message) {
		// Null or empty messages are dropped. @UiThread lets the background tasks call this
		// directly.
		if ((message != null) && (!"".equals(message))) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
	}

	boolean onCropImage = false;

	// Registered in afterViews on each resume and unregistered in onPause.
	ContentObserver keyValObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
		}
	};

	void afterViews() {

		// Only warns; the screen still loads.
		if (!NetUtil.networkCheck())
			Toast.makeText(getBaseContext(), "亲！设置前请确保网络连接 ", Toast.LENGTH_SHORT).show();
		mContext = getApplicationContext();
		tv_set_msg.setVisibility(View.VISIBLE);
		title_center.setVisibility(View.VISIBLE);
		title_center.setCompoundDrawables(null, null, null, null);
		title_center.setText("我");
		String url = Consts.getUserHead(Globals.userId);
		// The literal text "null" counts as unset, the same as null or empty. The constellation,
		// signature and job labels below follow the same rule.
		if (isNotNull(Globals.city) && !"null".equals(Globals.city)) {
			tv_edit_city.setText(Globals.city);
		} else {
			tv_edit_city.setText("未填");
		}
		File file = DiscCacheUtil.findInCache(url, ImageLoader.getInstance().getDiscCache());
		if (tmpHead != null && tmpHead.exists()) {
			tmpHead = BaseApplication.getCacheFile("headself_" + System.nanoTime() + ".jpg");
			file.renameTo(tmpHead);
			img_avatar.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
		} else {
			// ImageLoader loads the head image by URL and uses its own caches.
			ImageLoader.getInstance().displayImage(url, img_avatar);
		}
		// Passing true also reports changes to URIs below DataKeyVal.
		getContentResolver().registerContentObserver(Uri.parse(BaseApplication.PROVIDER_PREFIX + "DataKeyVal"), true, keyValObserver);

		getSexMsg();
		if (isNotNull(Globals.nickname))
			edit_name.setText(Globals.nickname);
		// An age of zero or less leaves the birth label as the layout defines it.
		if (Globals.age > 0) {
			tv_edit_birth.setText(Globals.age + "岁");
		}

		// 判断系统相册是否已经返回了截图。

		if (Datas.userAvatarCamera != null && Datas.userAvatarCamera.exists()) {
			// Clearing the field right after launching the crop stops the next resume from
			// launching it again.
			cropImageUri(Uri.fromFile(Datas.userAvatarCamera));
			Datas.userAvatarCamera = null;
			onCropImage = true;
			Log.i(TAG, "上传头象 @AfterViews exist。。。");
		} else {

			onCropImage = false;
			Log.i(TAG, "上传头象 @AfterViews 。。。");
		}
		if (isNotNull(Globals.constellation) && !Globals.constellation.equals("null")) {
			tv_edit_constellation.setText(Globals.constellation);
		}else{
			tv_edit_constellation.setText("未填");
		}
		if (isNotNull(Globals.signature) && !Globals.signature.equals("null")) {
			tv_edit_sign.setText(Globals.signature);
		}else{
			tv_edit_sign.setText("未填");
		}
		if (isNotNull(Globals.job) && !Globals.job.equals("null")) {
			tv_edit_job.setText(Globals.job);
		}else{
			tv_edit_job.setText("未填");
		}
		// First-run mode shows a start button in place of back navigation.
		if ("first"
				.equals(first)) {
			tv_onekey_rebirth.setVisibility(View.VISIBLE);
			tv_onekey_rebirth.setText("开启闪族之旅");
			btn_back.setVisibility(View.GONE);
		} else {
			tv_onekey_rebirth.setVisibility(View.GONE);
			
		}
		// The back button ends up hidden in both branches.
		btn_back.setVisibility(View.GONE);
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Click
	void rl_name_click() {
		if (!NetUtil.networkCheck())
			Toast.makeText(getBaseContext(), "亲！请联网后再操作", Toast.LENGTH_SHORT).show();
		else {
			// A new EditText is made per dialog and stored in the shared field editname. The
			// listeners read whichever box the last opened dialog created.
			editname = new EditText(mContext);
			editname.setSingleLine(true);
			editname.setMaxWidth(12);
			Dialog dialog = DialogFactory.createEditNameDialog(this, R.string.set_nickname, editname, R.string.ok, R.string.cancel, dialogEditNameListener);

			dialog.show();
			imm.showSoftInput(editname, InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
	@Click
	void rl_constellation_click(){
		if (!NetUtil.networkCheck())
			Toast.makeText(getBaseContext(), "亲！请联网后再操作", Toast.LENGTH_SHORT).show();
		else{
			// The list dialog built for ages is reused here with the constellation array.
			DialogFactory.createAgeSelectDialog(this, R.array.constellations, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					String[] constellations = getResources().getStringArray(R.array.constellations);
					if (constellations[which] != null) {
						// Keeps the first three characters of the chosen entry, so every entry
						// must be at least three long. For example, an entry "abcdef" shows and
						// saves "abc".
						String constellation=constellations[which].substring(0, 3);
						tv_edit_constellation.setText(constellation);
						saveUserInfoTask("constellation", constellation);
					}
				}
			}).show();
		}
	}
	@Click
	void rl_sign_click() {
		if (!NetUtil.networkCheck())
			Toast.makeText(getBaseContext(), "亲！请联网后再操作", Toast.LENGTH_SHORT).show();
		else {
			// Signature input allows two lines; the 16-character limit is checked in
			// dialogSignListener.
			editname = new EditText(mContext);
			editname.setMaxLines(2);
			Dialog dialog = DialogFactory.createEditNameDialog(this, R.string.set_sign, editname, R.string.ok, R.string.cancel, dialogSignListener);
			dialog.show();
			imm.showSoftInput(editname, InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}
	@Click
	void rl_tv_job() {
		if (!NetUtil.networkCheck())
			Toast.makeText(getBaseContext(), "亲！请联网后再操作", Toast.LENGTH_SHORT).show();
		else {
			editname = new EditText(mContext);
			editname.setSingleLine(true);
			editname.setMaxWidth(10);
			Dialog dialog = DialogFactory.createEditNameDialog(this, R.string.set_job, editname, R.string.ok, R.string.cancel, dialogJobListener);

			dialog.show();
			imm.showSoftInput(editname, InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
	}

	@Click
	void tv_set_msg() {
		Intent intent        = new Intent(this, MeActivity_.class);
        startActivity(intent);
	}

	private void getSexMsg() {
		// Only 1 shows male; any other value, including 0, shows female.
		if (1 == Globals.sex) {
			tv_edit_sex.setText("男");
		} else {
			tv_edit_sex.setText("女");
		}
	}

	@Click
	void btn_back() {
		if ("myfriend".equals(from)) {
			Intent intent = new Intent(this,MyFriendsActivity_.class);
			startActivity(intent);
		} 
		finish();
	}

	/**
	 * Not bound to a click in this class. It only checks the labels and shows toasts; it saves
	 * nothing.
	 */
	void btn_next() {
		username = edit_name.getText().toString();
		String birth = tv_edit_birth.getText().toString();

		// Takes the digits before 岁: "21岁" gives 21. Text without 岁 makes indexOf return -1, and
		// substring then throws.
		age = Integer.parseInt(birth.substring(0, birth.indexOf("岁")));
		city = tv_edit_city.getText().toString();

		// Nothing changed means name, age and city all equal the local* copies. Missing data means
		// an empty name or city, or age 0.
		if (isNotNull(localname) && localname.equals(username) && localage == age && isNotNull(localcity) && localcity.equals(city)) {
			toastStr("你还没有更改信息");
		} else if (!isNotNull(username) || age == 0 || !isNotNull(city))
			toastStr("请设置你的个人信息");
	}

	@Click
	void img_avatar() {
		Dialog dialog = DialogFactory.createDialog(this, R.array.select_pic, selectListener);
		// The factory may return null, in which case nothing is shown.
		if (dialog != null)
			dialog.show();
	}

	@Click
	void rl_age_click() {
		if (!NetUtil.networkCheck())
			Toast.makeText(getBaseContext(), "亲！请联网后再操作", Toast.LENGTH_SHORT).show();
		else
			DialogFactory.createAgeSelectDialog(this, R.array.ages, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String[] ages = getResources().getStringArray(R.array.ages);
					if (ages[which] != null) {
						tv_edit_birth.setText(ages[which]);
						String birth = tv_edit_birth.getText().toString();
						// Sends only the number: the entry "25岁" is saved as "25", which handler
						// later parses with Integer.parseInt.
						saveUserInfoTask("age", birth.substring(0, birth.indexOf("岁")));

					}
				}
			}).show();

	}

	@Click
	void rl_city_click() {
		if (!NetUtil.networkCheck())
			Toast.makeText(getBaseContext(), "亲！请联网后再操作", Toast.LENGTH_SHORT).show();
		else {
			// CityList's result comes back through the receiver br, not onActivityResult.
			startActivityForResult(new Intent(this, CityList.class), REQUEST_SELECT_CITY);
		}
	}

	@Click
	void tv_onekey_rebirth() {
		if (!NetUtil.networkCheck())
			Toast.makeText(getBaseContext(), "亲！请联网后再操作", Toast.LENGTH_SHORT).show();
		else {
			// Outside first-run mode, this click does nothing even when online.
			if ("first"
					.equals(first)) {
				Intent intent = new Intent(this, TabHostMainActivity_.class);
				startActivity(intent);
				finish();
			}
		}
	}

	@Background
	void rebirth() {
		try {
			ApiImpl.loginByDeviceId(true);
			UIrebirth();
			// 重新连接服务器
			MucChatService.intent().doDisconnect().start();
			MucChatService.intent().doReconnect().start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// UI线程里恢复默认的界面
	@UiThread
	void UIrebirth() {
		// Hides the progress bar and puts placeholder text and the default avatar into the views.
		send_progress_bar.setVisibility(View.GONE);
		getSexMsg();
		img_avatar.setImageResource(R.drawable.default_round_avatar);
		edit_name.setText(Globals.nickname);
		tv_edit_birth.setText("21岁");
		tv_edit_city.setText("城市");
	}

	// 更新我的信息
	@Background
	void saveUserInfoTask(String key, String value) {
		try {

			// The body is str= followed by the URL-encoded form {key:"value"}. Only the value is
			// quoted and escaped by JSONObject.quote; for key job and value a"b it gives
			// {job:"a\"b"}. The response, key and value go to handler as what 0, so Globals
			// changes on the main thread.
			String response = HttpUtil.post("user/update.json", "&str=" + URLEncoder.encode("{" + key + ":" + JSONObject.quote(value) + "}", "UTF-8"));
			Message msg = new Message();
			Bundle bdl = new Bundle();
			bdl.putString("result", response);
			bdl.putString("key", key);

			bdl.putString("value", value);
			msg.what = 0;
			msg.setData(bdl);
			handler.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			// Network or encoding failures end here, and the local label keeps the unsaved value.
			toastStr("保存出错");
		}
	}

	@Background
	void upLoadUserAvatarTask(Bitmap bmp) {
		try {

			Log.i(TAG,"上传头象。。。");
			// Clears the pending camera file so afterViews won't launch another crop.
			Datas.userAvatarCamera = null;
			File local = ImageLoader.getInstance().getDiscCache().get(Consts.getUserHead(Globals.userId));
			if (local.exists()) {
				local.delete();
			}
			FileOutputStream opts = new FileOutputStream(local);
			// JPEG at quality 100; the stream is closed before the upload reads the file.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, opts);
			opts.close();
			if (HttpUtil.uploadByHttpClient("upload/updateUserImage.jspx", "file", local) == 200) {
				toastStr("上传成功");
			} else {
				toastStr("上传失败");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * city/maskName/age/job/signature/constellation
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// For what 0, result is the server's JSON reply to a saveUserInfoTask post.
			String result = msg.getData().getString("result");
			switch (msg.what) {
			case 0:

				try {

					JSONObject jsonObj = new JSONObject(result);
					// A state of 0 is success: the value goes into the Globals field for its key
					// and is saved. Any other state shows the server's description. An unknown key
					// still saves and toasts success.
					if (jsonObj.getInt("state") == 0) {

						String key = msg.getData().getString("key");
						String value = msg.getData().getString("value");
						if ("city".equals(key))
							Globals.city = value;
						else if ("maskName".equals(key)) {
							Globals.nickname = value;
						} else if ("age".equals(key)) {
							Globals.age = Integer.parseInt(value);
						}else if ("job".equals(key)) {
							Globals.job = value;
						}else if ("signature".equals(key)) {
							Globals.signature = value;
						}else if ("constellation".equals(key)) {
							Globals.constellation = value;
						}
						Globals.save();
						toastStr("保存成功");
					}else{
						toastStr("保存出错"+jsonObj.getString("description"));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 1:

				toastStr("上传头像成功");

				break;
			}
		}
	};

	DialogInterface.OnClickListener dialogSignListener = new DialogInterface.OnClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The keyboard is hidden and the dialog closed first, whichever button was pressed.
			imm.hideSoftInputFromWindow(editname.getWindowToken(), 0);
			dialog.dismiss();
			// Only BUTTON_NEGATIVE saves here, as in the job and name listeners; any other button
			// just closes.
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				String editStr=editname.getText().toString();
				if (isNotNull(editStr)) {
					// Inclusive limit: 16 characters are saved, 17 show the warning.
					if (editStr.length()<=16) {
						tv_edit_sign.setText(editStr);
						saveUserInfoTask("signature", editStr);
					}else{
						toastStr("个人签名过长！不要大于16个字符");
					}
				}else{
					toastStr("你还没有设置签名");
				}
			}
		}
	};
	DialogInterface.OnClickListener dialogJobListener = new DialogInterface.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				String editStr=editname.getText().toString();
				if (isNotNull(editStr)) {
					// The job label is only changed on a non-empty entry; the server save then
					// follows in the background.
					tv_edit_job.setText(editname.getText().toString());
					saveUserInfoTask("job", editStr);
				}else{
					toastStr("你还没有设置职业");
				}
			}
			imm.hideSoftInputFromWindow(editname.getWindowToken(), 0);
			dialog.dismiss();
		}
	};
	DialogInterface.OnClickListener dialogEditNameListener = new DialogInterface.OnClickListener() {

		@SuppressLint("NewApi")
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				String editStr=editname.getText().toString();
				if (isNotNull(editStr)) {
					// The visible name changes at once; Globals.nickname follows only after the
					// server reports success.
					edit_name.setText(editname.getText().toString());
					saveUserInfoTask("maskName", editStr);
				}else{
					toastStr("你还没有设置昵称");
				}
			}
			imm.hideSoftInputFromWindow(editname.getWindowToken(), 0);
			dialog.dismiss();
		}
	};

	/**
	 * 选择头像来源（拍照或相册）的对话框监听
	 */
	DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Deletes the previous temp file, then makes a new uniquely named one, so each pick
			// writes to a fresh path shared through Datas.userAvatarCamera.
			System.gc();
			if (Datas.userAvatarCamera != null && Datas.userAvatarCamera.isFile() && Datas.userAvatarCamera.exists()) {
				Datas.userAvatarCamera.delete();
			}
			Datas.userAvatarCamera = BaseApplication.getCacheFile(System.nanoTime() + "crop_avatar.jpg");
			switch (which) {
			// Index 0 is the camera. The full photo is written to the temp file and comes back as
			// FLAG_IMG_CAPTURE, which then starts the crop.
			case 0:

				// 调用系统的照相intent：
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(Datas.userAvatarCamera));
				startActivityForResult(intent, FLAG_IMG_CAPTURE);

				break;
			// Index 1 is the gallery. It asks the picker to crop to a 100x100 square written into
			// the temp file, returning FLAG_IMG_SDCARD_TEMP.
			case 1:
				Intent pickIntent = new Intent("android.intent.action.PICK");
				pickIntent.setDataAndType(Media.EXTERNAL_CONTENT_URI, "image/*");
				pickIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(Datas.userAvatarCamera));
				pickIntent.putExtra("crop", "true");
				pickIntent.putExtra("aspectX", 1);
				pickIntent.putExtra("aspectY", 1);
				pickIntent.putExtra("outputX", 100);
				pickIntent.putExtra("outputY", 100);
				startActivityForResult(pickIntent, FLAG_IMG_SDCARD_TEMP);
				break;
			}
		}
	};

	/**
	 * 用户上传头像后，返回解析截图
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored and Datas.userAvatarCamera stays set, so the next
		// afterViews may start a crop from it.
		if (resultCode == RESULT_OK) {
			System.gc();
			switch (requestCode) {
			case FLAG_IMAGE_CAPTURE_CROP:
				// 获取返回数据
				if (data != null) {
					// With return-data set in cropImageUri, the cropped bitmap comes back in the
					// "data" extra, not in a file.
					Bitmap bmp = data.getExtras().getParcelable("data");
					if (bmp != null) {
						img_avatar.setImageBitmap(bmp);
						upLoadUserAvatarTask(bmp);
					} else
						toastStr("获得剪裁后的Bmp戳错了");
				}
				break;
			case FLAG_IMG_CAPTURE:
				// The captured file is handed to the crop, and the field is cleared either way.
				if (Datas.userAvatarCamera != null && Datas.userAvatarCamera.exists()) {
					cropImageUri(Uri.fromFile(Datas.userAvatarCamera));
				}
				Datas.userAvatarCamera = null;
				break;

			case FLAG_IMG_SDCARD_TEMP:

					// Decodes the gallery crop from the temp file, shows it, uploads it, then
					// clears the field.
					if (Datas.userAvatarCamera.exists()) {
						Bitmap bmp = BitmapFactory.decodeFile(Datas.userAvatarCamera.getAbsolutePath());
						img_avatar.setImageBitmap(bmp);
						upLoadUserAvatarTask(bmp);
					}
					Datas.userAvatarCamera = null;
				break;
			}
		}
	}

	/**
	 * 调用系统的图片剪裁intent
	 */
	private void cropImageUri(Uri data) {
		if (data != null) {
			// Asks for a 1:1, 100x100 crop with scaling. The bitmap is returned in the result
			// intent and comes back as FLAG_IMAGE_CAPTURE_CROP.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(data, "image/*");
			intent.putExtra("crop", true);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 100);
			intent.putExtra("outputY", 100);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);
			intent.putExtra("outputFormat", CompressFormat.JPEG.toString());
			startActivityForResult(intent, FLAG_IMAGE_CAPTURE_CROP);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(br);
		super.onDestroy();
	}

	/**
	 * Time of the last back press that showed the exit hint.
	 */
	private long mExitTime;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Two back presses within 3000 ms go to the home screen. For example, a press at 0 ms
			// toasts, and one at 2000 ms goes home; a press at 5000 ms would toast again. The
			// activity is not finished.
			if ((System.currentTimeMillis() - mExitTime) > 3000) {
				Toast.makeText(this, "再按一次返回键,可直接退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			}
		}
		// Back is always consumed, so the default back handling never finishes this screen; other
		// keys go to super.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
}
