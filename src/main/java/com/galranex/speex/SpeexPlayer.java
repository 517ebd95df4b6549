/*
 * Plays a Speex file through a decoder and drives a playback animation through an Android Handler.
 * All state is static, so every instance shares one decoder, one decode thread and one indicator
 * thread. The constructor loads the file and notes whether it differs from the last one. startPlay
 * then either stops a running playback of the same file, or starts decoding on a background thread
 * plus an indicator thread that sends ticks to the handler.
 */
package com.galranex.speex;

import android.os.Handler;

import com.galranex.speex.encode.SpeexDecoder;

import java.io.File;

import me.ixvera.chatbase.BaseApplication;

public class SpeexPlayer {
	protected static final String TAG = "SpeexPlayer";
	private static String fileName;
	public static boolean isPlaying = false;
	private static SpeexDecoder speexdec = null;
	static boolean isChangeFile = true;
	static Thread th;
	static Thread playImg;
	static Handler handler;
	private static int node = 0;

	public static void pausePlay(boolean tag) {
		if (speexdec != null) {
			speexdec.setPaused(tag);
		}
	}

	public static void stopPlay() {
		try {

			if (th != null) {
				try {
					th.interrupt();
					if (playImg != null) {
						playImg.interrupt();
						if (!isChangeFile) {
							isChangeFile = true;
							th = null;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public SpeexPlayer(String fileName) {
		// Compared before the static name is overwritten, so a second startPlay on the same file
		// acts as a stop.
		isChangeFile = !fileName.equals(SpeexPlayer.fileName);
		SpeexPlayer.fileName = fileName;
		try {
			speexdec = new SpeexDecoder(new File(SpeexPlayer.fileName));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public synchronized void startPlay(Handler hd) {
		if (hd != null) {
			handler = hd;
		}
		node = 0;
		RecordPlayThread rpt = new RecordPlayThread();
		if (th != null && isPlaying) {
			try {
				isPlaying = false;
				th.interrupt();
				if (playImg != null) {
					playImg.interrupt();
				}
				// Same file still playing: the interrupts above end it and returning makes this
				// call a toggle-off; a new file falls through and starts fresh.
				if (!isChangeFile) {
					isChangeFile = true;
					th = null;
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (playImg != null) {
			try {
				playImg.interrupt();
			} catch (Exception e) {
			}
		}
		isPlaying = true;
		th = new Thread(rpt);
		th.start();
		try {
			// Blocks the caller for 200 ms before the indicator thread starts.
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
		if (hd != null) {
			// Periodically notifies the handler to animate the playback indicator
			playImg = new Thread() {
				public void run() {
					try {
						while (true) {
							if (this.isInterrupted()) {
								return;
							}
							if (handler != null) {
								// Sends 0, 1, 2 in turn, one message every 200 ms; node counts the
								// ticks.
								handler.sendEmptyMessage(node++ % 3);
							}
							sleep(200);
							// At 200 ms per tick, five ticks pass per second, so a max_sound_time
							// of 60 ends the loop after 300 ticks.
							if (node >= BaseApplication.max_sound_time * 5)
								return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (handler != null) {
							handler.sendEmptyMessage(2);
						}
					}
				}
			};
			playImg.start();
		}
	}

	class RecordPlayThread extends Thread {
		@Override
		public void run() {
			try {
				if (speexdec != null) {
					node = 0;
					isPlaying = true;
					speexdec.decode();
					// decode returns once the file has been played, so the indicator is
					// interrupted here and its finally block sends message 2.
					if (playImg != null) {
						playImg.interrupt();
					}
					isPlaying = false;
				}
			} catch (Exception t) {
				t.printStackTrace();
				isPlaying = false;
			}
		}
	}

}
