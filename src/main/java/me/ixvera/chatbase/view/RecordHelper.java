/*
 * Records microphone audio on its own thread into a cache file and tells a Handler how the take
 * ended. startRecord sets the volatile recording flag and starts the thread. stopRecord clears the
 * flag and waits for the thread to finish writing and closing the file. It then either keeps the
 * take and reports its length, or deletes the file. Calls must alternate: a second start while
 * recording, or a stop while idle, does nothing.
 */
package me.ixvera.chatbase.view;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;

import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

/**
 * 录音：8kHz 单声道 PCM，Speex 编码后写入 Ogg 文件 output1.spx。
 * 结束时通知 handler：11 录音已保存，12 恢复按钮文字，14 录音作废。
 */
public class RecordHelper {
	private static final String TAG = "RecordHelper";
	private static final int SAMPLE_RATE = 8000;
	// 窄带模式，每帧160个采样
	private static final int FRAME_SIZE = 160;

	private Context context;
	// 录音时长（秒）
	public int voiceTimeLen;

	private volatile boolean recording;
	private Thread recordThread;
	private long startTime;

	public RecordHelper(Context context) {
		this.context = context;
	}

	private File getOutputFile() {
		return BaseApplication.getCacheFile("output1.spx");
	}

	public void startRecord(Handler handler) {
		if (recording) {
			return;
		}
		final File file = getOutputFile();
		recording = true;
		// startTime is shared with the recording thread, which paces its reads against it.
		startTime = System.currentTimeMillis();
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				record(file);
			}
		}, TAG);
		recordThread.start();
	}

	/**
	 * @param keep true 保存录音（不足最短时长时作废），false 取消
	 */
	public void stopRecord(boolean keep, Handler handler) {
		if (!recording) {
			return;
		}
		recording = false;
		// Length is taken before join, so the wait for the writer to close does not count toward
		// it.
		long len = System.currentTimeMillis() - startTime;
		try {
			// Joining guarantees the Ogg file is closed before the handler hears about it or the
			// file is deleted.
			recordThread.join();
		} catch (InterruptedException e) {
			Log.e(TAG, "等待录音结束被中断");
		}
		// With min_sound_time 1, a len of 1499 ms keeps the take with voiceTimeLen (1499+500)/1000
		// = 1, and a len of 2500 gives 3.
		if (keep && len >= BaseApplication.min_sound_time * 1000L) {
			voiceTimeLen = (int) ((len + 500) / 1000);
			Log.i(TAG, "录音完成:" + voiceTimeLen + "s");
			handler.sendEmptyMessage(Consts.RECORD_SUCCESS);
			handler.sendEmptyMessage(Consts.PUSH_DOWN_RECORD);
		} else {
			// A take that is too short or cancelled has its file removed. The toast appears only
			// for a short take, not a cancel, and here the button-text message is delayed by one
			// second.
			getOutputFile().delete();
			if (keep) {
				Toast.makeText(context, "录音时间太短", Toast.LENGTH_SHORT).show();
			}
			handler.sendEmptyMessage(Consts.RECORD_CANCEL);
			handler.sendEmptyMessageDelayed(Consts.PUSH_DOWN_RECORD, 1000);
		}
	}

	private void record(File file) {
		AudioRecord recorder = null;
		OggSpeexWriter writer = null;
		try {
			// At least ten frames of 16-bit samples (3200 bytes), even if the platform minimum is
			// smaller.
			int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME_SIZE * 2 * 10);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

			SpeexEncoder encoder = new SpeexEncoder();
			encoder.init(0, 8, SAMPLE_RATE, 1);
			writer = new OggSpeexWriter(0, SAMPLE_RATE, 1, 1, false);
			writer.open(file);
			writer.writeHeader("Encoded with: " + SpeexEncoder.VERSION);

			short[] frame = new short[FRAME_SIZE];
			byte[] packet = new byte[1024];
			int filled = 0;
			long samples = 0;
			recorder.startRecording();
			while (recording) {
				// read may return fewer samples than asked for, so frame is filled across several
				// reads and encoded only once all 160 are in.
				int n = recorder.read(frame, filled, FRAME_SIZE - filled);
				if (n < 0) {
					Log.e(TAG, "读取录音出错:" + n);
					break;
				}
				filled += n;
				samples += n;
				if (filled == FRAME_SIZE) {
					encoder.processData(frame, 0, FRAME_SIZE);
					int len = encoder.getProcessedData(packet, 0);
					writer.writePacket(packet, 0, len);
					filled = 0;
				}
				// read() 在真机上等到有声音数据才返回；立即返回的音源在这里按实际时间走
				long ahead = samples * 1000 / SAMPLE_RATE - (System.currentTimeMillis() - startTime);
				if (ahead > 0) {
					Thread.sleep(ahead);
				} else if (n == 0) {
					Thread.sleep(10);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "录音出错:" + e.toString());
		} finally {
			if (recorder != null) {
				// stop can throw if recording never started. The exception is ignored so that
				// release and closing the writer still run.
				try {
					recorder.stop();
				} catch (Exception e) {
				}
				recorder.release();
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					Log.e(TAG, "关闭录音文件出错:" + e.toString());
				}
			}
		}
	}
}
