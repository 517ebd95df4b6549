/*
 * Drives the room chat screen under Robolectric against the server that AppTestBase's post, api,
 * peer and xmpp helpers reach: peers create rooms over HTTP, join them over XMPP with Smack and
 * post messages, and each test checks what the app stores through DataUtils and what
 * MucChatAdapter shows. Activities built by open and peer connections made by join are recorded in
 * opened and peers, so closeAll can tear them down after every test. The helpers send a peer
 * message and wait for its echo, scroll to a message's row, simulate a pull gesture, write an
 * Ogg-Speex clip and forge server history pages for the mergePoints checks. Waiting is done by
 * polling with waitFor and by idling the main looper.
 */
package me.ixvera.groups;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.activity.ShareCallback;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.data.MucRoomDAO;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.service.NotificationUtil;
import me.ixvera.chatbase.service.RecievePacketListener;
import me.ixvera.chatbase.service.XMPPData;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.MucRoomUtil;
import me.ixvera.groups.activity.MUCRoomChat_;
import me.ixvera.groups.adapter.MucChatAdapter;
import me.ixvera.groups.adapter.MucChatAdapter_;
import me.ixvera.groups.view.MucChatView;

import org.androidannotations.api.BackgroundExecutor;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The room screen, its messages, votes, share and kick, and the room notification callback. */
public class RoomChatTest extends AppTestBase {
	/**
	 * Holds every room screen built in a test so closeAll can end its lifecycle afterwards; an
	 * activity left open would keep its room joined into the next test.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	/**
	 * Holds the connections opened by join, so each test's peers leave the server in closeAll.
	 */
	private final List<XMPPConnection> peers = new ArrayList<XMPPConnection>();
	/**
	 * Sits one hour in the past, so every row that page forges gets a past time: r50, for example,
	 * is base + 50 s.
	 */
	private final long base = System.currentTimeMillis() - 3600000;

	/**
	 * Runs before each test. Tests never pass through the splash screen, so the two static hooks
	 * it would fill are set here, before any room screen or notification is built.
	 */
	@Before
	public void hooks() {
		// as GroupsSplashActivity.init() fills them
		IxveraSettings.MUCRoomChat = MUCRoomChat_.class;
		IxveraSettings.R_drawable_logo = R.drawable.logo;
	}

	/**
	 * Each controller goes through pause, stop and destroy in that lifecycle order. An exception
	 * from one controller ends the loop, and the later entries are then not torn down.
	 */
	@After
	public void closeAll() {
		for (ActivityController<?> c : opened) {
			c.pause().stop().destroy();
		}
		for (XMPPConnection c : peers) {
			c.disconnect();
		}
	}

