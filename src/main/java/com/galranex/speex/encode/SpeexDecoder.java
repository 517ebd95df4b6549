/*
 * Plays an Ogg Speex file through an AudioTrack on the calling thread. Each 27-byte Ogg page
 * header is read, then its segment table, and the segments are joined into packets. The first
 * packet sets up the decoder and creates the track. The second is skipped. Every later packet is
 * decoded and written to the track, and the whole seconds played so far go to PlayProcess.step.
 * Another thread can call setPaused to stop playback between packets, or interrupt the thread to
 * end it. The finally block releases the stream and the track and then calls PlayProcess.stop.
 */
package com.galranex.speex.encode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 播放 Ogg-Speex 文件：逐页读出 Speex 包，解码成 PCM 写入 AudioTrack。
 * decode() 阻塞到播完，所在线程被中断时停止。
 */
public class SpeexDecoder {
	private static final String TAG = "SpeexDecoder";

	private File srcFile;
	/**
	 * Written by setPaused from another thread and polled by decode between packets and in the
	 * drain loop, so it is volatile.
	 */
	private volatile boolean paused = false;
	// 播放进度（秒）和结束的回调，可为空
	private PlayProcess playProcess;

	/**
	 * step receives the whole seconds of audio written so far, and only when that number changes;
	 * stop is called from decode's finally block.
	 */
	public interface PlayProcess {
		void stop();

		void step(int time);
	}

	public SpeexDecoder(File srcFile) {
		this.srcFile = srcFile;
	}

	public SpeexDecoder(File srcFile, PlayProcess playProcess) {
		this.srcFile = srcFile;
		this.playProcess = playProcess;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void decode() throws Exception {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(srcFile)));
		AudioTrack track = null;
		org.xiph.speex.SpeexDecoder speexDecoder = new org.xiph.speex.SpeexDecoder();
		// 页头27字节 + 最多255个段长度
		byte[] header = new byte[27 + 255];
		// Holds one packet, which may span several 255-byte segments and even several pages.
		byte[] packet = new byte[65536];
		byte[] pcm = null;
		int packetLen = 0;
		int packetNo = 0;
		int nframes = 1;
		int channels = 1;
		int rate = 8000;
		long framesWritten = 0;
		// Starts at -1 so the first write always differs and reports step(0).
		int second = -1;
		try {
			pages: while (!Thread.currentThread().isInterrupted()) {
				try {
					// EOF before a page header is the normal end of the file; EOF inside a page
					// propagates as an error.
					in.readFully(header, 0, 27);
				} catch (EOFException e) {
					break;
				}
				if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
					throw new IOException("不是Ogg文件:" + srcFile);
				}
				// Byte 26 of an Ogg page header is the number of lacing values that follow.
				int segments = header[26] & 0xff;
				in.readFully(header, 27, segments);
				for (int i = 0; i < segments; i++) {
					int len = header[27 + i] & 0xff;
					in.readFully(packet, packetLen, len);
					packetLen += len;
					if (len == 255) {
						// 包在下一段继续
						continue;
					}
					packetNo++;
					if (packetNo == 1) {
						if (!new String(packet, 0, 8, "ISO-8859-1").equals("Speex   ")) {
							throw new IOException("不是Speex文件:" + srcFile);
						}
						// Fields of the Speex header packet, read little-endian at fixed offsets.
						rate = readInt(packet, 36);
						int mode = readInt(packet, 40);
						channels = readInt(packet, 48);
						nframes = Math.max(1, readInt(packet, 64));
						speexDecoder.init(mode, rate, channels, true);
						// Sized as 2 bytes × 640 × channels × nframes; mono with one frame per
						// packet gives 1280 bytes.
						pcm = new byte[2 * 640 * channels * nframes];
						int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
						// The buffer is at least as large as one decoded packet, so a single write
						// of pcm always fits.
						int bufferSize = Math.max(AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT), pcm.length);
						track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
						track.play();
					} else if (packetNo > 2) {
						// 第二个包是注释，其后是声音
						if (paused) {
							// The track is paused while the flag is set, and the flag is checked
							// every 100 ms.
							track.pause();
							while (paused) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									// The interrupt flag is restored so the finally block sees it
									// and discards the buffered audio.
									Thread.currentThread().interrupt();
									break pages;
								}
							}
							track.play();
						}
						if (Thread.currentThread().isInterrupted()) {
							break pages;
						}
						speexDecoder.processData(packet, 0, packetLen);
						// The first call takes the packet bytes; the nframes-1 further calls
						// decode the remaining frames packed in the same packet before
						// getProcessedData collects all of them.
						for (int j = 1; j < nframes; j++) {
							speexDecoder.processData(false);
						}
						int size = speexDecoder.getProcessedData(pcm, 0);
						if (size > 0) {
							track.write(pcm, 0, size);
							// Bytes become frames at 2 bytes per sample per channel: 1280 bytes in
							// stereo is 320 frames.
							framesWritten += size / (2 * channels);
						}
						// With rate 8000, frames 0 to 7999 report 0 and the 8000th frame moves the
						// count to step(1).
						if (playProcess != null && second != (int) (framesWritten / rate)) {
							second = (int) (framesWritten / rate);
							playProcess.step(second);
						}
					}
					// Reset only after a packet is complete, so a packet continued on the next
					// page keeps its bytes.
					packetLen = 0;
				}
			}
			// 等缓冲中的声音播完
			if (track != null) {
				// The wait lasts the unplayed time plus one second of slack: 16000 written, head
				// at 8000, rate 8000 gives 1000 ms + 1000 ms.
				long deadline = System.currentTimeMillis() + (framesWritten - track.getPlaybackHeadPosition()) * 1000 / rate + 1000;
				// Pausing also ends the wait, so a paused track is not waited on.
				while (!paused && track.getPlaybackHeadPosition() < framesWritten && System.currentTimeMillis() < deadline) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		} finally {
			in.close();
			if (track != null) {
				// On interruption the queued audio is paused and flushed instead of being left to
				// play out.
				if (Thread.currentThread().isInterrupted()) {
					Log.i(TAG, "停止播放:" + srcFile);
					track.pause();
					track.flush();
				}
				try {
					// stop throws IllegalStateException on a track that never initialized; it is
					// ignored so release still runs.
					track.stop();
				} catch (IllegalStateException e) {
				}
				track.release();
			}
			if (playProcess != null) {
				playProcess.stop();
			}
		}
	}

	private static int readInt(byte[] b, int off) {
		// Little-endian 32-bit read: bytes 40 1F 00 00 give 0x1F40 = 8000.
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}
}
