/*
 * Drives one-to-one chat in Robolectric against a live XMPP peer. inbox and next collect the app's
 * outgoing packets at the peer, and send injects packets from the peer. The tests then check Chat,
 * Msg, Friends and BlackList rows, notifications and the open chat list. Receiving, uploads and
 * receipts happen off the test thread. Each check therefore waits through waitRow, waitOpen or
 * waitFor instead of reading at once.
 */
package me.ixvera.groups;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.activity.SingleChatActivity_;
import me.ixvera.chatbase.activity.SingleChatJumpActivity;
import me.ixvera.chatbase.data.BlackList;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.Friends;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.service.IxveraXMPPConnect;
import me.ixvera.chatbase.service.RecieveChatPacketDo;
import me.ixvera.chatbase.service.SingleChatService;
import me.ixvera.chatbase.service.XMPPData;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.view.SingleChatListView;
import me.ixvera.groups.service.IxveraService;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One-to-one chat, likes, resending, the jump screen; and their rules. */
public class SingleChatTest extends AppTestBase {

	@Test
	public void sendTextImageAndVoiceGetReceipts() throws Exception {
		loginApp();
		Peer p = peer("t4-peer");
		PacketCollector in = inbox(p);
		// a picture picked before the chat opens: uploaded, then sent as its URL
		File pic = BaseApplication.getCacheFile("picked.jpg");
		FileOutputStream out = new FileOutputStream(pic);
		out.write(new byte[] { 1, 2, 3, 4 });
		out.close();
		Datas.selectUploadPics = new ArrayList<String>(Arrays.asList(pic.getAbsolutePath()));
		SingleChatActivity_ a = openChat(p.id, "0");
		SingleChatListView list = (SingleChatListView) a.findViewById(R.id.singleChatListView);
		Message m = next(in);
		assertEquals(3, m.getProperty("msgType"));
		assertTrue(m.getBody(), m.getBody().startsWith(api("/mask/files/")));
		// The sent image row stores the local path, a newline, then the URL, and is marked sent
		// once the receipt arrives.
		assertEquals(pic.getAbsolutePath() + "\n" + m.getBody(), waitRow(Chat.class, "pid=? and sendok=1", m.getPacketID()).msg);
		assertNull(Datas.selectUploadPics);

		((EditText) a.findViewById(R.id.editor_text)).setText("你好[f01]");
		a.findViewById(R.id.editor_send).performClick();
		m = next(in);
		assertEquals("你好[f01]", m.getBody());
		assertEquals(0, m.getProperty("msgType"));
		// A chat opened with sessionId "0" sends sessionId 0.
		assertEquals(0L, m.getProperty("sessionId"));
		// the receipt marks the row sent with the server's time, and the open list follows
		Chat c = waitRow(Chat.class, "pid=? and sendok=1", m.getPacketID());
		// The receipt's date property, a string, parsed as a long, must equal the row's createAt.
		assertEquals(Long.parseLong((String) m.getProperty("date")), c.createAt);
		waitFor("list marks it sent", listSentOk(list, m.getPacketID()));

		// hold to talk, release on the button: recorded, uploaded, sent as "url?time=N"
		// (the minimum length is real time: lowered so the test need not talk for 5 s)
		int minSound = BaseApplication.min_sound_time;
		// Saved and restored in finally so later tests keep the real minimum.
		BaseApplication.min_sound_time = 0;
		try {
			// editor_mode switches the editor to voice input; idle lets the switch take effect so
			// the talk button is visible.
			a.findViewById(R.id.editor_mode).performClick();
			idle();
			View talk = a.findViewById(R.id.editor_talk);
			assertEquals(View.VISIBLE, talk.getVisibility());
			// A press and release at the button's centre makes one recording, sent as msgType 4.
			touch(talk, MotionEvent.ACTION_DOWN);
			touch(talk, MotionEvent.ACTION_UP);
			m = next(in);
			assertEquals(4, m.getProperty("msgType"));
			assertTrue(m.getBody(), m.getBody().matches("http://.*/mask/files/.*\\?time=\\d+"));
			waitRow(Chat.class, "pid=? and sendok=1 and msgType=4", m.getPacketID());
		} finally {
			BaseApplication.min_sound_time = minSound;
		}
		// Three rows in the list: image, text and voice.
		assertEquals(3, list.adapter.getCount());
		passesOtherKeys(a);
	}

