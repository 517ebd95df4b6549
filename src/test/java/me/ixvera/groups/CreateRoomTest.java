package me.ixvera.groups;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.ST;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.groups.activity.CreateRoomActivity;
import me.ixvera.groups.activity.CreateRoomActivity_;
import me.ixvera.groups.activity.PrefectureActivity_;
import me.ixvera.groups.activity.TabHostMainActivity_;
import me.ixvera.groups.activity.TabsMainActivity_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create a room (text, picture, voice; first page or secret area; text limits; once an hour). */
public class CreateRoomTest extends AppTestBase {
	/**
	 * The value from before the test, put back in restoreRecordings.
	 */
	private int minSoundTime;

	@Before
	public void shortRecordings() {
		minSoundTime = BaseApplication.min_sound_time;
		// A one-second minimum keeps each held recording short; hold waits this long plus a
		// margin.
		BaseApplication.min_sound_time = 1;
	}

	@After
	public void restoreRecordings() {
		BaseApplication.min_sound_time = minSoundTime;
	}

	@Test
	public void createFromTabsWithTextPictureAndVoiceOnFirstPage() throws Exception {
		loginApp();
		TabsMainActivity_ tabs = Robolectric.buildActivity(TabsMainActivity_.class).setup().get();
		tabs.findViewById(R.id.create_room_btn).performClick();
		// The create button only starts an activity; the test builds that activity itself from the
		// same intent, so its extras carry over.
		Intent open = shadowOf(tabs).getNextStartedActivity();
		assertEquals(CreateRoomActivity_.class.getName(), open.getComponent().getClassName());
		final CreateRoomActivity_ a = Robolectric.buildActivity(CreateRoomActivity_.class, open).setup().get();

		// picture from the gallery: the picker writes the file named in its "output" extra
		a.findViewById(R.id.img_creatroom_bg).performClick();
		// Item 1 of the picture dialog is the gallery; item 0, used in the other test, is the
		// camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// The activity names the file the picker should write; the test writes the asset there
		// itself and then reports success.
		File picture = new File(((Uri) pick.intent.getParcelableExtra("output")).getPath());
		byte[] jpg = copyAsset("pics/1.jpg", picture);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());

		// voice: hold the talk button, release on it
		View mic = a.findViewById(R.id.btn_voices);
		touch(mic, MotionEvent.ACTION_DOWN, true);
		hold(this);
		touch(mic, MotionEvent.ACTION_UP, true);
		// voiceUrl becomes non-null only once the clip is uploaded, so waitFor keeps running
		// services until then.
		waitFor("voice upload", fieldSet(a, "voiceUrl"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_play).getVisibility());
		int secs = a.mRecordHelper.voiceTimeLen;
		// The length label is the recorded seconds with an s, e.g. 2 gives "2s".
		assertEquals(secs + "s", ((TextView) a.findViewById(R.id.tv_voice_time)).getText().toString());

		((EditText) a.findViewById(R.id.et_mood)).setText("今晚一起看星星");
		a.findViewById(R.id.btn_create).performClick();
		// Choosing first page in the dialog starts the create; the activity finishes once the
		// server has answered.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_first_page).performClick();
		waitFor("room created", finishing(a));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(TabHostMainActivity_.class.getName(), next.getComponent().getClassName());
		assertEquals("chat_me", next.getStringExtra("currTab"));

		JSONArray rooms = new JSONArray(post("notlogin/rooms.json", "roomId=0"));
		assertEquals(1, rooms.length());
		JSONObject room = rooms.getJSONObject(0);
		assertEquals("今晚一起看星星", room.getString("description"));
		// Category 1 marks a first-page room; the secret-area room in the next test gets -3.
		assertEquals(1, room.getInt("category"));
		assertTrue(room.getString("lastImg").startsWith(api("/mask/files/")));
		// The picture arrived whole: the served file is as long as the asset.
		assertEquals(jpg.length, get(room.getString("lastImg")).length);
		String audio = room.getString("endAudio");
		// The audio URL names an uploaded .spx file whose time parameter equals the shown length,
		// e.g. time=2 for a 2-second clip.
		assertTrue(audio, audio.matches(api("/mask/files/") + "\\d+_\\w+\\.spx\\?time=" + secs));
		// the creator's own copy of the room plays the local recording
		MucRoom mine = MucRoom.findByRoomId(room.getString("roomId"));
		// Stripping the time parameter from the creator's local path leaves a file with content.
		assertTrue(mine.endAudio, new File(mine.endAudio.replace("?time=" + secs, "")).length() > 0);

