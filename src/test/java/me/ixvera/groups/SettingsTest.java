/*
 * Exercises the settings screens in Robolectric. Tapping a notification switch changes a Globals
 * flag and its stored key-value row. The feedback and quit buttons start the expected screens. The
 * feedback screen rejects empty text and records sent text on the server. checkSettings runs one
 * fixed sequence against a screen class and the id of that screen's feedback row. saved reads the
 * stored value for a key, and feedback reads the server's recorded rows by reflection.
 */
package me.ixvera.groups;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.activity.SettingActivity_;
import me.ixvera.chatbase.activity.SuggestionActivity;
import me.ixvera.chatbase.data.DataKeyVal;
import me.ixvera.chatbase.service.IxveraXMPPConnect;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.groups.activity.GroupsSplashActivity_;
import me.ixvera.groups.activity.MeActivity_;
import me.ixvera.groups.activity.MsgNotitySettinActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, notification settings and feedback. */
public class SettingsTest extends AppTestBase {

	@Test
	public void settingsSwitchesFeedbackAndQuit() throws Exception {
		// The voice and shake assertions below start from the flags left here: from that state one
		// voice tap gives 1, and two shake taps give 1 then 0.
		new GroupsSplashActivity_().init(); // what the splash sets up at every start
		checkSettings(MeActivity_.class, R.id.rl_setting);
		// The second pass must log in again because the first pass ends with quit, which clears
		// the user id.
		checkSettings(SettingActivity_.class, R.id.rl_feedback);
	}

	/**
	 * Runs switch taps, the feedback entry, then quit on one screen. feedback is the view id that
	 * opens the suggestion screen, which differs between the two screens checked.
	 */
	private void checkSettings(Class<? extends Activity> screen, int feedback) throws Exception {
		loginApp();
		assertTrue(IxveraXMPPConnect.isAuthenticated());
		Activity a = Robolectric.buildActivity(screen).setup().get();
		// One tap from the starting state turns voice on, checked both in memory and in the stored
		// row.
		a.findViewById(R.id.voice_switch).performClick();
		assertEquals(1, Globals.notifyVoice);
		assertEquals("1", saved("notifyVoice"));
		a.findViewById(R.id.shake_switch).performClick();
		assertEquals(1, Globals.notifyShake);
		assertEquals("1", saved("notifyShake"));
		// A second tap turns shake back off; only the in-memory flag is checked for this step.
		a.findViewById(R.id.shake_switch).performClick();
		assertEquals(0, Globals.notifyShake);

		a.findViewById(feedback).performClick();
		// getNextStartedActivity removes the intent it returns, so the check after quit sees the
		// splash intent rather than this one.
		assertEquals(SuggestionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		passesOtherKeys(a);
		// Quit has to disconnect XMPP, clear the user id in memory and in storage, start the
		// splash with quit=true, and finish this screen.
		a.findViewById(R.id.btn_quit).performClick();
		assertFalse(IxveraXMPPConnect.conn.isConnected());
		assertNull(Globals.userId);
		assertNull(saved("userId"));
		Intent splash = shadowOf(a).getNextStartedActivity();
		assertEquals(GroupsSplashActivity_.class.getName(), splash.getComponent().getClassName());
		assertTrue(splash.getBooleanExtra("quit", false));
		assertTrue(a.isFinishing());
	}

	@Test
	public void notificationSettingsFlipStoredFlags() throws Exception {
		// With notify at 1, one tap on msg_notice must give 0.
		Globals.notify = 1; // message notices off
		Activity a = Robolectric.buildActivity(MsgNotitySettinActivity.class).setup().get();
		// Each switch is tapped once, and the asserts expect each flag to flip: notify from 1 to
		// 0, voice, shake and ProvincialTraffic to 1.
		a.findViewById(R.id.msg_notice).performClick();
		a.findViewById(R.id.voice_switch).performClick();
		a.findViewById(R.id.shake_switch).performClick();
		a.findViewById(R.id.ProvincialTraffic).performClick();
		assertEquals(0, Globals.notify);
		assertEquals(1, Globals.notifyVoice);
		assertEquals(1, Globals.notifyShake);
		assertEquals(1, Globals.ProvincialTraffic);
		assertEquals("1", saved("ProvincialTraffic"));
		// a new screen shows the stored states: voice is off now, a tap turns it on
		Activity b = Robolectric.buildActivity(MsgNotitySettinActivity.class).setup().get();
		// The second screen starts from the stored voice value 1, so its single tap writes 0 to
		// both the flag and the stored row.
		b.findViewById(R.id.voice_switch).performClick();
		assertEquals(0, Globals.notifyVoice);
		assertEquals("0", saved("notifyVoice"));

		// Back must start the settings screen explicitly and finish this one.
		b.findViewById(R.id.button_back).performClick();
		assertEquals(SettingActivity_.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		assertTrue(b.isFinishing());
	}

	@Test
	public void feedbackRefusesEmptyAndStoresText() throws Exception {
		// Login is needed because the stored row carries Globals.userId.
		loginApp();
		final Activity a = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
		// An empty send only shows a toast and sends nothing, so the server list is still empty.
		a.findViewById(R.id.send_btn).performClick();
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
		assertTrue(feedback().isEmpty());

		((EditText) a.findViewById(R.id.et_content)).setText("好用 & 快");
		a.findViewById(R.id.send_btn).performClick();
		// Sending happens off the test thread, so the test waits for the sent notice before
		// reading the server.
		waitFor("sent notice", new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.ll_notify).getVisibility() == View.VISIBLE;
			}
		});
		// Row 0 is this send, since the list was empty before; each row is {userId, msg, time}.
		Object[] row = feedback().get(0);
		assertEquals(Globals.userId, row[0]);
		assertEquals("好用 & 快", row[1]);
	}

	/**
	 * Returns null when no row exists for the key; the quit check relies on this for userId.
	 */
	private static String saved(String key) {
		DataKeyVal kv = DataUtils.query(DataKeyVal.class, "key=?", key);
		return kv == null ? null : kv.val;
	}

	/** The stand-in's stored feedback rows: {userId, msg, time}. */
	@SuppressWarnings("unchecked")
	private List<Object[]> feedback() throws Exception {
		// The list is a private field of the server object, read through reflection on its runtime
		// class.
		Field f = server.getClass().getDeclaredField("feedback");
		f.setAccessible(true);
		// The server object's lock is held while the field is fetched.
		synchronized (server) {
			return (List<Object[]>) f.get(server);
		}
	}
}
