/*
 * Checks the splash screen and sign-in. It covers the intro pager ending on the login page, and
 * two third-party sign-in buttons that fill the profile and open the first profile screen. It also
 * checks that a saved user goes straight to the tabs while the Application logs into XMPP.
 * nextActivityIs peeks at the started intents instead of removing them, so waiting does not
 * consume them.
 */
package me.ixvera.groups;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.service.IxveraXMPPConnect;
import me.ixvera.groups.activity.GroupsSplashActivity_;
import me.ixvera.groups.activity.ShanZuSettingActivity_;
import me.ixvera.groups.activity.TabHostMainActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, QQ and Weibo sign-in, and a saved user. */
public class SplashLoginTest extends AppTestBase {

	@Test
	public void startShowsPagerEndingOnLoginPage() {
		GroupsSplashActivity_ splash = Robolectric.buildActivity(GroupsSplashActivity_.class).setup().get();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.viewPager);
		// After 2.5 s the photo is hidden and the pager is shown.
		idleFor(2500);
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.iv_photo).getVisibility());
		int last = pager.getAdapter().getCount() - 1;
		// The pager has one page more than splashpage: its last index equals splashpage.length.
		assertEquals(IxveraSettings.splashpage.length, last);
		passesOtherKeys(splash);

		Intent quit = new Intent(app, GroupsSplashActivity_.class).putExtra("quit", true);
		// With quit=true the splash opens on the last page, which holds the sign-in button.
		GroupsSplashActivity_ again = Robolectric.buildActivity(GroupsSplashActivity_.class, quit).setup().get();
		ViewPager pager2 = (ViewPager) again.findViewById(R.id.viewPager);
		assertEquals(last, pager2.getCurrentItem());
		assertNotNull(pager2.findViewById(R.id.loging_enter_qq));
	}

	@Test
	public void qqLoginFillsProfileAndOpensFirstProfileScreen() throws Exception {
		// Built with quit=true so the sign-in button is on the current page.
		final GroupsSplashActivity_ splash = Robolectric.buildActivity(GroupsSplashActivity_.class,
				new Intent(app, GroupsSplashActivity_.class).putExtra("quit", true)).setup().get();
		splash.findViewById(R.id.loging_enter_qq).performClick();
		waitFor("profile screen", nextActivityIs(ShanZuSettingActivity_.class));
		assertNotNull(Globals.userId);
		assertTrue(Globals.nickname.startsWith("QQ用户"));
		assertTrue(Globals.sex == 1 || Globals.sex == 2);
		// The server's user record must carry the nickname as maskName; md is sent empty.
		String user = post("user/getUser.json", "token=" + Globals.token + "&userId=" + Globals.userId + "&md=");
		assertTrue(user, user.contains("\"maskName\":\"" + Globals.nickname + "\""));
	}

	@Test
	public void weiboLoginFillsProfileAndOpensFirstProfileScreen() throws Exception {
		final GroupsSplashActivity_ splash = Robolectric.buildActivity(GroupsSplashActivity_.class,
				new Intent(app, GroupsSplashActivity_.class).putExtra("quit", true)).setup().get();
		splash.findViewById(R.id.loging_enter_wb).performClick();
		waitFor("profile screen", nextActivityIs(ShanZuSettingActivity_.class));
		assertNotNull(Globals.userId);
		assertFalse(Globals.nickname.equals("无名"));
	}

	@Test
	public void savedUserGoesToTabsAndLogsIntoXmpp() throws Exception {
		loginApp();
		// A saved login sends the splash straight to the tabs and finishes it.
		ActivityController<GroupsSplashActivity_> c = Robolectric.buildActivity(GroupsSplashActivity_.class).setup();
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(TabHostMainActivity_.class.getName(), next.getComponent().getClassName());
		assertTrue(c.get().isFinishing());
		// the Application starts the XMPP login for a saved user
		app.onCreate();
		waitFor("xmpp login", new Callable<Boolean>() {
			public Boolean call() {
				return IxveraXMPPConnect.conn != null && IxveraXMPPConnect.conn.isAuthenticated();
			}
		});
	}

	private Callable<Boolean> nextActivityIs(final Class<?> cls) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// peekNextStartedActivity leaves the intent in place, so repeated polls see it.
				Intent i = shadowOf(app).peekNextStartedActivity();
				return i != null && cls.getName().equals(i.getComponent().getClassName());
			}
		};
	}
}
