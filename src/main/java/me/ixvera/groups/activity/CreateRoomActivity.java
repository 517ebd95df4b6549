/*
 * Builds and submits a new chat room made of a title, a background image and an optional voice
 * clip. The image can be the bundled default, a cropped camera photo, a cropped gallery pick or an
 * image shared from another app. Holding the voice button records through RecordHelper, while a
 * Timer enforces the length limit. audioHandler, on the main thread, reacts to recorder results
 * and hands finished clips to a background upload that fills voiceUrl. btn_create checks the title
 * and asks for a category, then doCrateRoom posts the room in the background and dogo reports the
 * result on the UI thread; the lock field stops a second submit while one is pending.
 */
package me.ixvera.groups.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.activity.BaseActivity;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.event.AudioEvent;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.utils.DialogFactory;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.chatbase.utils.SpeexPlay;
import me.ixvera.chatbase.view.RecordHelper;
import me.ixvera.groups.MucRoomMemData;
import me.ixvera.groups.R;
import me.ixvera.groups.event.RoomListCurrentTab;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 创建房间
 * 
 */
@SuppressLint("HandlerLeak")
@EActivity(R.layout.create_room_activity)
public class CreateRoomActivity extends BaseActivity {
	private static final String TAG = "CreateRoomActivity";
	/**
	 * Request code for the cropper started by cropImageUri; onActivityResult sends its returned
	 * bitmap to saveCropBitmap.
	 */
	private static final int FLAG_IMAGE_CAPTURE_CROP = 2; // 拍照并裁切
	@ViewById
	EditText et_mood;
	@ViewById
	ImageView btn_back_bg, btn_create, btn_photos, btn_play, btn_voices;
	@ViewById
	ImageView img_creatroom_bg;
	@ViewById
	ProgressBar progress_bar;
	@ViewById
	TextView tv_voices, tv_trans_cover;

	/**
	 * Decides the category sent on create: null or "0" means the fixed categories 1 or 0 are used
	 * instead.
	 */
	@Extra("PrefectureNum")
	String PrefectureNum;

	@Extra("PrefectureName")
	String PrefectureName;

	/**
	 * Only the exact string "true" sends the user to the tab host after a successful create;
	 * anything else returns to PrefectureActivity_.
	 */
	@Extra("isDeflautPrefecture")
	String isDeflautPrefecture;

	private Dialog dialog;

	/**
	 * Trimmed title captured in btn_create and read later by doCrateRoom on a background thread.
	 */
	private String roomName;
	/**
	 * Stays null until an image is saved or picked; btn_create then substitutes "1.jpg", which
	 * doCrateRoom sends unchanged when no such local file exists.
	 */
	private String imgPath = null;
	/**
	 * Local path of the current clip, used for playback, for upload and as endAudio in the saved
	 * room.
	 */
	private String audioPath;
	/**
	 * Set on each create press and cleared on validation failure, dialog cancel or a failed
	 * create; after success it stays set because the activity finishes.
	 */
	boolean lock = false;
	protected static final int FLAG_IMG_CAPTURE = 0;
	protected static final int FLAG_IMG_SDCARD_TEMP = 1;

	Bitmap albumbg;
	/**
	 * Shared target file for camera output, gallery crop output and saved crops; selectListener
	 * replaces it with a fresh nanoTime-named file on every choice.
	 */
	private File camerabg;

	private AssetManager astmanager;
	private TextView tv_time;
	public RecordHelper mRecordHelper;
	private LimitTimeTask mLimitTimeTask;
	private Timer timer;

