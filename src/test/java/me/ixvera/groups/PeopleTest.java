/*
 * Tests the contacts list, the photo wall and the user info screen, plus the Contact lookup and
 * sync rules, against the server reached through post. peer supplies a user with an id and token,
 * post calls the HTTP API as that user, and xmpp gives a peer a chat connection, kept in conn.
 * Each test sets server-side state first, then builds the screen. waitFor then polls until the
 * off-thread load shows up on screen or in the store. Blocking pairs ApiImpl calls made as the app
 * with post calls made as the peer. A chat with msgType 9 then makes the app reload who blocks it.
 */
package me.ixvera.groups;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.activity.SingleChatActivity_;
import me.ixvera.chatbase.data.BlackListDAO;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.data.ContactDAO;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.event.UserinfoGet;
import me.ixvera.chatbase.service.IxveraXMPPConnect;
import me.ixvera.chatbase.service.SingleChatService;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.groups.activity.MyFriendsActivity_;
import me.ixvera.groups.activity.PhotoWallActivity_;
import me.ixvera.groups.activity.UserinfoActivity_;
import me.ixvera.groups.adapter.MyFriendBaseAdapter_;

import org.androidannotations.api.BackgroundExecutor;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts, the photo wall, user info with block/unblock; the Contact rules. */
public class PeopleTest extends AppTestBase {

	@Test
	public void contactsListOpensUserInfoAndShares() throws Exception {
		loginApp();
		// Creates the logged-in user's own Contact row, so the count of 2 below shows that the
		// user's own row is left out of the list.
		Contact.findByUserId(Globals.userId); // self: not listed
		// friendtime orders the list: the later friend, 新朋友, is expected first.
		Contact older = contact(peer("c1"), "老朋友", 1000);
		contact(peer("c2"), "新朋友", 2000);
		// the adapter is an app-wide singleton: start from a fresh one for this test's Application
		setStatic(MyFriendBaseAdapter_.class, "instance_", null);
		MyFriendsActivity_ a = Robolectric.buildActivity(MyFriendsActivity_.class).setup().get();
		idle();
		ListView list = (ListView) a.findViewById(R.id.fr_concerned_top);
		assertEquals(2, list.getAdapter().getCount());
		// getView is called directly for the first row. idle then lets the name fill in
		// asynchronously before it is read.
		TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name);
		idle();
		assertEquals("新朋友", first.getText().toString());

		// Item 1 is the older friend. Opening it starts UserinfoActivity_ with that contact's
		// userId and sessionId "0".
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(UserinfoActivity_.class.getName(), open.getComponent().getClassName());
		assertEquals(older.userId, open.getStringExtra("userId"));
		assertEquals("0", open.getStringExtra("sessionId"));