	@Test
	public void receivedMessagesNotifyAndPrivateSessionsStayApart() throws Exception {
		loginApp();
		final Peer p = peer("t4-peer");
		// The peer sets its name through the API so the normal chat title can show it.
		post("user/update.json", "token=" + p.token + "&str={maskName:\"小林\"}");
		inbox(p);
		appOnline();
		// Two normal messages and one in private session 12.
		send(p, null, "早上好", 0, null);
		send(p, null, "悄悄话", 0, 12L);
		send(p, null, "在吗", 0, null);
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		final ShadowNotificationManager snm = shadowOf(nm);
		waitFor("notification", new Callable<Boolean>() {
			public Boolean call() {
				// The notification id is the peer id's hashCode. Its text must name 2 messages, so
				// the private-session message is not counted.
				Notification n = snm.getNotification(p.id.hashCode());
				return n != null && "发来2条消息".equals(shadowOf(n).getContentText());
			}
		});
		assertEquals(12L, waitRow(Chat.class, "msg=?", "悄悄话").sessionId);
		// The normal session holds exactly the two messages with sendok 2.
		assertEquals(2, DataUtils.list(Chat.class, null, "jid=? and sessionId=0 and sendok=2", p.id).size());
		// Unread counts are kept per Msg row, one row per roomId: 2 for room '0' and 1 for room
		// '12'.
		assertEquals(2, DataUtils.query(Msg.class, "userId=? and roomId='0'", p.id).unread);
		assertEquals(1, DataUtils.query(Msg.class, "userId=? and roomId='12'", p.id).unread);

		// the notification opens the normal chat: its two messages, the unread count cleared
		Notification n = snm.getNotification(p.id.hashCode());
		// getSavedIntent recovers the intent wrapped in the notification's PendingIntent, so the
		// test opens exactly what a tap would.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		final SingleChatActivity_ a0 = waitOpen(Robolectric.buildActivity(SingleChatActivity_.class, open).setup().get());
		// Opening the chat must cancel the notification.
		assertNull(snm.getNotification(p.id.hashCode()));
		waitFor("the peer's name as title", new Callable<Boolean>() {
			public Boolean call() {
				return "小林".equals(((TextView) a0.findViewById(R.id.title_center)).getText().toString());
			}
		});
		assertEquals(2, ((SingleChatListView) a0.findViewById(R.id.singleChatListView)).adapter.getCount());
		// Only the opened session's unread count is cleared; room '12' keeps 1.
		assertEquals(0, DataUtils.query(Msg.class, "userId=? and roomId='0'", p.id).unread);
		assertEquals(1, DataUtils.query(Msg.class, "userId=? and roomId='12'", p.id).unread);

		// the private session shows only its own message and no name
		SingleChatActivity_ a = openChat(p.id, "12");
		SingleChatListView list = (SingleChatListView) a.findViewById(R.id.singleChatListView);
		assertEquals(1, list.adapter.getCount());
		assertEquals("悄悄话", list.adapter.datas.get(0).msg);
		// A private session shows an empty title instead of the peer's name.
		assertEquals("", ((TextView) a.findViewById(R.id.title_center)).getText().toString());
	}