	@Test
	public void roomChatHistorySendReceiveAndOlderPages() throws Exception {
		// The peer posts 22 messages before the app logs in. That is two more than the 20 shown on
		// entry, so the pull at the end of the test has older stored rows to reveal.
		final Peer p = peer("p");
		final String roomId = createRoom(p.token, 3600);
		MultiUserChat pm = join(p, roomId);
		for (int i = 1; i <= 22; i++) {
			say(p, pm, 0, "m" + i);
		}
		loginApp();
		final MUCRoomChat_ chat = open(roomId);
		final MucChatAdapter a = chat.mucChatListView.adapter;
		// The screen shows the newest 20 (m3..m22), while all 22 rows are stored locally. An entry
		// in joinsRooms means the app has joined the room.
		waitFor("newest page shown, older rows stored, room joined", new Callable<Boolean>() {
			public Boolean call() {
				return a.getCount() == 20 && rows(roomId) == 22 && MucChatService.joinsRooms.containsKey(roomId);
			}
		});
		assertEquals("m3", a.datas.getFirst().msg);
		assertEquals("m22", a.datas.getLast().msg);

		((EditText) chat.findViewById(R.id.editor_text)).setText("hello");
		chat.findViewById(R.id.editor_send).performClick();
		// The app stores the row at send time, before any echo arrives, so its pid can be read
		// right after the click.
		final Muc mine = DataUtils.query(Muc.class, "msg=?", "hello");
		// A sendok of 1 marks an own send that the room's echo has confirmed. Rows that come from
		// others are stored with 2, as asserted for the peer's message below.
		waitFor("echo confirms the send", new Callable<Boolean>() {
			public Boolean call() {
				return DataUtils.query(Muc.class, "pid=?", mine.pid).sendok == 1 && a.datas.getLast().sendok == 1;
			}
		});
		// A confirmed send no longer waits in the pending map, which is keyed by pid.
		assertFalse(XMPPData.peddingMaps.containsKey(mine.pid));
		Muc stored = DataUtils.query(Muc.class, "pid=?", mine.pid);
		// the echo keeps what it does not carry
		assertEquals(roomId, stored.jid);
		assertEquals(Globals.userId, stored.userId);
		assertEquals(Globals.getNickname(), stored.nickName);
		assertEquals(0, stored.msgType);
		// The peer receives the app's text as its next room message, because say consumed every
		// earlier echo.
		assertEquals("hello", pm.nextMessage(5000).getBody());

		say(p, pm, 0, "hi back");
		waitFor("peer's text shown", new Callable<Boolean>() {
			public Boolean call() {
				return "hi back".equals(a.datas.getLast().msg);
			}
		});
		final Muc in = DataUtils.query(Muc.class, "msg=?", "hi back");
		assertEquals(p.id, in.userId);
		assertEquals(2, in.sendok);
		final MucChatView r = row(chat, in.pid);
		waitFor("row text", new Callable<Boolean>() {
			public Boolean call() {
				return "hi back".equals(((TextView) r.findViewById(R.id.tv_content_char)).getText().toString());
			}
		});
		// a row bound twice while scrolling shows the message it was bound to last, whatever
		// background work finishes last
		final List<Runnable> held = new ArrayList<Runnable>();
		// Background tasks are captured instead of being run, so the test can choose the order in
		// which they finish.
		BackgroundExecutor.setExecutor(new Executor() {
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		try {
			// The same view is bound first to position 0 and then to the last message, and each
			// bind queues its own background task.
			a.getView(0, r, chat.mucChatListView.listView);
			a.getView(a.datas.size() - 1, r, chat.mucChatListView.listView);
		} finally {
			BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
		}
		// The queued tasks run newest first, so the stale bind for position 0 finishes last; the
		// row must still show the message it was bound to last.
		for (int i = held.size() - 1; i >= 0; i--) {
			held.get(i).run();
		}
		idle();
		assertEquals("hi back", ((TextView) r.findViewById(R.id.tv_content_char)).getText().toString());

		// pull down at the top of the list: the older rows stored on entry are shown
		chat.mucChatListView.listView.setSelection(0);
		// The list first settles at its top, so the gesture below counts as a pull from the first
		// row.
		idleFor(100);
		pull(chat.mucChatListView.refreshableView);
		idleFor(1000);
		// 24 rows = the 20 shown on entry + hello and hi back + m1 and m2 from storage.
		assertEquals(24, a.getCount());
		assertEquals("m1", a.datas.getFirst().msg);
		assertFalse("nothing older: pull is switched off", chat.mucChatListView.refreshableView.isEnabled());

		// a room that ends in a few seconds: its title counts down and it closes
		String shortId = createRoom(peer("q").token, 3);
		MucRoomUtil.downNewRooms();
		final MUCRoomChat_ closing = open(shortId);
		final TextView title = closing.title_center;
		waitFor("time left shown", new Callable<Boolean>() {
			public Boolean call() {
				// The title shows the time left as a leading space then HH:MM:SS. By the time it
				// first appears, at most three seconds remain.
				return title.getText().toString().matches(" 00:00:0[0-3]");
			}
		});
		final String first = title.getText().toString();
		waitFor("title counts down", new Callable<Boolean>() {
			public Boolean call() {
				return !first.equals(title.getText().toString());
			}
		});
		waitFor("room closes at its end", new Callable<Boolean>() {
			public Boolean call() {
				return closing.isFinishing();
			}
		});
	}

	@Test
	public void historyReplacesShownRowsOnTheUiThreadOnly() throws Exception {
		final Peer p = peer("p");
		final String roomId = createRoom(p.token, 3600);
		MultiUserChat pm = join(p, roomId);
		say(p, pm, 0, "old");
		loginApp();
		// the history load is held back until a row has arrived and is shown
		final List<Runnable> held = new ArrayList<Runnable>();
		// Only tasks whose class name starts with the generated MucChatAdapter_ name are held
		// back, which includes its inner classes such as MucChatAdapter_$1. Every other task runs
		// on the default executor.
		BackgroundExecutor.setExecutor(new Executor() {
			public void execute(Runnable r) {
				if (r.getClass().getName().startsWith(MucChatAdapter_.class.getName())) {
					held.add(r);
				} else {
					BackgroundExecutor.DEFAULT_EXECUTOR.execute(r);
				}
			}
		});
		final MucChatAdapter a;
		try {
			a = open(roomId).mucChatListView.adapter;
			waitFor("room joined", new Callable<Boolean>() {
				public Boolean call() {
					return MucChatService.joinsRooms.containsKey(roomId);
				}
			});
		} finally {
			BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
		}
		say(p, pm, 0, "new");
		waitFor("arriving row shown", new Callable<Boolean>() {
			public Boolean call() {
				return a.getCount() > 0 && "new".equals(a.datas.getLast().msg);
			}
		});
		int shown = a.getCount();
		// The held history load runs on a plain thread, not the UI thread. The shown count must be
		// unchanged once that thread ends, and the history is swapped in only when the main looper
		// runs.
		Thread load = new Thread(held.get(0));
		load.start();
		load.join();
		assertEquals("rows the list draws are not changed off the UI thread", shown, a.getCount());
		waitFor("history and the new row", new Callable<Boolean>() {
			public Boolean call() {
				// 2 = the stored old message plus the live new one, with the history first.
				return a.getCount() == 2 && "old".equals(a.datas.getFirst().msg);
			}
		});
	}

	@Test
	public void roomImageAndVoiceMessages() throws Exception {
		Peer p = peer("p");
		final String roomId = createRoom(p.token, 3600);
		MultiUserChat pm = join(p, roomId);
		loginApp();
		// The test picture is downloaded to a file, and its path is placed in selectUploadPics;
		// opening the screen is then expected to upload it and send it as a room message.
		File pic = HttpUtil.urlToFile(api("/mask/image/pic_60x40.png"), true);
		Datas.selectUploadPics = new ArrayList<String>(Arrays.asList(pic.getPath()));
		final MUCRoomChat_ chat = open(roomId);
		waitFor("picture sent", new Callable<Boolean>() {
			public Boolean call() {
				// In these tests msgType 3 marks a picture, 4 a voice clip and 5 a kick.
				Muc m = DataUtils.query(Muc.class, "msgType=3");
				return m != null && m.sendok == 1;
			}
		});
		Muc img = DataUtils.query(Muc.class, "msgType=3");
		// A picture row's msg holds the local path, a newline and then the uploaded URL; only the
		// URL reaches the room, as checked two lines below.
		String url = img.msg.split("\n")[1];
		assertEquals(pic.getPath(), img.msg.split("\n")[0]);
		assertTrue(url, url.startsWith(api("/mask/files/")));
		// Downloading the uploaded file again yields the same bytes as the original picture.
		assertArrayEquals(Files.readAllBytes(pic.toPath()), Files.readAllBytes(HttpUtil.urlToFile(url, false).toPath()));
		assertEquals(url, pm.nextMessage(5000).getBody());
		final ImageView shown = (ImageView) row(chat, img.pid).findViewById(R.id.tv_content_img);
		waitFor("picture shown", new Callable<Boolean>() {
			public Boolean call() {
				return shown.getVisibility() == View.VISIBLE && shown.getDrawable() != null;
			}
		});

		// The clip's URL gets ?time=3, its length in seconds, which the row is expected to show as
		// 3''.
		String voice = HttpUtil.upload(speex(), null, 0, 0) + "?time=3";
		say(p, pm, 4, voice);
		waitFor("voice stored", new Callable<Boolean>() {
			public Boolean call() {
				return DataUtils.query(Muc.class, "msgType=4") != null;
			}
		});
		final MucChatView r = row(chat, DataUtils.query(Muc.class, "msgType=4").pid);
		waitFor("voice length shown", new Callable<Boolean>() {
			public Boolean call() {
				return "3''".equals(((TextView) r.findViewById(R.id.tv_content_voice_time)).getText().toString());
			}
		});
		// A one-element array, because the anonymous listener can only capture a final reference
		// yet must add to the running byte count.
		final int[] played = new int[1];
		ShadowAudioTrack.OnAudioDataWrittenListener ear = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				played[0] += data.length;
			}
		};
		// The listener is registered statically for all audio tracks, so it is removed in finally
		// to keep it out of later tests.
		ShadowAudioTrack.addAudioDataListener(ear);
		try {
			r.findViewById(R.id.tv_content_voice).performClick();
			waitFor("voice plays", new Callable<Boolean>() {
				public Boolean call() {
					return played[0] >= 8000; // half a second of 8 kHz 16-bit audio
				}
			});
		} finally {
			ShadowAudioTrack.removeAudioDataListener(ear);
		}
	}