		// Sharing must leave the screen open.
		a.findViewById(R.id.fr_shared_to_other).performClick();
		assertFalse(a.isFinishing());
		passesOtherKeys(a);
	}

	@Test
	public void photoWallListsOnlineUsersAndRefreshes() throws Exception {
		loginApp();
		final Peer p1 = peer("w1"), p2 = peer("w2");
		// Only w1 is online when the wall loads. The server's online list is polled until w1
		// appears, so the wall's first fetch can already see it.
		xmpp(p1);
		waitOnline(p1.id, true);
		final PhotoWallActivity_ a = Robolectric.buildActivity(PhotoWallActivity_.class).setup().get();
		final GridView grid = a.gridView;
		waitFor("first online user", new Callable<Boolean>() {
			public Boolean call() {
				return shownIds(a).contains(p1.id);
			}
		});
		// The adapter count matches its datas list one for one.
		assertEquals(shownIds(a).size(), grid.getAdapter().getCount());

		// w2 comes online and w1 goes offline after the first load, so only a refresh can show the
		// change.
		xmpp(p2);
		waitOnline(p2.id, true);
		p1.conn.disconnect();
		waitOnline(p1.id, false);
		final SwipeRefreshLayout pull = a.refreshableView;
		// what a completed pull does: spinner on, then the listener
		java.lang.reflect.Method startRefresh = SwipeRefreshLayout.class.getDeclaredMethod("startRefresh");
		startRefresh.setAccessible(true);
		startRefresh.invoke(pull);
		assertTrue(pull.isRefreshing());
		waitFor("refreshed wall", new Callable<Boolean>() {
			public Boolean call() {
				return !pull.isRefreshing() && shownIds(a).contains(p2.id);
			}
		});
		assertFalse(shownIds(a).contains(p1.id));
		passesOtherKeys(a);
		p2.conn.disconnect();
	}

	@Test
	public void userInfoShowsProfileSendsMessageAndBlocks() throws Exception {
		loginApp();
		final Peer p = peer("u1");
		// The peer's profile is set on the server as URL-encoded JSON in the str parameter before
		// the screen opens.
		post("user/update.json", "token=" + p.token + "&str="
				+ URLEncoder.encode("{maskName:\"小王\",age:\"25\",job:\"厨师\",city:\"上海\"}", "UTF-8"));
		Intent in = new Intent(app, UserinfoActivity_.class).putExtra("userId", p.id);
		final UserinfoActivity_ a = Robolectric.buildActivity(UserinfoActivity_.class, in).setup().get();
		waitFor("profile from the server", textIs(a, R.id.edit_name, "小王"));
		// Age is shown with a 岁 suffix. Sex was never sent, yet it is expected to read 男. The
		// fetched nickname must also be stored in the contact table.
		assertEquals("25岁", text(a, R.id.tv_edit_birth));
		assertEquals("厨师", text(a, R.id.tv_edit_job_user));
		assertEquals("上海", text(a, R.id.tv_edit_city));
		assertEquals("男", text(a, R.id.tv_edit_sex));
		assertEquals("小王", ContactDAO.findByUserId(p.id).nickname);

		a.findViewById(R.id.tv_send_msg).performClick();
		Intent chat = shadowOf(a).getNextStartedActivity();
		assertEquals(SingleChatActivity_.class.getName(), chat.getComponent().getClassName());
		assertEquals(p.id, chat.getStringExtra("userId"));

		// The peer blocks the app user first, so once the app blocks back, both local lists hold
		// the peer. Type 0 lists users the app blocks; type 1 lists users who block the app, the
		// list blockedBy checks.
		post("blackList/add.json", "token=" + p.token + "&blackUserId=" + Globals.userId);
		a.findViewById(R.id.rl_blacklist).performClick();
		waitFor("blocked", textIs(a, R.id.blacklist, "取消拉黑"));
		assertEquals(p.id, BlackListDAO.getBlackType0Id().get(0));
		assertEquals(p.id, BlackListDAO.getBlackType1Id().get(0));
		// On the server's list read with the peer's token, the app user's entry must carry type 1.
		JSONObject blocker = new JSONArray(post("blackList/get.json", "token=" + p.token)).getJSONObject(1);
		assertEquals(Globals.userId, blocker.getString("userId"));
		assertEquals(1, blocker.getInt("type"));
		// a new screen for a blocked user starts with the unblock label
		ActivityController<UserinfoActivity_> againCtl = Robolectric.buildActivity(UserinfoActivity_.class, in).setup();
		UserinfoActivity_ again = againCtl.get();
		idle();
		assertEquals("取消拉黑", text(again, R.id.blacklist));
		passesOtherKeys(again);
		// once closed, the screen no longer takes profile updates from the bus
		againCtl.destroy();
		Contact renamed = ContactDAO.findByUserId(p.id);
		renamed.nickname = "改名";
		// Profile updates reach the screen as UserinfoGet events on Consts.BUS. After destroy, the
		// renamed contact must not change the name on the closed screen.
		Consts.BUS.post(new UserinfoGet(renamed));
		idle();
		assertEquals("小王", text(again, R.id.edit_name));

		// Unblocking clears only type 0, and the peer's block, type 1, stays. Read with the peer's
		// token, the server no longer shows a type 1 entry.
		a.findViewById(R.id.rl_blacklist).performClick();
		waitFor("unblocked", textIs(a, R.id.blacklist, "拉黑/举报"));
		assertTrue(BlackListDAO.getBlackType0Id().isEmpty());
		assertEquals(p.id, BlackListDAO.getBlackType1Id().get(0));
		assertFalse(post("blackList/get.json", "token=" + p.token).contains("\"type\":1"));
	}

	@Test
	public void profileShownWhenTheBackgroundSyncStartsLate() throws Exception {
		loginApp();
		Peer p = peer("u2");
		post("user/update.json", "token=" + p.token + "&str=" + URLEncoder.encode("{maskName:\"小王\"}", "UTF-8"));
		final List<Runnable> late = new ArrayList<Runnable>();
		// Every task handed to BackgroundExecutor is held in late instead of run, so the screen is
		// drawn before its sync starts. The finally block puts the default executor back even if
		// setup throws, so later tests do not inherit a queue that never runs.
		BackgroundExecutor.setExecutor(new Executor() {
			public void execute(Runnable r) {
				late.add(r);
			}
		});
		UserinfoActivity_ a;
		try {
			a = Robolectric.buildActivity(UserinfoActivity_.class, new Intent(app, UserinfoActivity_.class).putExtra("userId", p.id)).setup().get();
		} finally {
			BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
		}
		assertEquals("无名", text(a, R.id.edit_name)); // the screen drawn before the sync starts
		// Running the held tasks after the screen is drawn must still update the name already on
		// screen.
		for (Runnable r : late) {
			r.run();
		}
		waitFor("profile from the server", textIs(a, R.id.edit_name, "小王"));
	}

	@Test
	public void unknownSenderGetsNamedInMessageListAndContacts() throws Exception {
		loginApp();
		// Incoming chats need the app's XMPP session, so authentication is checked before the peer
		// sends.
		assertTrue(IxveraXMPPConnect.isAuthenticated());
		final Peer p = peer("n1");
		post("user/update.json", "token=" + p.token + "&str=" + URLEncoder.encode("{maskName:\"小林\"}", "UTF-8"));
		// A plain chat, msgType 0, from a sender with no stored contact. Its name must be fetched
		// into both the message list title and the contact table.
		xmpp(p).sendPacket(chat(Globals.userId, 0, "你好"));
		waitFor("the sender's name in the message list", new Callable<Boolean>() {
			public Boolean call() {
				Msg m = DataUtils.query(Msg.class, "userId=?", p.id);
				return m != null && "小林".equals(m.getMsgListTitle());
			}
		});
		assertEquals("小林", ContactDAO.findByUserId(p.id).nickname);
	}

	@Test
	public void blockedUsersMessagesAreDroppedBothWays() throws Exception {
		loginApp();
		assertTrue(IxveraXMPPConnect.isAuthenticated());
		// Waits until the server lists the app user as online before the peer sends anything.
		waitOnline(Globals.userId, true);
		final Peer p = peer("b1");
		// Collects every Message the peer receives from the app user. The first one read must be
		// "seen", which shows that "hidden too" was never sent while p blocked the app.
		PacketCollector fromApp = xmpp(p).createPacketCollector(new AndFilter(new PacketTypeFilter(Message.class),
				new FromContainsFilter(Globals.userId + "@")));
		// Blocks in both directions: the app blocks p through ApiImpl, and p blocks the app on the
		// server. The msgType 9 chat then makes the app reload who blocks it.
		ApiImpl.addBlackList(p.id);
		post("blackList/add.json", "token=" + p.token + "&blackUserId=" + Globals.userId);
		p.conn.sendPacket(chat(Globals.userId, 0, "hidden"));
		p.conn.sendPacket(chat(Globals.userId, 9, null)); // p tells the app it was blocked by p
		waitFor("p's block known", blockedBy(p.id, true));
		send(p.id, "hidden too");

		// Both blocks are undone the same way, again followed by msgType 9, so the app drops p
		// from its type 1 list.
		ApiImpl.deleteBlackList(p.id);
		post("blackList/delete.json", "token=" + p.token + "&blackUserId=" + Globals.userId);
		p.conn.sendPacket(chat(Globals.userId, 9, null));
		waitFor("p's unblock known", blockedBy(p.id, false));
		send(p.id, "seen");
		assertEquals("seen", ((Message) fromApp.nextResult(5000)).getBody());
		p.conn.sendPacket(chat(Globals.userId, 0, "shown"));
		waitFor("message from p", new Callable<Boolean>() {
			public Boolean call() {
				return DataUtils.query(Chat.class, "jid=? and msg=?", p.id, "shown") != null;
			}
		});
		// The chat sent while blocked must never have been stored.
		assertNull(DataUtils.query(Chat.class, "msg=?", "hidden"));
		p.conn.disconnect();
	}

	@Test
	public void contactRules() throws Exception {
		loginApp();
		Peer p = peer("r1");
		// never null: a stored row is made on first use and found after
		Contact c = Contact.findByUserId(p.id);
		assertNotNull(c);
		assertTrue(c._id > 0);
		assertEquals(c._id, Contact.findByUserId(p.id)._id);

		post("user/update.json", "token=" + p.token + "&str=" + URLEncoder.encode("{maskName:\"甲\"}", "UTF-8"));
		// The first sync fetches the server profile and sets modifyDate. A second sync with
		// nothing changed on the server keeps the local edit and the same modifyDate. A server
		// change does overwrite the local copy.
		c.syncGetInfo();
		assertEquals("甲", c.nickname);
		long md = c.modifyDate;
		assertTrue(md > 0);
		// unchanged on the server: the local copy is kept as it is
		c.nickname = "本地";
		c.syncGetInfo();
		assertEquals("本地", c.nickname);
		assertEquals(md, c.modifyDate);
		post("user/update.json", "token=" + p.token + "&str=" + URLEncoder.encode("{maskName:\"乙\"}", "UTF-8"));
		c.syncGetInfo();
		assertEquals("乙", c.nickname);
		// Repeated lookups and syncs keep a single row per userId, and the stored row carries the
		// latest name.
		assertEquals(1, DataUtils.list(Contact.class, null, "userId=?", p.id).size());
		assertEquals("乙", ContactDAO.findByUserId(p.id).nickname);
	}

	private Contact contact(Peer p, String name, long friendtime) throws Exception {
		// The name is set on the server first, so syncGetInfo picks it up together with the
		// friendtime set beforehand.
		post("user/update.json", "token=" + p.token + "&str=" + URLEncoder.encode("{maskName:\"" + name + "\"}", "UTF-8"));
		Contact c = Contact.findByUserId(p.id);
		c.friendtime = friendtime;
		c.syncGetInfo();
		return c;
	}

	private static Message chat(String to, int msgType, String body) {
		// Addressed to user@domain as a chat. The msgType property tells the app how to treat it,
		// and msgType 9 is sent with a null body.
		Message m = new Message(to + "@" + IxveraSettings.OPENFIRE_DOMAIN, Message.Type.chat);
		m.setProperty("msgType", msgType);
		m.setBody(body);
		return m;
	}

	/** Sends a text as the chat editor does. */
	private void send(String to, String text) throws Exception {
		// The Chat row is stored first with a fresh pid, as the editor does. SingleChatService is
		// then asked to send it, and runServices drives that start before returning.
		Chat c = new Chat();
		c.jid = to;
		c.msg = text;
		c.pid = UUID.randomUUID().toString();
		c.createAt = System.currentTimeMillis();
		c.insert();
		SingleChatService.intent().sendPacket(c).start();
		runServices();
	}

	private static Callable<Boolean> blockedBy(final String id, final boolean blocked) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// True once the type 1 list agrees with the wanted state, so the same check serves
				// both the block wait and the unblock wait.
				return BlackListDAO.getBlackType1Id().contains(id) == blocked;
			}
		};
	}

	private void waitOnline(final String id, final boolean online) throws Exception {
		waitFor("online " + id + " " + online, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The online list is searched for the id in quotes, so an id that is a prefix of
				// another, such as "w1" within "w10", is not mistaken for it.
				return post("notlogin/hotUsers.jspx", "userId=0").contains("\"" + id + "\"") == online;
			}
		});
	}

	private static List<String> shownIds(PhotoWallActivity_ a) {
		// Reads the adapter's datas directly: these are the ids the wall holds, whether or not
		// their cells are drawn.
		return ((me.ixvera.groups.adapter.PhotoWallAdapter) a.gridView.getAdapter()).datas;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Callable<Boolean> textIs(final android.app.Activity a, final int id, final String want) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return want.equals(text(a, id));
			}
		};
	}
}