	@SuppressLint("HandlerLeak")
	public Handler audioHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case Consts.RECORD_SUCCESS:// 录音结束，上传
				upLoadAudioTask();
				break;
			case Consts.PUSH_DOWN_RECORD:
				tv_voices.setText(R.string.record_press);
				break;
			case Consts.RECORD_STOP_FLAG:// 时间超出上限
				// Passing true keeps what was recorded so far, so hitting the limit saves the clip
				// rather than discarding it.
				mRecordHelper.stopRecord(true, audioHandler);
				tv_voices.setText(R.string.record_press);
				Toast.makeText(CreateRoomActivity.this, "录音时间不要超过十五秒哦~", Toast.LENGTH_SHORT)
						.show();
				break;
			case Consts.RECORD_CANCEL:// 取消录音
				tv_voices.setText(R.string.record_cancle);
				break;
			}
		};
	};

	private View.OnTouchListener btnSpeakTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// One Timer per press; the release cancels it.
					timer = new Timer(true);
					tv_trans_cover.setVisibility(View.VISIBLE);
					btn_voices.setBackgroundResource(R.drawable.touch_record_start);
					mRecordHelper.startRecord(audioHandler);
					// A task left from an earlier press is cancelled before a new one is
					// scheduled, so only one limit can fire.
					if (mLimitTimeTask != null) {
						mLimitTimeTask.cancel();
					}
					mLimitTimeTask = new LimitTimeTask();
					// 到达录音时长上限后自动停止
					timer.schedule(mLimitTimeTask,
							BaseApplication.max_sound_time * 1000);
					break;
				case MotionEvent.ACTION_UP:
					tv_trans_cover.setVisibility(View.GONE);
					btn_voices.setBackgroundResource(R.drawable.touch_record);
					mLimitTimeTask.cancel();
					timer.cancel();
					// 松开时在按钮范围内则保存录音，否则取消
					if (inRageOfView(btn_voices, event)) {
						mRecordHelper.stopRecord(true, audioHandler);
					} else {
						mRecordHelper.stopRecord(false, audioHandler);
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Only updates the hint text while the finger moves; the save-or-cancel
					// decision is taken on release.
					checkPosition(event);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returning true keeps this view receiving the MOVE and UP events of the same gesture.
			return true;
		}
	};

	/**
	 * Runs on the Timer's own thread, so it only posts RECORD_STOP_FLAG and leaves the view work
	 * to audioHandler.
	 */
	private class LimitTimeTask extends TimerTask {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Consts.RECORD_STOP_FLAG;
			audioHandler.sendMessage(msg);
		}
	}

	@AfterViews
	public void AfterViews() {
		// Registration lets OnAudioEvent receive playback events; onDestroy unregisters it.
		Consts.BUS.register(this);
		// Shows the same bundled picture that the "1.jpg" default in btn_create refers to.
		ImageLoader.getInstance().displayImage("assets://pics/1.jpg",
				img_creatroom_bg);
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！网络连接异常喲 ",
					Toast.LENGTH_SHORT).show();
		}
		astmanager = getAssets();

		tv_time = (TextView) findViewById(R.id.tv_voice_time);
		// Makes the background image a square as wide as the screen.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				BaseApplication.screenWidth, BaseApplication.screenWidth);
		img_creatroom_bg.setLayoutParams(params);

		mRecordHelper = new RecordHelper(this);
		btn_voices.setOnTouchListener(btnSpeakTouchListener);
		// Must run after the views are bound, because a shared image is drawn straight into
		// img_creatroom_bg.
		shareFormOtherProg();
		et_mood.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// A photo path stored in Datas before the camera was launched, whose file exists, becomes
		// the background here; the field is then cleared so the photo is used only once.
		if (Datas.createRoomCamera != null && Datas.createRoomCamera.exists()) {
			Uri uri = Uri.fromFile(Datas.createRoomCamera);
			saveCropImgbg(uri);
			Datas.createRoomCamera = null;

		}

	}

	/**
	 * RecordHelper's output1.spx in the cache directory is renamed to a millisecond-timestamp
	 * name, so the next recording cannot overwrite the clip being uploaded or played.
	 */
	public void upLoadAudioTask() {
		File outputFile = new File(
				BaseApplication.getCacheFile().getAbsoluteFile()
						+"/output1.spx");
		File transFile=new File(
				BaseApplication.getCacheFile().getAbsoluteFile() +"/" 
						+ System.currentTimeMillis() +".spx");
		if (outputFile.renameTo(transFile)) {
			audioPath = transFile.getAbsolutePath();
			uploadVoice();
			btn_play.setVisibility(View.VISIBLE);
			tv_time.setVisibility(View.VISIBLE);
			tv_time.setText(mRecordHelper.voiceTimeLen + "s");
		}
		// File.length() gives 0 for a file that does not exist, so this covers both a failed
		// rename and an empty recording.
		if (transFile.length() == 0) {
			toastStr("OMG,遇到点问题，再录一次吧");
		}
	}

	public void checkPosition(MotionEvent event) {
		if (inRageOfView(btn_voices, event)) {
			tv_voices.setText(R.string.record_end);
		} else {
			tv_voices.setText(R.string.record_cancle);
		}
	}

	/**
	 * 判断点击范围
	 */
	private boolean inRageOfView(View v, MotionEvent ev) {
		// Compares raw screen coordinates with the view's on-screen origin using strict bounds, so
		// touches on the edge count as outside. For example, a button at (100,500) sized 80x80
		// accepts rawX 150, rawY 540 but rejects rawX 180, since 180 is not below 100+80.
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		int x = loc[0];
		int y = loc[1];
		if (ev.getRawX() > x && ev.getRawY() > y
				&& ev.getRawX() < btn_voices.getWidth() + x
				&& ev.getRawY() < btn_voices.getHeight() + y) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 创建房间
	 * 
	 */
	@Click
	public void btn_create() {
		// The network warning does not stop the submit; a failed request is reported later by
		// doCrateRoom.
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！网络连接异常喲 ",
					Toast.LENGTH_SHORT).show();
		}
		// Ignores presses while an earlier submit is still in progress.
		if (lock) {
			return;
		}
		
			lock = true;
		roomName = et_mood.getText().toString().trim();
		if ("".equals(roomName)) {
			toastStr("说点什么吧");
			lock = false;
			return;
		}
		// The limit counts Java chars, so characters outside the BMP count twice.
		if (roomName.length() > 140) {
			toastStr("最好不要超过140个字哦");
			lock = false;
			return;
		}

		if (imgPath == null) {
			imgPath = "1.jpg";
		}

		dialog = new Dialog(this, R.style.send_pop_dialog_style); 

		RelativeLayout rl_view = (RelativeLayout) LayoutInflater.from(
				getApplicationContext()).inflate(R.layout.send_pop_dialog, null);
		dialog.setContentView(rl_view); 
																	
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		dialog.getWindow().setAttributes(lp); 

		dialog.show(); 

		TextView toFirstpage = (TextView) rl_view
				.findViewById(R.id.tv_first_page);
		TextView tosecretarea = (TextView) rl_view
				.findViewById(R.id.tv_secret_area);
		TextView cancel = (TextView) rl_view.findViewById(R.id.tv_cancel_btn);

		toFirstpage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progress_bar.setVisibility(View.VISIBLE);
				// Public posting uses the prefecture number itself, or category 1 when there is no
				// specific prefecture.
				if (PrefectureNum != null && !PrefectureNum.equals("0")) {
					doCrateRoom(Integer.valueOf(PrefectureNum));
				} else {
					doCrateRoom(1);
				}
				dialog.dismiss();
			}
		});

		tosecretarea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progress_bar.setVisibility(View.VISIBLE);
				if (PrefectureNum != null && !PrefectureNum.equals("0")) {
					// Secret posting negates the prefecture number by prefixing "-"; for example,
					// "12" becomes -12, and without a prefecture the category is 0.
					doCrateRoom(Integer.valueOf("-" + PrefectureNum));
				} else {
					doCrateRoom(0);
				}
				dialog.dismiss();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling frees the lock so the user can submit again.
				dialog.dismiss();
				lock = false;
			}
		});

	}

	@Background
	void doCrateRoom(int secretTag) {
		try {
			File file = new File(imgPath);

			String newp = imgPath;
			if (file.exists()) {
				newp = HttpUtil.upload(file, null, 0, 0);
			}
			StringBuffer param = new StringBuffer();
			param.append("name=").append(URLEncoder.encode(roomName, "utf-8"));
			param.append("&time=").append(10800L)
					.append("&endImage=").append(newp).append("&category=")
					.append(secretTag);

			boolean hasvoide = false;
			// voiceUrl is set only by a finished uploadVoice, so a clip whose upload failed or has
			// not completed is left out.
			if (voiceUrl != null && voiceUrl.trim().length() > 0) {
				hasvoide = true;
			}
			if (hasvoide)
				param.append("&endAudio=").append(
						URLEncoder.encode(voiceUrl + "?time="
								+ mRecordHelper.voiceTimeLen, "utf-8"));
			JSONObject jo = new JSONObject(HttpUtil.post(
					"ofmucroom/create.json", param.toString()));

			// 更新房间
			String res = HttpUtil.post("notlogin/rooms.json", "roomId="
					+ Globals.maxRoomId);
			JSONArray array = new JSONArray(res);
			for (int i = 0; i < array.length(); i++) {
				MucRoom.saveMucRoom(array.getJSONObject(i));
			}
			if (array.length() > 0) {
				Globals.save();
			}
			if (hasvoide) {
				// The response copy gets the local clip path, so the room saved below refers to
				// the file on this device.
				jo.put("endAudio", audioPath + "?time="
						+ mRecordHelper.voiceTimeLen);
			}

			// A state of 0 means success: the room is stored and MucChatService is told to enter
			// it before dogo reports.
			if (jo.getInt("state") == 0) {

				MucRoom mucroom = MucRoom.saveMucRoom(jo);
				MucChatService.intent().enterRoom(mucroom.roomId).start();
			}
			dogo(jo);
		} catch (Exception e) {
			e.printStackTrace();
			ntoastStr("创建房间失败.");
			progress_bar.post(new Runnable() {
				@Override
				public void run() {
					progress_bar.setVisibility(View.GONE);
				}
			});
			lock = false;
		}
	}

	@Override
	protected void onPause() {
		// Playback is stopped on both pause and stop, so a clip never keeps playing after the
		// screen goes away.
		SpeexPlay.stop();
		super.onPause();
	}

	@Override
	protected void onStop() {
		SpeexPlay.stop();
		super.onStop();
	}

	/**
	 * UI thread 所用
	 */
	@UiThread
	public void ntoastStr(String msg) {
		toastStr(msg);
	}

	@UiThread
	public void dogo(JSONObject jo) {
		try {
			if (jo.getInt("state") == 0) {
				toastStr("创建成功");
				progress_bar.setVisibility(View.GONE);
				lock = true;
				prf.savePreference(
						"PREFS_CREATED_TIME",
						System
								.currentTimeMillis());
				if (isDeflautPrefecture != null
						&& isDeflautPrefecture.equals("true")) {
					RoomListCurrentTab.flush = true;
					Intent intent = new Intent(this, TabHostMainActivity_.class);
					intent.putExtra("currTab", "chat_me");
					// Selects the room list index the tab host should show.
					MucRoomMemData.RoomListCurentIndex = 1;
					intent.putExtra("PrefectureName", PrefectureName);
					startActivity(intent);
				} else {
					Intent intent = new Intent(this, PrefectureActivity_.class);
					RoomListCurrentTab.flush = true;
					intent.putExtra("PrefectureNum", PrefectureNum);
					intent.putExtra("PrefectureName", PrefectureName);
					startActivity(intent);
				}
				Log.d("CreatRoomResult", jo.toString());
				finish();
			} else {
				toastStr("创建房间失败." + jo.getString("description"));
				progress_bar.setVisibility(View.GONE);
				lock = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传相片
	 */
	@SuppressLint("NewApi")
	public void btn_photos() {
		// Hides the keyboard before showing the image source picker; a null dialog from
		// DialogFactory is skipped.
		imm.hideSoftInputFromWindow(img_creatroom_bg.getWindowToken(), 0);
		Dialog dialog = DialogFactory.createDialog(this, R.array.select_pic,
				selectListener);
		if (dialog != null) {
			dialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, which leaves the current image and clip
		// unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case FLAG_IMG_CAPTURE:
				if (camerabg != null && camerabg.exists()) {
					// The camera wrote into camerabg, so that file is sent on to the square
					// cropper.
					cropImageUri(Uri.fromFile(camerabg));
				}
				// The photo came back here, so it is not picked up again by a later screen.
				Datas.createRoomCamera = null;
				break;
			case FLAG_IMG_SDCARD_TEMP:
				// The gallery request asked the picker to write its crop into camerabg, so success
				// is judged by that file existing.
				if (camerabg != null && camerabg.exists()) {
					try {
						imgPath = camerabg.getAbsolutePath();
						ImageLoader.getInstance().displayImage(
								"file://" + camerabg.getAbsolutePath(),
								img_creatroom_bg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.e(TAG, "选择图片返回失败！");
				}

				break;
			case FLAG_IMAGE_CAPTURE_CROP:
				// The cropper was started with "return-data" true, so the bitmap comes back inside
				// the result extras.
				Bitmap bmp = data.getExtras().getParcelable("data");
				saveCropBitmap(bmp);
				break;
				case 5:
				System.out.println("-------");
				break;

			case Consts.CREATE_ROOM_AUDIO_PATH:
				// Another screen can supply a finished clip; its path and length replace the
				// current ones and are uploaded like a recording.
				audioPath = data.getStringExtra("audioPath");
				mRecordHelper.voiceTimeLen = data.getIntExtra("audioLength", 0);
				if (isNotNull(audioPath)) {
					btn_play.setVisibility(View.VISIBLE);
					uploadVoice();
				}
				break;
			}
		}
	}

	private String voiceUrl;

	@Background
	void uploadVoice() {
		// An earlier recording's URL is dropped, so the room never gets the wrong clip.
		voiceUrl = null;
		File audiofile = new File(audioPath);
		if (audiofile.exists()) {
			try {
				// On failure voiceUrl stays null, so doCrateRoom leaves the audio out of the room.
				voiceUrl = HttpUtil.upload(audiofile, null, 0, 0);
			} catch (IOException e) {
				e.printStackTrace();
				ntoastStr("OMG,遇到点问题，再录一次吧");
			}
		}
	}

	@Click
	void btn_play() {
		if (audioPath == null || "".equals(audioPath)) {
			return;
		}

		// A play_state of 1 makes the press stop playback; any other value starts decoding
		// audioPath in the background.
		if (SpeexPlay.play_state == 1) {
			btn_play
					.setBackgroundResource(R.drawable.play_listened_icon);
			SpeexPlay.stop();
		} else {
			btn_play.setBackgroundResource(R.drawable.play_pause);
			play(audioPath);
		}
	}

	@Subscribe
	@UiThread
	public void OnAudioEvent(AudioEvent event) {
		// Only events with a URL and state 2 reset the play button icon.
		if (event.url != null && event.state == 2) {
			Log.i(TAG, System.currentTimeMillis() + "重置语音" + " 按钮状态"
					+ event.state);
			btn_play.setBackgroundResource(R.drawable.play_listened_icon);
		}
	}

	@Background
	public void play(final String url) {
		SpeexPlay.decode(url);
	}

	/**
	 * Asks the system cropper for a square 200x200 JPEG returned as a bitmap, with the result
	 * routed back under FLAG_IMAGE_CAPTURE_CROP.
	 */
	private void cropImageUri(Uri uri) {
		if (uri == null) {
			Log.e(TAG, "cropImageUri不能为空");
			return;
		}
		Intent intent = new Intent("com.android.camera.action.CROP");

		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", true);
		intent.putExtra("aspectX", 1);

		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("scale", true);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, FLAG_IMAGE_CAPTURE_CROP);
	}

	/**
	 * Writes the cropped bitmap into camerabg as JPEG quality 80, creating a nanoTime name if none
	 * exists, then points imgPath at it so doCrateRoom uploads this file. A null bitmap raises an
	 * exception that the catch swallows.
	 */
	private void saveCropBitmap(Bitmap tmp) {
		// 裁剪后的图片名称随机生成
		try {
			if (camerabg == null) {
				camerabg = BaseApplication.getCacheFile(System.nanoTime() + "camera_bg.jpg");
			}
			FileOutputStream fos = new FileOutputStream(camerabg);
			tmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			img_creatroom_bg.setScaleType(ImageView.ScaleType.FIT_XY);
			img_creatroom_bg.setImageBitmap(tmp);
			imgPath = camerabg.getAbsolutePath();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将选取的图片保存为房间背景
	 */
	private void saveCropImgbg(Uri uri) {

		try {
			InputStream in = getContentResolver().openInputStream(Uri.parse(uri.toString()));
			Bitmap tmp = BitmapFactory.decodeStream(in);
			in.close();
			if (camerabg == null) {
				camerabg = BaseApplication.getCacheFile(System.nanoTime()
						+ "camera_bg.jpg");
			}
			FileOutputStream fos = new FileOutputStream(camerabg);
			tmp.compress(Bitmap.CompressFormat.JPEG, 60, fos);
			img_creatroom_bg.setScaleType(ImageView.ScaleType.FIT_XY);
			img_creatroom_bg.setImageDrawable(new BitmapDrawable(tmp));
			imgPath = camerabg.getAbsolutePath();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent;
			// Each choice gets a fresh file, so a new photo never overwrites an older image that
			// imgPath may still point to.
			camerabg = BaseApplication.getCacheFile(System.nanoTime() + "camera_bg.jpg");

			switch (which) {
			case 0:
				// 照相
				Datas.createRoomCamera = camerabg;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// A leftover file is removed and the parent directory created, so the camera
					// has a writable target.
					if (camerabg.exists()) {
						camerabg.delete();
					}
					if (!camerabg.getParentFile().exists()) {
						camerabg.getParentFile().mkdirs();
					}
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(camerabg));
					startActivityForResult(intent, FLAG_IMG_CAPTURE);
				} else {
					toastStr("内存卡不存在");
				}
				break;
			case 1:
				// 选择本地图片
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				// The picker is asked to crop a screen-width square and write it into camerabg
				// instead of returning data.
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", BaseApplication.screenWidth);
				intent.putExtra("outputY", BaseApplication.screenWidth);
				intent.putExtra("return-data", false);
				intent.putExtra("output", Uri.fromFile(camerabg));
				startActivityForResult(intent, FLAG_IMG_SDCARD_TEMP);
				break;
			}
		}
	};

	@Click
	public void img_creatroom_bg() {
		Dialog dialog = DialogFactory.createDialog(this, R.array.select_pic,
				selectListener);
		if (dialog != null) {
			dialog.show();
		}
		// The keyboard is hidden after the picker is shown, the reverse of the order used in
		// btn_photos.
		imm.hideSoftInputFromWindow(img_creatroom_bg.getWindowToken(), 0);
	}

	Boolean first = false;
	Boolean change_photo = false;
	@SuppressLint("NewApi")
	public void img_creatroom_bg_a() {

		imm.hideSoftInputFromWindow(img_creatroom_bg.getWindowToken(), 0);
	}

	@SuppressLint("NewApi")
	@Click
	void btn_back_bg() {
		// The on-screen back button only finishes with a slide animation and does not open the tab
		// host.
		finish();
		overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back also opens the tab host, then falls through to the default handling, which
		// finishes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this, TabHostMainActivity_.class);
			startActivity(intent);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 从其他应用进创建房间
	 */
	private void shareFormOtherProg() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();

		// Only SEND intents carrying a stream change the background; a text-only share does
		// nothing.
		if ("android.intent.action.SEND".equals(action)) {
			if (extras.containsKey("android.intent.extra.STREAM")) {
				try {
					Uri uri = extras.getParcelable("android.intent.extra.STREAM");
					saveCropImgbg(uri);

				} catch (Exception e) {
					Log.e(this.getClass().getName(), e.toString());
				}
			} else if (extras.containsKey("android.intent.extra.TEXT")) {

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering balances the registration in AfterViews, so the bus holds no reference to
		// a destroyed activity.
		Consts.BUS.unregister(this);

		img_creatroom_bg.destroyDrawingCache();
		if (albumbg != null) {
			albumbg.recycle();
		}
	}

}