		// within the hour the tabs refuse to open the create screen again
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		tabs.findViewById(R.id.create_room_btn).performClick();
		assertNull(shadowOf(tabs).getNextStartedActivity());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("你已经创建过一次了"));
	}

	@Test
	public void secretRoomInAreaAfterTextLimitsThenServerRefusesSecondRoom() throws Exception {
		loginApp();
		Intent open = new Intent(app, CreateRoomActivity_.class).putExtra("PrefectureNum", "3")
				.putExtra("PrefectureName", "同城");
		final CreateRoomActivity_ a = Robolectric.buildActivity(CreateRoomActivity_.class, open).setup().get();
		EditText mood = (EditText) a.findViewById(R.id.et_mood);
		// 140 copies of one character, built by replacing the NULs of a new char array.
		String text140 = new String(new char[140]).replace('\0', '字');

		// Only spaces count as empty and get a toast instead of the dialog.
		mood.setText("   ");
		a.findViewById(R.id.btn_create).performClick();
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
		// 141 characters are refused, and neither refusal opens the dialog.
		mood.setText(text140 + "字");
		a.findViewById(R.id.btn_create).performClick();
		assertEquals("最好不要超过140个字哦", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		// a clip is uploaded, then a new one fails to upload: the room gets no clip
		View mic = a.findViewById(R.id.btn_voices);
		touch(mic, MotionEvent.ACTION_DOWN, true);
		hold(this);
		touch(mic, MotionEvent.ACTION_UP, true);
		waitFor("voice upload", fieldSet(a, "voiceUrl"));
		String reachable = HttpUtil.ip_api;
		// Binding a free port and closing it gives an address where connections are refused, so
		// the second upload fails; the finally block restores the working address for the rest of
		// the test.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		HttpUtil.ip_api = "127.0.0.1:" + closed.getLocalPort();
		try {
			touch(mic, MotionEvent.ACTION_DOWN, true);
			hold(this);
			touch(mic, MotionEvent.ACTION_UP, true);
			waitFor("upload refused", new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.showedToast("OMG,遇到点问题，再录一次吧");
				}
			});
		} finally {
			HttpUtil.ip_api = reachable;
		}

		// a camera photo goes to the crop; the next create screen does not pick it up again
		camera();
		// camera() set up the mounted storage and media provider that this route needs.
		a.findViewById(R.id.img_creatroom_bg).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
		copyAsset("pics/1.jpg", new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
		// After the shot, the activity asks for a crop of it.
		assertEquals("com.android.camera.action.CROP", shadowOf(a).getNextStartedActivityForResult().intent.getAction());

		// 140 characters padded with spaces are accepted and stored trimmed, so trimming comes
		// before the 140 limit.
		mood.setText("  " + text140 + "  ");
		a.findViewById(R.id.btn_create).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_secret_area).performClick();
		waitFor("room created", finishing(a));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PrefectureActivity_.class.getName(), next.getComponent().getClassName());
		assertEquals("3", next.getStringExtra("PrefectureNum"));
		JSONObject room = new JSONArray(post("notlogin/rooms.json", "roomId=0")).getJSONObject(0);
		assertEquals(text140, room.getString("description"));
		// The secret area opened with PrefectureNum 3 is stored as category -3.
		assertEquals(-3, room.getInt("category"));
		// lastImg holds only the file name here, not a served URL as in the first test.
		assertEquals("1.jpg", room.getString("lastImg"));
		// The failed second upload leaves the room with no audio, although an earlier clip had
		// been uploaded.
		assertEquals("", room.getString("endAudio"));

		// opened directly, the screen lets the server refuse a second room within the hour
		final CreateRoomActivity_ b = Robolectric.buildActivity(CreateRoomActivity_.class, open).setup().get();
		// A new screen starts with no picture path, so the camera photo is not reused.
		assertFalse(fieldSet(b, "imgPath").call());
		((EditText) b.findViewById(R.id.et_mood)).setText("再来一个");
		b.findViewById(R.id.btn_create).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_first_page).performClick();
		waitFor("refusal", new Callable<Boolean>() {
			public Boolean call() {
				String t = ShadowToast.getTextOfLatestToast();
				return t != null && t.startsWith("创建房间失败.");
			}
		});
		// After the refusal the progress bar is hidden, the screen stays open and the server still
		// lists one room.
		assertEquals(View.GONE, b.findViewById(R.id.progress_bar).getVisibility());
		assertFalse(b.isFinishing());
		assertEquals(1, new JSONArray(post("notlogin/rooms.json", "roomId=0")).length());
		// the refusal's code names its state, as every code names its own
		JSONObject refusal = new JSONObject(post("ofmucroom/create.json", "token=" + Globals.token + "&name=x&time=60&category=1"));
		assertSame(ST.creatRoomTooMore, ST.getST(refusal.getInt("state")));
		// Every ST maps back to itself through its own state code.
		for (ST s : ST.values()) {
			assertSame(s, ST.getST(s.state));
		}
	}

	/** A touch at the middle of the view (inside) or beside it (outside), in screen coordinates. */
	static void touch(View v, int action, boolean inside) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		// An inside touch hits the view's centre; an outside one lands 40 pixels past its right
		// edge at the same height.
		float x = loc[0] + (inside ? v.getWidth() / 2f : v.getWidth() + 40f);
		float y = loc[1] + v.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state; the event is recycled after
		// dispatch.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Keeps a recording going a little longer than the shortest kept one (recording runs in real time). */
	static void hold(AppTestBase test) throws Exception {
		// With min_sound_time at 1 this waits 1150 ms, while waitFor keeps the main looper and
		// started services running.
		final long until = System.currentTimeMillis() + BaseApplication.min_sound_time * 1000L + 150;
		test.waitFor("recording held", new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() >= until;
			}
		});
	}

	static Callable<Boolean> fieldSet(final CreateRoomActivity a, final String name) throws Exception {
		// The field is looked up on CreateRoomActivity, the class that declares it; the condition
		// turns true once the field is non-null.
		final Field f = CreateRoomActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return f.get(a) != null;
			}
		};
	}

	private static Callable<Boolean> finishing(final Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	private byte[] copyAsset(String asset, File to) throws Exception {
		InputStream in = app.getAssets().open(asset);
		// available() is taken as the whole asset's size, and the single read must fill the array.
		byte[] b = new byte[in.available()];
		assertEquals(b.length, in.read(b));
		in.close();
		// Parent folders are created, since the activity only names the output file.
		to.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(to);
		out.write(b);
		out.close();
		return b;
	}

	static byte[] get(String url) throws Exception {
		InputStream in = new java.net.URL(url).openStream();
		java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Reads until the stream reports no more bytes and returns everything read.
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toByteArray();
	}
}