	@Test
	public void receiptOnlyFromDomainAndDuplicatePidDropped() throws Exception {
		loginApp();
		Peer p = peer("t4-peer");
		inbox(p);
		appOnline();
		// A local outgoing row whose sendok stays at its initial 0 unless a receipt is accepted.
		Chat mine = new Chat();
		mine.jid = p.id;
		mine.pid = "mine-1";
		mine.msg = "x";
		mine.insert();
		// a peer forging a receipt (no id, subject "pid;date") is not the server
		Message forged = new Message(Globals.userId + "@" + IxveraSettings.OPENFIRE_DOMAIN, Message.Type.chat);
		forged.setPacketID(Packet.ID_NOT_AVAILABLE);
		forged.setSubject("mine-1;5");
		forged.setBody("mine-1");
		p.conn.sendPacket(forged);
		// Two packets share the id dup-1; only the first may be stored.
		send(p, "dup-1", "第一次", 0, null);
		send(p, "dup-1", "又一次", 0, null);
		send(p, "end-1", "最后", 0, null);
		// The test waits for the last message's Msg row before checking the earlier ones.
		waitRow(Msg.class, "userId=? and msg=?", p.id, "最后");
		mine.requery();
		assertEquals(0, mine.sendok);
		assertEquals(1, DataUtils.list(Chat.class, null, "pid=?", "dup-1").size());
		assertEquals("第一次", DataUtils.query(Chat.class, "pid=?", "dup-1").msg);
		// Unread 2 counts the first dup-1 and end-1; the duplicate adds nothing.
		assertEquals(2, DataUtils.query(Msg.class, "userId=?", p.id).unread);
		// a message without the server's date is kept, timed on arrival
		Message undated = new Message(Globals.userId + "@" + IxveraSettings.OPENFIRE_DOMAIN, Message.Type.chat);
		undated.setFrom(p.id + "@" + IxveraSettings.OPENFIRE_DOMAIN);
		undated.setPacketID("undated-1");
		undated.setBody("没有时间");
		undated.setProperty("msgType", 0);
		RecieveChatPacketDo.parsentChat(undated);
		assertTrue(DataUtils.query(Chat.class, "pid=?", "undated-1").createAt > 0);
	}

	@Test
	public void blockedUsersMessagesDroppedBothWays() throws Exception {
		loginApp();
		Peer p = peer("t4-peer");
		PacketCollector in = inbox(p);
		appOnline();
		// the peer blocks me and tells me so (msgType 9): my messages to them are dropped
		post("blackList/add.json", "token=" + p.token + "&blackUserId=" + Globals.userId);
		send(p, null, null, 9, null);
		waitRow(BlackList.class, "userId=? and type=1", p.id);
		SingleChatActivity_ a = openChat(p.id, "0");
		((EditText) a.findViewById(R.id.editor_text)).setText("还在吗");
		a.findViewById(R.id.editor_send).performClick();
		runServices();
		assertTrue(XMPPData.peddingMaps.isEmpty());
		assertEquals(0, waitRow(Chat.class, "msg=?", "还在吗").sendok);

		// I block the peer: their messages are dropped, but not their blacklist notice
		me.ixvera.chatbase.ApiImpl.addBlackList(p.id);
		assertNotNull(DataUtils.query(BlackList.class, "userId=? and type=0", p.id));
		send(p, null, "看不到", 0, null);
		post("blackList/delete.json", "token=" + p.token + "&blackUserId=" + Globals.userId);
		send(p, null, null, 9, null);
		waitFor("type-1 entry gone", new Callable<Boolean>() {
			public Boolean call() {
				return DataUtils.list(BlackList.class, null, "type=1").isEmpty();
			}
		});
		assertNull(DataUtils.query(Chat.class, "msg=?", "看不到"));
		// The peer received none of my messages.
		assertNull(in.pollResult());
	}

	@Test
	public void mutualLikeGivesOneGreeting() throws Exception {
		loginApp();
		Peer p = peer("t4-peer");
		PacketCollector in = inbox(p);
		appOnline();
		// liked by the peer only: noted, no greeting
		send(p, null, null, 10, null);
		assertEquals(Friends.getLikeme(), waitRow(Friends.class, "friendId=?", p.id).state);
		assertNull(DataUtils.query(Msg.class, "userId=?", p.id));
		// I like back; the peer's next like greets
		SingleChatService.intent().likeAction(p.id).start();
		runServices();
		assertEquals(10, next(in).getProperty("msgType"));
		// After the mutual like, the peer's next like creates the greeting Msg.
		send(p, null, null, 10, null);
		Msg greet = waitRow(Msg.class, "userId=?", p.id);
		assertEquals("给你打了一个招呼", greet.msg);
		// A third like adds no second greeting: unread 2 is the greeting plus the text message.
		send(p, null, null, 10, null);
		send(p, "like-end", "嗨", 0, null);
		assertEquals(2, waitRow(Msg.class, "userId=? and msg=?", p.id, "嗨").unread);
		// The final state combines the likeandliked and pushed bits.
		assertEquals(Friends.getLikeandliked() | Friends.getPushed(), DataUtils.query(Friends.class, "friendId=?", p.id).state);
	}

