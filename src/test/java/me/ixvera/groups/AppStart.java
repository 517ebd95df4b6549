package me.ixvera.groups;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.activity.SplashActivity;
import me.ixvera.groups.activity.GroupsSplashActivity_;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as Robolectric hosts it (Application, then the launcher) against the
 * server stand-in on 127.0.0.1:18080, prints what the first screen holds and saves a screenshot.
 * mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	static StandInServer server = new StandInServer();

	@BeforeClass
	public static void startServer() throws Exception {
		server.start(18080, 0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Test
	public void start() throws Exception {
		IxveraSettings.IP_OPENFIRE = "127.0.0.1";
		IxveraSettings.OPENFIRE_PORT = server.xmppPort();
		// URL is a private static on SplashActivity, so it is set through reflection; the null
		// target works because the field is static.
		java.lang.reflect.Field url = SplashActivity.class.getDeclaredField("URL");
		url.setAccessible(true);
		url.set(null, "http://127.0.0.1:18080/user/get_simple_userinfo");
		com.sina.weibo.sdk.openapi.UsersAPI.API_SERVER = "http://127.0.0.1:18080/2";

		GroupsSplashActivity_ splash = Robolectric.buildActivity(GroupsSplashActivity_.class).setup().get();
		// Lets three seconds of main-looper time pass, so posted and delayed startup work runs
		// before the screen is read.
		shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		View root = splash.getWindow().getDecorView();
		// Measuring and laying out at the bitmap's 480 by 800 gives every view a size before
		// printing and drawing.
		layout(root);
		// 翻到最后一页：登录页
		((android.support.v4.view.ViewPager) splash.findViewById(R.id.viewPager)).setCurrentItem(IxveraSettings.splashpage.length, false);
		// The false above skips the page scroll animation, so one idle settles the change before
		// the second layout.
		shadowOf(getMainLooper()).idle();
		layout(root);
		print(root, "");
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
	}

	static void print(View v, String indent) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without a positive id print no resource name.
		String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		// One line per view: indent, class name, id name and, for a TextView, its text in quotes;
		// children go two spaces deeper.
		System.out.println(indent + v.getClass().getSimpleName() + " " + name
				+ (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : ""));
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
			}
		}
	}
}