	@Test
	public void voteOncePerRoomAndShare() throws Exception {
		final String roomId = createRoom(peer("p").token, 3600);
		loginApp();
		final MUCRoomChat_ chat = open(roomId);
		// An up vote from the app's user on a room that one peer created.
		chat.bar.findViewById(R.id.bar_up).performClick();
		waitFor("vote stored", new Callable<Boolean>() {
			public Boolean call() {
				return MucRoomDAO.findByRoomId(roomId).upnum == 1;
			}
		});
		MucRoom room = MucRoomDAO.findByRoomId(roomId);
		assertEquals(1, room.isPrised);
		// The room was created with 3600 s. Adding half an hour gives at most 5400000 ms left, and
		// the lower bound of 5340000 allows a minute between creation and this check.
		long left = room.endtime - System.currentTimeMillis();
		assertTrue("an up vote adds half an hour: " + left, left > 5340000 && left <= 5400000);
		idle();
		assertEquals("1", chat.bar.tv_prise_num.getText().toString());
		// About 1 h 29 min is left, so the title begins with " 01:".
		assertTrue(chat.title_center.getText().toString().startsWith(" 01:"));

		// A second vote in the same room, now a down vote, must be refused with the toast below.
		chat.bar.findViewById(R.id.bar_down).performClick();
		runServices();
		assertEquals("每个房间只能投一次票哦", ShadowToast.getTextOfLatestToast());
		// The server's first state entry still reads 1 and 0, so the refused down vote never
		// reached it.
		JSONArray state = new JSONArray(post("upstate.jspx", "")).getJSONArray(0);
		assertEquals(1, state.getInt(0));
		assertEquals(0, state.getInt(1));

		chat.bar.findViewById(R.id.bar_share).performClick();
		assertNotNull(chat.umShare.mController);
		assertTrue(chat.umShare.mController.shareContent.startsWith("闪族"));
	}

