package me.ixvera.groups;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.activity.SplashActivity;
import me.ixvera.chatbase.service.IxveraXMPPConnect;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.service.XMPPData;
import me.ixvera.chatbase.utils.HttpUtil;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server stand-in on free loopback ports, with the app's static state
 * set up again for the test's own Application (Robolectric keeps statics between tests of a class).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StandInServer server;
	protected Application app;

	@Before
	public void setUpApp() throws Exception {
		server = new StandInServer();
		server.start(0, 0);
		app = RuntimeEnvironment.getApplication();
		// what the Application started from the previous test's saved user
		while (shadowOf(app).getNextStartedService() != null) {
		}
		if (BaseApplication.context != app) {
			BaseApplication.context = null;
			BaseApplication.dataHelper = null;
			ImageLoader.getInstance().destroy();
			BaseApplication.initApplication(app);
		}
		IxveraXMPPConnect.conn = null;
		MucChatService.joinsRooms.clear();
		XMPPData.peddingMaps.clear();
		setStatic(MucChatService.class, "watching", false);
		setStatic(MucChatService.class, "lastMucId", 0L);
		Globals.ResetGlobas();
		Globals.maxRoomId = 0;
		HttpUtil.ip_api = "127.0.0.1:" + server.httpPort();
		IxveraSettings.IP_OPENFIRE = "127.0.0.1";
		IxveraSettings.OPENFIRE_PORT = server.xmppPort();
		setStatic(SplashActivity.class, "URL", api("/user/get_simple_userinfo"));
		com.sina.weibo.sdk.openapi.UsersAPI.API_SERVER = api("/2");
	}

	@After
	public void tearDownApp() {
		// stopping the stand-in first closes the sockets: Smack 3.2.1's disconnect can otherwise
		// wait for ever on a packet writer that missed its wake-up
		server.stop();
		if (IxveraXMPPConnect.conn != null) {
			IxveraXMPPConnect.conn.disconnect();
		}
	}

	protected String api(String path) {
		return "http://127.0.0.1:" + server.httpPort() + path;
	}

	/** Logs this app in by device id, as the app does on its first start. */
	protected void loginApp() throws Exception {
		me.ixvera.chatbase.ApiImpl.loginByDeviceId();
	}

	/** A second user of the stand-in: logged in over HTTP by its own device id. */
	protected static class Peer {
		public String id, token, password;
		public XMPPConnection conn;
	}

	protected Peer peer(String deviceId) throws Exception {
		JSONObject json = new JSONObject(post("notlogin/groupsLoginByDeviceId.json",
				"roomId=0&sex=1&deviceId=" + deviceId + "&channel=t&appVersion=1&appId=5"));
		Peer p = new Peer();
		p.password = json.getString("password");
		p.id = json.getJSONObject("result").getString("id");
		p.token = json.getJSONObject("result").getString("token");
		return p;
	}

	/** Logs the peer in over XMPP with a plain Smack client. */
	protected XMPPConnection xmpp(Peer p) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.xmppPort(),
				IxveraSettings.OPENFIRE_DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		p.conn = new XMPPConnection(config);
		p.conn.connect();
		p.conn.login(p.id, p.password);
		return p.conn;
	}

	/** A raw POST to the stand-in's web API, as another client would make it. */
	protected String post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(api("/mask/" + path)).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return buf.toString("UTF-8");
	}

	protected static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	protected static void idleFor(long millis) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles the main looper and runs started services until the condition holds (10 s at most). */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			runServices();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Runs the services the app started, as the system would: IntentServices handle their intent. */
	@SuppressWarnings("unchecked")
	protected void runServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				IntentService s = (IntentService) Robolectric.buildService(cls, intent).create().get();
				cls.getMethod("onHandleIntent", Intent.class).invoke(s, intent);
			} else {
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			}
		}
	}

	/** A key other than back (volume up) is left to the system's own handling. */
	protected static void passesOtherKeys(Activity a) {
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	/**
	 * What the camera route needs here: mounted storage, and MediaStore's "media" provider, which
	 * Robolectric lacks (it hands a file:// output back as it is).
	 */
	protected static void camera() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(MediaProvider.class).create(info);
	}

	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Live java.util.Timer threads. */
	protected static int timerThreads() {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Timer-") && t.isAlive()) {
				n++;
			}
		}
		return n;
	}

	protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
