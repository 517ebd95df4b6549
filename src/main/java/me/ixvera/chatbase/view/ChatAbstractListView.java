package me.ixvera.chatbase.view;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.event.AudioEvent;

import org.androidannotations.annotations.UiThread;

/**
 * 聊天消息列表的基类：下拉加载的列表、输入框，以及语音播放时图标的闪动。
 * 子类负责把stop、playStep放到UI线程执行（playStep延时300毫秒），并在具体类上声明@Subscribe。
 */
public abstract class ChatAbstractListView extends RelativeLayout {

	public ListView listView;
	public SwipeRefreshLayout refreshableView;
	public ChatEditor editor;

	/** 正在播放的语音标识，播放停止时为null */
	protected volatile String playingKey;

	public ChatAbstractListView(Context context) {
		super(context);
	}

	public ChatAbstractListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * listView绑定后调用：去掉分隔线，触摸列表时收起键盘和表情。
	 */
	public void initListView() {
		listView.setDivider(null);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN && editor != null) {
					editor.hideInput();
				}
				return false;
			}
		});
	}

	/**
	 * 语音开始播放时让图标闪动，停止时恢复。
	 */
	@Subscribe
	public void registAudioEvent(AudioEvent event) {
		if (event.state == 1) {
			playingKey = ChatRelativeLayout.voiceKey(event.url);
			playStep(event);
		} else {
			playingKey = null;
			stop(event.url);
		}
	}

	@UiThread
	public void stop(String url) {
		View v = listView.findViewWithTag(ChatRelativeLayout.voiceKey(url));
		if (v != null) {
			v.setAlpha(1f);
		}
	}

	/**
	 * 播放中每一步切换一次图标的透明度，再安排下一步。
	 */
	@UiThread(delay = 300)
	public void playStep(AudioEvent event) {
		String key = ChatRelativeLayout.voiceKey(event.url);
		if (!key.equals(playingKey)) {
			return;
		}
		View v = listView.findViewWithTag(key);
		if (v != null) {
			v.setAlpha(v.getAlpha() < 1f ? 1f : 0.4f);
		}
		playStep(event);
	}

	public void onDestroy() {
		playingKey = null;
		Consts.BUS.unregister(this);
	}

	public abstract Uri getDataURI();
}