	@Test
	public void creatorKicksMemberByLongPressingTheAvatar() throws Exception {
		loginApp();
		// The app's own user creates the room, so the screen is the creator's. Two peers then
		// join, and only b is kicked.
		String roomId = createRoom(Globals.token, 3600);
		MucRoomUtil.downNewRooms();
		Peer b = peer("b"), c = peer("c");
		final MultiUserChat bm = join(b, roomId), cm = join(c, roomId);
		say(b, bm, 0, "b here");
		final MUCRoomChat_ chat = open(roomId);
		waitFor("member's text shown", new Callable<Boolean>() {
			public Boolean call() {
				return chat.mucChatListView.adapter.getCount() == 1;
			}
		});
		final MucChatView r = row(chat, chat.mucChatListView.adapter.datas.getFirst().pid);
		waitFor("row built", new Callable<Boolean>() {
			public Boolean call() {
				return "b here".equals(((TextView) r.findViewById(R.id.tv_content_char)).getText().toString());
			}
		});
		// A long press on the sender's avatar opens a dialog, and its kick option is clicked.
		r.findViewById(R.id.tv_face).performLongClick();
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.kick_out).performClick();
		assertFalse(d.isShowing());
		waitFor("member removed", new Callable<Boolean>() {
			public Boolean call() {
				return !bm.isJoined();
			}
		});
		// Only b leaves the room: c stays joined and the creator's screen stays open.
		assertTrue(cm.isJoined());
		assertFalse(chat.isFinishing());
		// the creator's own kick message is no chat row
		assertNull(DataUtils.query(Muc.class, "msgType=5"));
	}

	/** RecieveMucPacketDo on a member's side: others' text, a blocked sender, kicks of another member and of me. */
	@Test
	public void memberSideOfRoomPacketsKicksAndBlacklist() throws Exception {
		// The peer o owns the room, and c is a member; the app joins as a second member.
		final Peer owner = peer("o"), c = peer("c");
		final String roomId = createRoom(owner.token, 3600);
		MultiUserChat om = join(owner, roomId), cm = join(c, roomId);
		loginApp();
		final MUCRoomChat_ chat = open(roomId);
		waitFor("joined", new Callable<Boolean>() {
			public Boolean call() {
				return MucChatService.joinsRooms.containsKey(roomId);
			}
		});
		say(c, cm, 0, "from c");
		waitFor("c's text", hasRow("from c"));
		// The nick property that say sets (nick plus the id) is what the app stores as the row's
		// nickName.
		assertEquals("secret rooms show the sender's nick", "nick" + c.id, DataUtils.query(Muc.class, "msg=?", "from c").nickName);
		ApiImpl.addBlackList(c.id);
		say(c, cm, 0, "blocked");
		// Because the room delivers messages in order, the owner's later message proves the
		// blocked one had time to be handled before it is checked.
		say(owner, om, 0, "from owner");
		waitFor("owner's text", hasRow("from owner"));
		assertNull("a blocked sender's message is dropped", DataUtils.query(Muc.class, "msg=?", "blocked"));

		// For a msgType 5 message, the body carries the id of the member to remove.
		say(owner, om, 5, c.id);
		say(owner, om, 0, "still here");
		waitFor("shown after the kick", new Callable<Boolean>() {
			public Boolean call() {
				return "still here".equals(chat.mucChatListView.adapter.datas.getLast().msg);
			}
		});
		// The kicked member's stored rows are deleted.
		assertEquals("the kicked member's messages go", 0, DataUtils.list(Muc.class, null, "userId=?", c.id).size());
		assertFalse("another member's kick leaves me in the room", chat.isFinishing());
		assertNotNull(MucRoomDAO.findByRoomId(roomId));

		// a room's error without msgType (406: not an occupant) makes the app join again
		MultiUserChat joined = MucChatService.joinsRooms.get(roomId);
		// A forged error message from the room's JID without a msgType property. The app must
		// replace its MultiUserChat for the room with a new, joined one.
		Message refused = new Message();
		refused.setFrom(roomId + IxveraSettings.GROUP_DOMAIN);
		refused.setType(Message.Type.error);
		refused.setError(new XMPPError(XMPPError.Condition.no_acceptable));
		new RecievePacketListener().processPacket(refused);
		assertNotSame(joined, MucChatService.joinsRooms.get(roomId));
		assertTrue(MucChatService.joinsRooms.get(roomId).isJoined());

		// A kick naming the app's own user closes the screen, shows the toast and removes the room
		// from the local store.
		say(owner, om, 5, Globals.userId);
		waitFor("room closes", new Callable<Boolean>() {
			public Boolean call() {
				return chat.isFinishing();
			}
		});
		assertEquals("对不起，您已被踢出!", ShadowToast.getTextOfLatestToast());
		assertNull(MucRoomDAO.findByRoomId(roomId));
	}

	/** MucChatAdapter.mergePoints: the ranges of fetched messages ("$" = reaches the oldest). */
	@Test
	public void mergePointsKeepsFetchedRanges() throws Exception {
		final String roomId = createRoom(peer("p").token, 3600);
		loginApp();
		// an earlier visit stored r21..r40 and a range that no longer fits what is shown
		JSONArray stored = page(roomId, 21, 40);
		// Rows r21..r40 are stored as received messages (sendok 2), with the pid equal to the text
		// so that pids can be compared in the points strings.
		for (int i = 0; i < stored.length(); i++) {
			JSONArray row = stored.getJSONArray(i);
			Muc m = new Muc();
			m.jid = roomId;
			m.userId = row.getString(0);
			m.msg = row.getString(1);
			m.createAt = row.getLong(2);
			m.pid = row.getString(4);
			m.sendok = 2;
			m.save();
		}
		// Points hold ranges as "<oldest pid>~<newest pid>", joined by ";", with "$" standing for
		// the room's oldest message. The stored r25~r30 lies inside the shown rows.
		MucRoomDAO.updatePoints("r25~r30", roomId);
		MUCRoomChat_ chat = open(roomId);
		// The screen shows the 20 stored rows r21..r40.
		MucChatAdapter a = loaded(chat.mucChatListView.adapter);

		// With nothing fetched, the stale r25~r30 gives way and the points come out empty.
		assertEquals("", merge(a, roomId, new JSONArray(), false));
		// Fetching r11..r20 just below the shown r21..r40 gives the single range r11~r40.
		assertEquals("r11~r40", merge(a, roomId, page(roomId, 11, 20), false)); // first range
		assertEquals("r11~r45", merge(a, roomId, page(roomId, 41, 45), false)); // newer, inside the range
		// isTop true marks the fetch as reaching the oldest message, so the range start becomes $.
		assertEquals("$~r45", merge(a, roomId, page(roomId, 1, 10), true)); // older, reaching the oldest
		assertEquals("$~r50", merge(a, roomId, page(roomId, 46, 50), false));

		// the room opened again with an old range apart from the shown r31..r50
		MucRoomDAO.updatePoints("r1~r5", roomId);
		// A second adapter on the same activity reloads the newest 20 stored rows, r31..r50, along
		// with the points written just before.
		MucChatAdapter_ b = MucChatAdapter_.getInstance_(chat);
		b.initData(chat.room, chat.mucChatListView);
		try {
			loaded(b);
			assertEquals("r1~r5;r31~r50", merge(b, roomId, new JSONArray(), false)); // a new range
			assertEquals("r1~r5;r3~r50", merge(b, roomId, page(roomId, 3, 8), false));
			assertEquals("r1~r50", merge(b, roomId, new JSONArray(), false)); // overlapping ranges join
		} finally {
			// The extra adapter is released even when an assertion fails.
			b.onDestroy();
		}
		// a range from the oldest message, apart from the shown r31..r50, stays apart
		MucRoomDAO.updatePoints("$~r5", roomId);
		MucChatAdapter_ c = MucChatAdapter_.getInstance_(chat);
		c.initData(chat.room, chat.mucChatListView);
		try {
			loaded(c);
			assertEquals("$~r5;r31~r50", merge(c, roomId, new JSONArray(), false));
		} finally {
			c.onDestroy();
		}
	}

	@Test
	public void roomNotificationOpensTheRoom() throws Exception {
		String roomId = createRoom(peer("p").token, 3600);
		loginApp();
		NotificationUtil.mucroomNotification(roomId, roomId, "room", "hi");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under the room id's hashCode as its id.
		Notification n = shadowOf(nm).getNotification(roomId.hashCode());
		ActivityController<ShareCallback> cb = Robolectric.buildActivity(ShareCallback.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup();
		assertTrue(cb.get().isFinishing());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MUCRoomChat_.class.getName(), next.getComponent().getClassName());
		ActivityController<MUCRoomChat_> c = Robolectric.buildActivity(MUCRoomChat_.class, next).setup();
		opened.add(c);
		assertFalse(c.get().isFinishing());
		assertEquals(roomId, c.get().room.roomId);
		assertNull("the room clears its notification", shadowOf(nm).getNotification(roomId.hashCode()));
	}

	// ---------------------------------------------------------------- helpers

	private String createRoom(String token, int seconds) throws Exception {
		// seconds sets the room's lifetime on the server; the category is always 1 here.
		return new JSONObject(post("ofmucroom/create.json", "token=" + token + "&name=room&time=" + seconds + "&category=1"))
				.getString("roomId");
	}

	private MultiUserChat join(Peer p, String roomId) throws Exception {
		peers.add(xmpp(p));
		MultiUserChat m = new MultiUserChat(p.conn, roomId + IxveraSettings.GROUP_DOMAIN);
		// Zero history stanzas on join, so nextMessage returns only messages sent after joining,
		// such as the echoes that say waits for.
		DiscussionHistory none = new DiscussionHistory();
		none.setMaxStanzas(0);
		// The peer's id serves as its room nickname, and the join waits up to 5000 ms for the
		// room's answer.
		m.join(p.id, null, none, 5000);
		return m;
	}

	/** A peer's room message, as the app sends one; returns when the room has echoed it. */
	private void say(Peer p, MultiUserChat m, int msgType, String body) throws Exception {
		Message msg = m.createMessage();
		msg.setBody(body);
		// The same properties the app attaches (userId, nick, msgType), so the app handles the
		// message as one of its own kind.
		msg.setProperty("userId", p.id);
		msg.setProperty("nick", "nick" + p.id);
		msg.setProperty("msgType", msgType);
		m.sendMessage(msg);
		// Waiting for the echo also consumes it, so a later nextMessage on this chat returns the
		// next new message and not this one.
		assertNotNull("echo of " + body, m.nextMessage(5000));
		// so that the next message gets a later server time
		for (long t = System.currentTimeMillis(); System.currentTimeMillis() == t;) {
		}
	}

	private MUCRoomChat_ open(String roomId) {
		ActivityController<MUCRoomChat_> c = Robolectric.buildActivity(MUCRoomChat_.class,
				new Intent(app, MUCRoomChat_.class).putExtra("name", roomId)).setup();
		opened.add(c);
		return c.get();
	}

	private static int rows(String roomId) {
		return DataUtils.list(Muc.class, null, "jid=?", roomId).size();
	}

	private Callable<Boolean> hasRow(final String msg) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return DataUtils.query(Muc.class, "msg=?", msg) != null;
			}
		};
	}

	/** The list row of a message, scrolled into view as a user would. */
	private MucChatView row(final MUCRoomChat_ chat, final String pid) throws Exception {
		final ListView lv = chat.mucChatListView.listView;
		final MucChatView[] found = new MucChatView[1];
		waitFor("row " + pid, new Callable<Boolean>() {
			public Boolean call() {
				List<Muc> d = chat.mucChatListView.adapter.datas;
				for (int i = 0; i < d.size(); i++) {
					if (pid.equals(d.get(i).pid)) {
						// Scrolls the message's position into view, because the list only builds
						// rows for visible positions.
						lv.setSelection(i);
					}
				}
				// Idles so the list lays out its children before they are searched.
				idleFor(20);
				for (int i = 0; i < lv.getChildCount(); i++) {
					View v = lv.getChildAt(i);
					// Row views carry their Muc as the tag, so the matching pid identifies the
					// row.
					if (v.getTag() instanceof Muc && pid.equals(((Muc) v.getTag()).pid)) {
						found[0] = (MucChatView) v;
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** A finger pulling the list down from its top. */
	private static void pull(SwipeRefreshLayout srl) {
		// All events share one down time. The finger goes down at y 10, moves in steps of 60 px to
		// y 1000 over about a second, then lifts.
		long t = SystemClock.uptimeMillis();
		float x = srl.getWidth() / 2f;
		srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 60; y <= 1000; y += 60) {
			srl.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, 1000, 0));
	}

	/** A short Ogg-Speex recording (silence), as RecordHelper writes one. */
	private File speex() throws Exception {
		File f = new File(app.getCacheDir(), "peer.spx");
		SpeexEncoder enc = new SpeexEncoder();
		// Narrowband mode 0, quality 8, 8000 Hz, one channel.
		enc.init(0, 8, 8000, 1);
		OggSpeexWriter w = new OggSpeexWriter(0, 8000, 1, 1, false);
		w.open(f);
		w.writeHeader("test");
		byte[] packet = new byte[1024];
		// 50 frames of 160 silent samples make 8000 samples, which is one second at 8 kHz.
		for (int i = 0; i < 50; i++) {
			enc.processData(new short[160], 0, 160);
			// getProcessedData copies the encoded frame into packet and returns its length.
			w.writePacket(packet, 0, enc.getProcessedData(packet, 0));
		}
		w.close();
		return f;
	}

	/** Server rows [userId, text, createAt, msgType, pid] for r<from>..r<to>, one second apart. */
	private JSONArray page(String roomId, int from, int to) {
		JSONArray a = new JSONArray();
		// Rows are added from the newest to the oldest, so page(…, 11, 20) lists r20 first and r11
		// last.
		for (int i = to; i >= from; i--) {
			// Each row's pid equals its text, and its time is base plus i seconds, so higher
			// numbers are newer.
			a.put(new JSONArray(Arrays.asList("u" + roomId, "r" + i, base + i * 1000L, 0, "r" + i)));
		}
		return a;
	}

	private MucChatAdapter loaded(final MucChatAdapter a) throws Exception {
		waitFor("stored rows shown", new Callable<Boolean>() {
			public Boolean call() {
				// A loaded screen shows 20 rows, the size of the first page.
				return a.getCount() == 20;
			}
		});
		return a;
	}

	private static String merge(MucChatAdapter a, String roomId, JSONArray chats, boolean isTop) {
		// The merge posts its result to the main looper, so idling lets the stored points catch up
		// before they are read.
		a.updateHttpLoadData(chats, isTop);
		idle();
		return MucRoomDAO.findByRoomId(roomId).points;
	}
}