	@Test
	public void pendingMessageResentAfterReconnect() throws Exception {
		loginApp();
		Peer p = peer("t4-peer");
		PacketCollector in = inbox(p);
		final TimerTask[] tick = new TimerTask[1];
		// The service's static timer is replaced by one that only captures the scheduled task, so
		// the test can run it at once.
		setStatic(IxveraService.class, "timer", new Timer(true) {
			@Override
			public void schedule(TimerTask task, long delay, long period) {
				tick[0] = task; // run by hand below: its period is 3 minutes
			}
		});
		int port = IxveraSettings.OPENFIRE_PORT;
		// Opening and closing a server socket on port 0 yields a port with nothing listening, so
		// the connection fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		IxveraSettings.OPENFIRE_PORT = closed.getLocalPort(); // the XMPP server cannot be reached
		// Starting the service schedules its task on the replaced timer, which stores it in tick.
		app.startService(new Intent(app, IxveraService.class)); // as the tabs start it
		SingleChatActivity_ a = openChat(p.id, "0");
		((EditText) a.findViewById(R.id.editor_text)).setText("离线时写的");
		a.findViewById(R.id.editor_send).performClick();
		runServices();
		// The unsent message waits in peddingMaps, keyed by its packet id.
		assertEquals(1, XMPPData.peddingMaps.size());
		String pid = XMPPData.peddingMaps.keySet().iterator().next();

		// back online within the minute: logged in, not resent yet
		IxveraSettings.OPENFIRE_PORT = port;
		SingleChatService.intent().initXMPP().start();
		runServices();
		assertTrue(IxveraXMPPConnect.conn.isAuthenticated());
		Object info = XMPPData.peddingMaps.get(pid);
		// Reconnecting alone does not resend: the entry's send field is still 0.
		assertEquals(0, field(info, "send").getInt(info));
		Field local = field(info, "localTime");
		// Moving localTime back 61 s ages the entry past one minute, so the next timer run resends
		// it.
		local.setLong(info, local.getLong(info) - 61000);
		tick[0].run(); // the running service's timer
		Message m = next(in);
		// The resend keeps the original packet id, and the receipt then removes the entry and sets
		// sendok 1.
		assertEquals(pid, m.getPacketID());
		assertEquals("离线时写的", m.getBody());
		waitFor("receipt clears the pending entry", new Callable<Boolean>() {
			public Boolean call() {
				return XMPPData.peddingMaps.isEmpty();
			}
		});
		assertEquals(1, DataUtils.query(Chat.class, "pid=?", pid).sendok);
	}

	@Test
	public void sameTimeMessagesKeepTheirOrder() throws Exception {
		loginApp();
		List<String> sent = Arrays.asList("你好", "在吗", "看到回我", "谢谢");
		// Four rows with the same createAt 1000 are inserted in order; the chat list must show
		// them in that same order.
		for (String text : sent) {
			Chat c = new Chat();
			c.jid = "u7";
			c.pid = text;
			c.msg = text;
			c.createAt = 1000;
			c.sendok = Enums.MsgState.receive.val;
			c.insert();
		}
		List<String> shown = new ArrayList<String>();
		for (Chat c : ((SingleChatListView) openChat("u7", "0").findViewById(R.id.singleChatListView)).adapter.datas) {
			shown.add(c.msg);
		}
		assertEquals(sent, shown);
		// the order is a total one: a row without a time first, a row equal to itself
		Chat untimed = new Chat(), late = new Chat(), early = new Chat();
		untimed._id = 2;
		late._id = 1;
		late.createAt = 10;
		early._id = 3;
		early.createAt = 5;
		assertEquals(0, Consts.ChaListOrder.compare(late, late));
		List<Chat> sorted = new ArrayList<Chat>(Arrays.asList(late, untimed, early));
		Collections.sort(sorted, Consts.ChaListOrder);
		assertEquals(Arrays.asList(untimed, early, late), sorted);
	}

