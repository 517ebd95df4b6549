package me.ixvera.chatbase.utils;

import android.os.Handler;
import android.util.Log;

import com.galranex.speex.SpeexPlayer;
import com.galranex.speex.encode.SpeexDecoder;

import java.io.File;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.event.AudioEvent;

/**
 * 播放语音（本地路径或网址，可带 "?time=秒数"）
 */
public class SpeexPlay {
	private static final String TAG = "SpeexPlay";

	// 1 正在播放
	public static int play_state = 0;

	// 正在播放的线程
	private static Thread playThread;

	/** 停止正在播放的语音 */
	public static void stop() {
		synchronized (SpeexPlay.class) {
			if (playThread != null) {
				playThread.interrupt();
				play_state = 0;
			}
		}
	}

	/**
	 * 播放语音，阻塞到播放结束或被stop()
	 */
	public static void decode(String url) {
		decode(url, null);
	}

	/**
	 * 同上，播放进度和结束报给 playProcess
	 */
	public static void decode(String url, SpeexDecoder.PlayProcess playProcess) {
		synchronized (SpeexPlay.class) {
			if (playThread != null) {
				playThread.interrupt();
			}
			playThread = Thread.currentThread();
			play_state = 1;
		}
		String path = url.replaceAll("\\?time=.*$", "");
		try {
			File file = HttpUtil.urlToFile(path, true);
			Consts.BUS.post(new AudioEvent(url, 1));
			new SpeexDecoder(file, playProcess).decode();
		} catch (Exception e) {
			Log.e(TAG, "播放语音出错:" + url + ";" + e.toString());
		} finally {
			synchronized (SpeexPlay.class) {
				if (playThread == Thread.currentThread()) {
					playThread = null;
					play_state = 0;
				}
				// 清掉停止标记，线程还要做别的事
				Thread.interrupted();
			}
			Consts.BUS.post(new AudioEvent(url, 2));
		}
	}

	public static class SoundUtil {
		/** 在SpeexPlayer的线程中播放，不阻塞 */
		public static void play(String path, Handler handler) {
			new SpeexPlayer(path).startPlay(handler);
		}
	}
}
