/*
 * Base row view for chat messages. Subclasses call loadChatImg, rendVioce and setMsgState while
 * binding a message. Image and voice messages keep one or two newline-separated lines in msg. The
 * static helpers pick the first line when it names an existing local file, and otherwise fall back
 * to the last line as the remote address. Voice icons are tagged with voiceKey of their source so
 * that list code can find the icon for a given clip, and playback goes through the static
 * SpeexPlay state.
 */
package me.ixvera.chatbase.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.data.BaseChat;
import me.ixvera.chatbase.utils.SpeexPlay;

import org.androidannotations.api.BackgroundExecutor;

/**
 * 聊天消息行的基类：图片、语音和发送状态的显示。
 * 图片、语音消息的msg为"本地路径\nURL"、只有本地路径（还在上传）或只有URL（别人发的）；语音的URL后带"?time=秒数"。
 */
public class ChatRelativeLayout extends RelativeLayout {

	private static final String TAG = "ChatRelativeLayout";

	/** 本聊天里显示过的图片，由适配器传入 */
	public ArrayList<String> mSelectPhotos;

	public ChatRelativeLayout(Context context) {
		super(context);
	}

	public ChatRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 把图片消息显示到viewId的ImageView里，本地文件优先，否则用URL。
	 */
	public void loadChatImg(BaseChat chat, int viewId) {
		ImageView iv = (ImageView) findViewById(viewId);
		String uri = imageUri(chat.msg);
		iv.setAdjustViewBounds(true);
		iv.setMaxWidth(BaseApplication.thumbnailMaxVal);
		iv.setMaxHeight(BaseApplication.thumbnailMaxVal);
		ImageLoader.getInstance().displayImage(uri, iv);
		// Each address is kept once, in display order. Nothing is added when the adapter has not
		// supplied a list.
		if (mSelectPhotos != null && !mSelectPhotos.contains(uri)) {
			mSelectPhotos.add(uri);
		}
	}

	/**
	 * 语音消息：点击播放，正在播放时点击停止。图标的tag是语音的标识，列表据此显示播放状态。
	 */
	public void rendVioce(BaseChat chat, ImageView iv) {
		final String src = voiceSource(chat.msg);
		iv.setTag(voiceKey(src));
		iv.setAlpha(1f);
		iv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A play_state of 1 makes the click stop playback rather than start another clip.
				if (SpeexPlay.play_state == 1) {
					SpeexPlay.stop();
					return;
				}
				// Decoding runs off the UI thread. Failures are only logged, so a missing or bad
				// file leaves the icon unchanged.
				BackgroundExecutor.execute(new Runnable() {

					@Override
					public void run() {
						try {
							SpeexPlay.decode(src);
						} catch (Exception e) {
							Log.e(TAG, "播放语音失败:" + src);
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * 自己发的消息：发送中显示进度，发送失败显示失败图标，发送成功都不显示。
	 */
	public void setMsgState(BaseChat chat, ProgressBar progressBar, ImageView sendError) {
		// Only a message still in the sending state shows anything. If its pid is in
		// ChatEditor.failedPids, the error icon replaces the spinner.
		if (chat.sendok == Enums.MsgState.sending.val) {
			if (ChatEditor.failedPids.contains(chat.pid)) {
				progressBar.setVisibility(View.GONE);
				sendError.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
				sendError.setVisibility(View.GONE);
			}
		} else {
			progressBar.setVisibility(View.GONE);
			sendError.setVisibility(View.GONE);
		}
	}

	/** 去掉"?time=..." */
	static String stripTime(String s) {
		// Cuts at the first "?time=", so "a.spx?time=7" gives "a.spx". Strings without it are
		// returned unchanged.
		int i = s.indexOf("?time=");
		return i >= 0 ? s.substring(0, i) : s;
	}

	/** 语音的标识：播放地址去掉时长 */
	public static String voiceKey(String src) {
		// A null source gives an empty key. Surrounding whitespace is trimmed before the suffix is
		// cut.
		return src == null ? "" : stripTime(src.trim());
	}

	/** 语音的播放地址：本地文件存在就用本地文件，否则用URL */
	public static String voiceSource(String msg) {
		String[] lines = msg.split("\n");
		String local = stripTime(lines[0].trim());
		if (!local.startsWith("http") && new File(local).exists()) {
			return local;
		}
		return lines[lines.length - 1].trim();
	}

	/** 图片的显示地址：本地文件存在就用本地文件，否则用URL */
	static String imageUri(String msg) {
		String[] lines = msg.split("\n");
		String local = lines[0].trim();
		if (!local.startsWith("http") && new File(local).exists()) {
			return "file://" + local;
		}
		String last = lines[lines.length - 1].trim();
		if (last.startsWith("http")) {
			return last;
		}
		return "file://" + local;
	}
}