	@Test
	public void jumpScreenOpensTheChat() throws Exception {
		loginApp();
		Peer p = peer("t4-peer");
		// The jump screen must finish at once and forward userId to the chat screen.
		Intent jump = new Intent(app, SingleChatJumpActivity.class).putExtra("userId", p.id);
		SingleChatJumpActivity j = Robolectric.buildActivity(SingleChatJumpActivity.class, jump).setup().get();
		assertTrue(j.isFinishing());
		Intent open = shadowOf(j).getNextStartedActivity();
		assertEquals(SingleChatActivity_.class.getName(), open.getComponent().getClassName());
		assertEquals(p.id, open.getStringExtra("userId"));
		waitOpen(Robolectric.buildActivity(SingleChatActivity_.class, open).setup().get());
		// Opening the chat records the peer as Datas.CurrentChatUserId.
		assertEquals(p.id, Datas.CurrentChatUserId);
	}

	// --- helpers ---

	/** Logs the app into XMPP as its start does (SingleChatService initXMPP). */
	private void appOnline() throws Exception {
		// The service is started and run, and the XMPP connection must end authenticated.
		SingleChatService.intent().initXMPP().start();
		runServices();
		assertTrue(IxveraXMPPConnect.conn.isAuthenticated());
	}

	/** The peer online, collecting the app's messages to it (those with a msgType). */
	private PacketCollector inbox(Peer p) throws Exception {
		xmpp(p);
		// Only packets carrying a msgType property are collected.
		return p.conn.createPacketCollector(new PacketFilter() {
			public boolean accept(Packet pk) {
				return pk.getProperty("msgType") != null;
			}
		});
	}

	/** The peer's next message from the app, running the app meanwhile. */
	private Message next(final PacketCollector in) throws Exception {
		// One-element array so the anonymous Callable can hand back the packet. pollResult removes
		// it, so each call returns the next packet.
		final Packet[] got = new Packet[1];
		waitFor("the peer's message", new Callable<Boolean>() {
			public Boolean call() {
				return (got[0] = in.pollResult()) != null;
			}
		});
		return (Message) got[0];
	}

	/**
	 * A null id keeps the packet's generated id, and a null body sends none. msgType is always
	 * set, while sessionId is set only when given; a message without it lands in session 0.
	 */
	private static void send(Peer p, String id, String body, int msgType, Long sessionId) {
		Message m = new Message(Globals.userId + "@" + IxveraSettings.OPENFIRE_DOMAIN, Message.Type.chat);
		if (id != null) {
			m.setPacketID(id);
		}
		if (body != null) {
			m.setBody(body);
		}
		m.setProperty("msgType", msgType);
		if (sessionId != null) {
			m.setProperty("sessionId", sessionId);
		}
		p.conn.sendPacket(m);
	}

	/**
	 * sessionId is passed as a string such as "0" or "12", and the screen is returned only after
	 * waitOpen.
	 */
	private SingleChatActivity_ openChat(String userId, String sessionId) throws Exception {
		Intent i = new Intent(app, SingleChatActivity_.class).putExtra("userId", userId).putExtra("sessionId", sessionId);
		return waitOpen(Robolectric.buildActivity(SingleChatActivity_.class, i).setup().get());
	}

	/** Waits until the chat screen has its contact and its list (updateData runs in the background). */
	private SingleChatActivity_ waitOpen(SingleChatActivity_ a) throws Exception {
		final SingleChatListView list = (SingleChatListView) a.findViewById(R.id.singleChatListView);
		waitFor("chat list", new Callable<Boolean>() {
			public Boolean call() {
				return list.adapter != null;
			}
		});
		return a;
	}

	/**
	 * One-element array so the Callable can store the row; returns the first row found that
	 * matches where and args.
	 */
	private <T> T waitRow(final Class<T> cls, final String where, final String... args) throws Exception {
		final Object[] row = new Object[1];
		waitFor(cls.getSimpleName() + " where " + where, new Callable<Boolean>() {
			public Boolean call() {
				row[0] = DataUtils.query(cls, where, args);
				return row[0] != null;
			}
		});
		return cls.cast(row[0]);
	}

	/**
	 * True once the open list holds the row with this pid marked sendok 1.
	 */
	private static Callable<Boolean> listSentOk(final SingleChatListView list, final String pid) {
		return new Callable<Boolean>() {
			public Boolean call() {
				for (Chat c : list.adapter.datas) {
					if (pid.equals(c.pid) && c.sendok == 1) {
						return true;
					}
				}
				return false;
			}
		};
	}

	private static void touch(View v, int action) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		// The event is placed at the view's centre in screen coordinates, with down and event time
		// both set to now.
		MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	private static Field field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
