package me.ixvera.chatbase.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.FaceIcon;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.ChatImage;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.event.ListViewGoToEndEvent;
import me.ixvera.chatbase.event.RecieveMuc;
import me.ixvera.chatbase.service.MucChatService_;
import me.ixvera.chatbase.service.SingleChatService;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.SpeexPlay;

import org.androidannotations.api.BackgroundExecutor;

/**
 * 聊天输入栏：文字和表情、按住说话、拍照发图。
 * 一对一聊天经SingleChatService发送，群聊经MucChatService发送（图片、语音先上传）。
 * 自己发的消息先存库并在BUS上发出，打开的聊天列表立即显示。
 */
public class ChatEditor extends LinearLayout {

	private static final String TAG = "ChatEditor";

	/** 上传失败的消息pid，聊天行据此显示失败图标 */
	public static final Set<String> failedPids = Collections.synchronizedSet(new HashSet<String>());

	/** 拍照的文件；相机返回时界面可能已重建，所以是静态的 */
	private static File cameraFile;

	private boolean isMuc;
	private String roomId;
	private String peerId;
	private String sessionId;
	private Activity host;

	private Button btn_mode;
	private EditText et_text;
	private TextView tv_talk;
	private GridView gv_faces;

	private RecordHelper mRecordHelper;
	private boolean recording;
	private Timer limitTimer;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Consts.RECORD_SUCCESS:// 录音完成
				recording = false;
				tv_talk.setText(R.string.record_press);
				sendRecordedVoice();
				break;
			case Consts.PUSH_DOWN_RECORD:// 恢复为按住说话
				tv_talk.setText(R.string.record_press);
				break;
			case Consts.RECORD_STOP_FLAG:// 录音时间到了上限
				stopRecording(true);
				tv_talk.setText(R.string.record_press);
				break;
			case Consts.RECORD_CANCEL:// 录音取消（太短或在按钮外松开）
				recording = false;
				tv_talk.setText(R.string.record_cancle);
				break;
			default:
				break;
			}
		}
	};

	public ChatEditor(Context context) {
		super(context);
		initViews();
	}

	public ChatEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		setOrientation(VERTICAL);
		inflate(getContext(), R.layout.chat_editor, this);
		btn_mode = (Button) findViewById(R.id.editor_mode);
		et_text = (EditText) findViewById(R.id.editor_text);
		tv_talk = (TextView) findViewById(R.id.editor_talk);
		gv_faces = (GridView) findViewById(R.id.editor_faces);
		tv_talk.setText(R.string.record_press);

		btn_mode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 在文字输入和按住说话之间切换
				if (tv_talk.getVisibility() == View.VISIBLE) {
					tv_talk.setVisibility(View.GONE);
					et_text.setVisibility(View.VISIBLE);
					btn_mode.setText("语音");
				} else {
					hideInput();
					et_text.setVisibility(View.GONE);
					tv_talk.setVisibility(View.VISIBLE);
					btn_mode.setText("键盘");
				}
			}
		});

		findViewById(R.id.editor_face).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gv_faces.getVisibility() == View.VISIBLE) {
					gv_faces.setVisibility(View.GONE);
				} else {
					hideKeyboard();
					tv_talk.setVisibility(View.GONE);
					et_text.setVisibility(View.VISIBLE);
					btn_mode.setText("语音");
					gv_faces.setVisibility(View.VISIBLE);
				}
			}
		});

		gv_faces.setAdapter(new FaceAdapter());
		gv_faces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int start = Math.max(et_text.getSelectionStart(), 0);
				et_text.getText().insert(start,
						FaceIcon.convertNormalStringToSpannableString(getContext(), FaceIcon.codes[position]));
			}
		});

		findViewById(R.id.editor_camera).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});

		findViewById(R.id.editor_send).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendText();
			}
		});

		tv_talk.setOnTouchListener(talkTouchListener);
	}

	/**
	 * @param isMuc  是否群聊
	 * @param target 群聊为房间号；一对一为"userId;sessionId"
	 * @param host   所在的Activity，拍照结果回到它的onActivityResult
	 */
	public void initParam(boolean isMuc, String target, Activity host) {
		this.isMuc = isMuc;
		this.host = host;
		if (isMuc) {
			roomId = target;
		} else {
			String[] parts = target.split(";");
			peerId = parts[0];
			sessionId = parts.length > 1 ? parts[1] : "0";
		}
	}

	/** 收起键盘和表情面板 */
	public void hideInput() {
		hideKeyboard();
		gv_faces.setVisibility(View.GONE);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_text.getWindowToken(), 0);
	}

	private void sendText() {
		String text = et_text.getText().toString();
		if (text.trim().length() == 0) {
			return;
		}
		if (text.length() > Consts.MAX_MSG_LENGTH) {
			toast("消息不能超过" + Consts.MAX_MSG_LENGTH + "个字");
			return;
		}
		et_text.setText("");
		if (isMuc) {
			Muc muc = newMuc(0, text);
			MucChatService_.intent(getContext()).sendPacket(muc).start();
		} else {
			Chat chat = newChat(0, text);
			SingleChatService.intent().sendPacket(chat).start();
		}
	}

	/**
	 * 新建自己的群消息：存库，在BUS上发出（列表立即显示），列表滚到最后。
	 */
	private Muc newMuc(int msgType, String msg) {
		Muc muc = new Muc();
		muc.jid = roomId;
		muc.userId = Globals.userId;
		muc.nickName = Globals.getNickname();
		muc.msg = msg;
		muc.msgType = msgType;
		muc.pid = UUID.randomUUID().toString();
		muc.createAt = System.currentTimeMillis();
		muc.sendok = Enums.MsgState.sending.val;
		muc.save();
		Consts.BUS.post(new RecieveMuc(muc));
		Consts.BUS.post(new ListViewGoToEndEvent());
		return muc;
	}

	/**
	 * 新建自己的一对一消息：存库，更新会话列表，在BUS上发出（列表立即显示）。
	 */
	private Chat newChat(int msgType, String msg) {
		Chat chat = new Chat();
		chat.jid = peerId;
		try {
			chat.sessionId = Long.parseLong(sessionId);
		} catch (NumberFormatException e) {
			chat.sessionId = 0L;
		}
		chat.msg = msg;
		chat.msgType = msgType;
		chat.pid = UUID.randomUUID().toString();
		chat.createAt = System.currentTimeMillis();
		chat.sendok = Enums.MsgState.sending.val;
		chat.insert();
		chat.updateMsgList(peerId, 0, Enums.ChatType.chat, false, false, sessionId);
		Consts.BUS.post(chat);
		return chat;
	}

	/** 发送选好的图片 */
	public void uploadSelectImage(ArrayList<String> pics) {
		for (String path : pics) {
			if (path != null && new File(path).exists()) {
				sendImage(path);
			}
		}
	}

	private void takePhoto() {
		if (host == null) {
			return;
		}
		hideInput();
		cameraFile = BaseApplication.getCacheFile("chat_" + System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
		try {
			host.startActivityForResult(intent, Consts.SELECT_PIC_BY_TAKE_PHOTO);
		} catch (ActivityNotFoundException e) {
			toast("没有找到相机");
		}
	}

	/** 拍照返回：发送拍到的图片 */
	public void doSELECT_PIC_BY_TAKE_PHOTO() {
		if (cameraFile != null && cameraFile.exists()) {
			sendImage(cameraFile.getAbsolutePath());
		} else {
			toast("没有拿到照片");
		}
		cameraFile = null;
	}

	private void sendImage(final String path) {
		if (isMuc) {
			final Muc muc = newMuc(3, path);
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String url = HttpUtil.upload(new File(path), null, 0, 0);
						muc.msg = path + "\n" + url;
						muc.save();
						MucChatService_.intent(getContext()).sendPacket(muc).start();
					} catch (Exception e) {
						e.printStackTrace();
						uploadFailed(muc.pid, "图片发送失败");
					}
				}
			});
		} else {
			Chat chat = newChat(3, path);
			ChatImage img = new ChatImage();
			img.chat = chat;
			SingleChatService.intent().sendChatImage(img).start();
		}
	}

	/** 录音文件output1.spx改名后发送 */
	private void sendRecordedVoice() {
		File f = new File(BaseApplication.getCacheFile(), "output1.spx");
		File f2 = new File(BaseApplication.getCacheFile(), System.currentTimeMillis() + ".spx");
		if (!f.renameTo(f2) || f2.length() == 0) {
			toast("OMG,遇到点问题，再录一次吧");
			return;
		}
		final String path = f2.getAbsolutePath();
		final int len = mRecordHelper.voiceTimeLen;
		final String time = "?time=" + len;
		if (isMuc) {
			final Muc muc = newMuc(4, path + time);
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String url = HttpUtil.upload(new File(path), null, 0, 0);
						muc.msg = path + "\n" + url + time;
						muc.save();
						MucChatService_.intent(getContext()).sendPacket(muc).start();
					} catch (Exception e) {
						e.printStackTrace();
						uploadFailed(muc.pid, "语音发送失败");
					}
				}
			});
		} else {
			final Chat chat = newChat(4, path + time);
			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String url = HttpUtil.upload(new File(path), null, 0, 0);
						chat.msg = path + "\n" + url + time;
						chat.update();
						SingleChatService.intent().sendPacket(chat).start();
					} catch (Exception e) {
						e.printStackTrace();
						uploadFailed(chat.pid, "语音发送失败");
					}
				}
			});
		}
	}

	private void uploadFailed(String pid, final String text) {
		Log.e(TAG, text + ":" + pid);
		failedPids.add(pid);
		handler.post(new Runnable() {
			@Override
			public void run() {
				toast(text);
			}
		});
	}

	private void toast(String text) {
		Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
	}

	private void stopRecording(boolean keep) {
		if (limitTimer != null) {
			limitTimer.cancel();
			limitTimer = null;
		}
		if (recording) {
			recording = false;
			mRecordHelper.stopRecord(keep, handler);
		}
	}

	// 按住说话：按下开始录音，在按钮内松开发送，移到按钮外松开取消
	private final OnTouchListener talkTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			try {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					SpeexPlay.stop();
					if (mRecordHelper == null) {
						mRecordHelper = new RecordHelper(getContext());
					}
					recording = true;
					tv_talk.setText(R.string.record_end);
					mRecordHelper.startRecord(handler);
					// 到了最长录音时间自动停止
					limitTimer = new Timer(true);
					limitTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							handler.sendEmptyMessage(Consts.RECORD_STOP_FLAG);
						}
					}, BaseApplication.max_sound_time * 1000);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					stopRecording(event.getAction() == MotionEvent.ACTION_UP && inRangeOfView(tv_talk, event));
					break;
				case MotionEvent.ACTION_MOVE:
					if (recording) {
						tv_talk.setText(inRangeOfView(tv_talk, event) ? R.string.record_end : R.string.record_cancle);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	};

	private boolean inRangeOfView(View v, MotionEvent ev) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		return ev.getRawX() > x && ev.getRawY() > y && ev.getRawX() < v.getWidth() + x
				&& ev.getRawY() < v.getHeight() + y;
	}

	/** 页面关闭时调用：停止录音和计时 */
	public void onDestroy() {
		stopRecording(false);
		handler.removeCallbacksAndMessages(null);
	}

	/** 表情面板 */
	private class FaceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return FaceIcon.icons.length;
		}

		@Override
		public Object getItem(int position) {
			return FaceIcon.codes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv;
			if (convertView == null) {
				int size = (int) (32 * getResources().getDisplayMetrics().density);
				iv = new ImageView(getContext());
				iv.setLayoutParams(new GridView.LayoutParams(size, size));
			} else {
				iv = (ImageView) convertView;
			}
			iv.setImageResource(FaceIcon.icons[position]);
			return iv;
		}
	}
}
