/*
 * Tests the voice dialog and the record-and-decode path under it. Before each test the minimum
 * recording length drops to 1 and a listener counts the PCM samples the app writes to AudioTracks;
 * both are undone afterwards. The first test drives the dialog's talk button through a dropped
 * press and a kept one, plays the clip, confirms, and hands the result to CreateRoomActivity,
 * whose upload must match the file byte for byte. The second feeds a tone to the microphone,
 * records with RecordHelper, and decodes the clip from the cache file, from a room row and from an
 * uploaded copy.
 */
package me.ixvera.groups;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.event.AudioEvent;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.SpeexPlay;
import me.ixvera.chatbase.view.RecordHelper;
import me.ixvera.groups.activity.CreateRoomActivity;
import me.ixvera.groups.activity.CreateRoomActivity_;
import me.ixvera.groups.activity.DialogActivity;
import me.ixvera.groups.view.PlayVoiceView;
import me.ixvera.groups.view.PlayVoiceView_;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The voice dialog; and the record / Ogg-Speex decode round trip it rests on. */
public class VoiceTest extends AppTestBase {
	/**
	 * Holds the app's own minimum so restoreRecordings can put it back.
	 */
	private int minSoundTime;
	/** PCM samples the app wrote to AudioTracks, and the largest of them. */
	private volatile int played, loudest;
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
			for (int i = 0; i + 1 < pcm.length; i += 2) {
				// Each pair of bytes is one little-endian 16-bit sample: the low byte is masked,
				// and the high byte keeps its sign. For example, bytes 0x00 and 0x80 give (short)
				// 0x8000, which is -32768, so the peak becomes 32768.
				loudest = Math.max(loudest, Math.abs((short) ((pcm[i] & 0xff) | pcm[i + 1] << 8)));
			}
			// Integer division drops an odd trailing byte, as the loop above does; 8000 bytes
			// count as 4000 samples.
			played += pcm.length / 2;
		}
	};

	@Before
	public void shortRecordings() {
		minSoundTime = BaseApplication.min_sound_time;
		// Lowered so the short holds in these tests are long enough for a recording to be kept.
		BaseApplication.min_sound_time = 1;
		// The listener list is static, so it must be removed after the test or it would go on
		// counting in later tests.
		ShadowAudioTrack.addAudioDataListener(speaker);
	}

	@After
	public void restoreRecordings() {
		BaseApplication.min_sound_time = minSoundTime;
		ShadowAudioTrack.removeAudioDataListener(speaker);
		// Without this the tone source set by the second test would reach later recordings.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void dialogRecordsPlaysAndConfirmsIntoCreateRoom() throws Exception {
		loginApp();
		DialogActivity d = Robolectric.buildActivity(DialogActivity.class,
				new Intent(app, DialogActivity.class)).setup().get();
		TextView talk = (TextView) d.findViewById(R.id.img_talk_btn);
		View play = d.findViewById(R.id.btn_play);

		// held long enough but released beside the button: dropped; the press leaves no timer
		final int timers = timerThreads();
		CreateRoomTest.touch(talk, MotionEvent.ACTION_DOWN, true);
		CreateRoomTest.hold(this);
		// The move and release with false land beside the button, so the recording is dropped: no
		// cache file and no play button.
		CreateRoomTest.touch(talk, MotionEvent.ACTION_MOVE, false);
		CreateRoomTest.touch(talk, MotionEvent.ACTION_UP, false);
		idle();
		waitFor("no timer left", new Callable<Boolean>() {
			public Boolean call() {
				return timerThreads() <= timers;
			}
		});
		assertEquals(app.getString(R.string.record_cancle), talk.getText().toString());
		assertEquals(View.GONE, play.getVisibility());
		assertFalse(BaseApplication.getCacheFile("output1.spx").exists());
		d.findViewById(R.id.tv_confirm_btn).performClick();
		// With nothing recorded, confirming leaves the dialog open.
		assertFalse(d.isFinishing());

		CreateRoomTest.touch(talk, MotionEvent.ACTION_DOWN, true);
		CreateRoomTest.hold(this);
		CreateRoomTest.touch(talk, MotionEvent.ACTION_UP, true);
		idle();
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(app.getString(R.string.record_press), talk.getText().toString());
		play.performClick();
		waitFor("playback", new Callable<Boolean>() {
			public Boolean call() {
				// More than 8000 samples means over a second of sound at 8 samples a millisecond.
				return played > 8000;
			}
		});

		d.findViewById(R.id.tv_confirm_btn).performClick();
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		Intent result = shadowOf(d).getResultIntent();
		File voice = new File(result.getStringExtra("audioPath"));
		assertTrue(voice.length() > 0);
		assertEquals(d.mRecordHelper.voiceTimeLen, result.getIntExtra("audioLength", 0));
		assertTrue(d.mRecordHelper.voiceTimeLen > 0);

		final CreateRoomActivity_ c = Robolectric.buildActivity(CreateRoomActivity_.class).setup().get();
		// The dialog's result is delivered as if it came back for the audio request of the
		// create-room screen.
		shadowOf(c).callOnActivityResult(Consts.CREATE_ROOM_AUDIO_PATH, Activity.RESULT_OK, result);
		assertEquals(View.VISIBLE, c.findViewById(R.id.btn_play).getVisibility());
		assertEquals("the length the room is created with", d.mRecordHelper.voiceTimeLen, c.mRecordHelper.voiceTimeLen);
		waitFor("voice upload", CreateRoomTest.fieldSet(c, "voiceUrl"));
		Field url = CreateRoomActivity.class.getDeclaredField("voiceUrl");
		url.setAccessible(true);
		// The upload sets voiceUrl; fetching that URL must return exactly the recorded file.
		assertArrayEquals(Files.readAllBytes(voice.toPath()), CreateRoomTest.get((String) url.get(c)));
	}

	@Test
	public void keptRecordingIsOggSpeexThatPlaysLocallyAndRemotely() throws Exception {
		loginApp();
		// a 500 Hz tone at the microphone instead of silence
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int t;

			public int readInShortArray(short[] a, int off, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					// t keeps rising across reads, so the wave runs on without a break: at 8000
					// samples a second a 500 Hz period is 16 samples.
					a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 500 * t++ / 8000));
				}
				return size;
			}
		});
		final List<Integer> msgs = new ArrayList<Integer>();
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				msgs.add(m.what);
			}
		};
		RecordHelper rec = new RecordHelper(app);
		File out = BaseApplication.getCacheFile("output1.spx");

		rec.startRecord(h);
		rec.stopRecord(true, h);
		idleFor(1000);
		// Stopping right after starting yields these two messages and writes no file.
		assertEquals(Arrays.asList(14, 12), msgs);
		assertFalse(out.exists());

		msgs.clear();
		long held = System.currentTimeMillis();
		rec.startRecord(h);
		CreateRoomTest.hold(this);
		rec.stopRecord(true, h);
		held = System.currentTimeMillis() - held;
		idle();
		assertEquals(Arrays.asList(11, 12), msgs);
		// The held time is rounded to whole seconds: held 1600 ms gives (1600 + 500) / 1000 = 2 as
		// the upper bound.
		assertTrue(rec.voiceTimeLen >= 1 && rec.voiceTimeLen <= (held + 500) / 1000);

		final List<String> events = new ArrayList<String>();
		Object listener = new Object() {
			@Subscribe
			public void onAudio(AudioEvent e) {
				events.add(e.state + " " + e.url + " " + SpeexPlay.play_state);
			}
		};
		Consts.BUS.register(listener);
		// The "?time=" suffix carries the clip length, and the events report this whole string as
		// their url.
		String local = out.getAbsolutePath() + "?time=" + rec.voiceTimeLen;
		SpeexPlay.decode(local);
		// Decoding reports state 1 while play_state is 1, then state 2 once play_state is back to
		// 0.
		assertEquals(Arrays.asList("1 " + local + " 1", "2 " + local + " 0"), events);
		// the tone comes back out, as long as it was held (8 samples a ms)
		assertTrue("samples " + played, played > 7000 && played <= held * 8);
		// The tone's amplitude is 8000, so a peak above 2000 shows the sound survived encoding and
		// is not silence.
		assertTrue("peak " + loudest, loudest > 2000);

		// a room's clip played from its row: the bar follows the decoder and goes at the end
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(host);
		host.setContentView(frame);
		PlayVoiceView row = PlayVoiceView_.build(host);
		frame.addView(row);
		MucRoom room = new MucRoom();
		room.endAudio = local;
		row.buildView(room);
		events.clear();
		row.findViewById(R.id.btn_voice_play).performClick();
		waitFor("clip played", new Callable<Boolean>() {
			public Boolean call() {
				return events.size() == 2;
			}
		});
		idle();
		ProgressBar bar = (ProgressBar) row.findViewById(R.id.pgb_play);
		// The bar's maximum comes from the time suffix of the room's clip.
		assertEquals(rec.voiceTimeLen, bar.getMax());
		assertEquals(View.GONE, bar.getVisibility());
		// taken off the screen, the row no longer follows playback
		frame.removeView(row);
		// Once removed from the window, the row must ignore a start event and keep its play icon.
		Consts.BUS.post(new AudioEvent(local, 1));
		idle();
		ImageView icon = (ImageView) row.findViewById(R.id.btn_voice_play);
		assertEquals(R.drawable.play2, shadowOf(icon.getDrawable()).getCreatedFromResId());

		String remote = HttpUtil.upload(out, null, 0, 0);
		events.clear();
		SpeexPlay.decode(remote + "?time=1");
		assertEquals(Arrays.asList("1 " + remote + "?time=1 1", "2 " + remote + "?time=1 0"), events);
		File cached = ImageLoader.getInstance().getDiscCache().get(remote);
		// The remote decode goes through ImageLoader's disc cache, which must hold the uploaded
		// bytes unchanged.
		assertArrayEquals(Files.readAllBytes(out.toPath()), Files.readAllBytes(cached.toPath()));
		Consts.BUS.unregister(listener);
	}
}
