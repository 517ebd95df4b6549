/*
 * Drives NewMsgListActivity_ under Robolectric over rows the helpers put into the store. Chat
 * conversations are inserted as a Chat plus the list entry from updateMsgList; rooms as a MucRoom
 * plus a Msg entry. Every test first calls loginApp and builds the activity. It then reads the
 * visible rows through rows, acts on them through click, longClick or raw touch events, and checks
 * which intents were started, which dialogs or toasts appeared, and what remains in the store.
 * rows and click call idle before returning so pending list refreshes are drawn first.
 */
package me.ixvera.groups;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.activity.SingleChatActivity_;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.service.MucChatService_;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.groups.activity.MUCRoomChat_;
import me.ixvera.groups.activity.NewMsgListActivity_;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message list: open a conversation, pin, delete, clear all. */
public class MessageListTest extends AppTestBase {

	@Test
	public void openPinDeleteAndClear() throws Exception {
		loginApp();
		chatRow("u1", "一", 1000);
		chatRow("u2", "二", 2000);
		roomRow("100001", "房间消息", 3000, System.currentTimeMillis() + 3600000);
		NewMsgListActivity_ a = Robolectric.buildActivity(NewMsgListActivity_.class).setup().get();
		ListView lst = (ListView) a.findViewById(R.id.lst_newmsg);
		// Rows are ordered newest first by createAt: the room at 3000, then 2000, then 1000.
		assertEquals(Arrays.asList("房间消息", "二", "一"), rows(lst));

		// Position 2 is the oldest chat, u1. A chat row opens SingleChatActivity_ with sessionId
		// "0", while a room row opens MUCRoomChat_ named by its roomId.
		click(lst, 2);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(SingleChatActivity_.class.getName(), open.getComponent().getClassName());
		assertEquals("u1", open.getStringExtra("userId"));
		assertEquals("0", open.getStringExtra("sessionId"));
		click(lst, 0);
		open = shadowOf(a).getNextStartedActivity();
		assertEquals(MUCRoomChat_.class.getName(), open.getComponent().getClassName());
		assertEquals("100001", open.getStringExtra("name"));

		// Pinning the bottom row moves it above newer rows. Deleting a row then removes u2's Chat
		// rows from the store as well as its list entry, and leaves u1's rows untouched.
		longClick(lst, 2, R.id.tv_toTop);
		assertEquals(Arrays.asList("一", "房间消息", "二"), rows(lst));
		longClick(lst, 2, R.id.tv_delete);
		assertEquals(Arrays.asList("一", "房间消息"), rows(lst));
		assertTrue(DataUtils.list(Chat.class, null, "jid=?", "u2").isEmpty());
		assertEquals(1, DataUtils.list(Chat.class, null, "jid=?", "u1").size());

		// btn_next clears everything at once: the list, every Msg and Chat row, and the unread
		// total.
		a.findViewById(R.id.btn_next).performClick();
		assertEquals(0, rows(lst).size());
		assertTrue(DataUtils.list(Msg.class, null, "").isEmpty());
		assertTrue(DataUtils.list(Chat.class, null, "").isEmpty());
		assertEquals(0, Globals.msgUnRead);
		passesOtherKeys(a);
	}

	@Test
	public void roomRowsOpenOnlyWhileLiveAndDeleteLeavesTheRoom() throws Exception {
		loginApp();
		// One room has already ended and one ends in an hour. The live one sorts first because of
		// its later createAt.
		roomRow("100002", "过期房间", 1000, System.currentTimeMillis() - 1000);
		roomRow("100003", "还开着", 2000, System.currentTimeMillis() + 3600000);
		NewMsgListActivity_ a = Robolectric.buildActivity(NewMsgListActivity_.class).setup().get();
		ListView lst = (ListView) a.findViewById(R.id.lst_newmsg);
		assertEquals(Arrays.asList("还开着", "过期房间"), rows(lst));
		// Tapping the expired room starts nothing and shows the expiry toast instead.
		click(lst, 1);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("房间已过期", ShadowToast.getTextOfLatestToast());

		// Deleting a room row drops the MucRoom row and starts MucChatService_ with the quit
		// action, carrying the roomId in ROOM_EXTRA.
		longClick(lst, 0, R.id.tv_delete);
		assertEquals(Arrays.asList("过期房间"), rows(lst));
		assertNull(MucRoom.findByRoomId("100003"));
		Intent quit = shadowOf(app).getNextStartedService();
		assertEquals(MucChatService_.ACTION_DO_QUIT_XMPP_ROOM, quit.getAction());
		assertEquals("100003", quit.getStringExtra(MucChatService_.ROOM_EXTRA));
	}

	@Test
	public void releasingALongPressOpensNothing() throws Exception {
		loginApp();
		chatRow("u1", "一", 1000);
		NewMsgListActivity_ a = Robolectric.buildActivity(NewMsgListActivity_.class).setup().get();
		ListView lst = (ListView) a.findViewById(R.id.lst_newmsg);
		assertEquals(1, rows(lst).size());
		View row = lst.getChildAt(0);
		// Holding the press past both the tap and long-press timeouts opens the long-press dialog.
		// The ACTION_UP that follows must not also count as a tap on the row.
		touch(lst, row, MotionEvent.ACTION_DOWN);
		idleFor(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		touch(lst, row, MotionEvent.ACTION_UP);
		idle();
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	// --- helpers ---

	/** A received chat message and its conversation row, as RecieveChatPacketDo stores them. */
	private static void chatRow(String userId, String text, long at) {
		// updateMsgList creates the conversation entry the list shows. Its last argument, "0", is
		// the value later seen as the sessionId extra when the row is opened.
		Chat c = new Chat();
		c.jid = userId;
		c.pid = "pid-" + userId;
		c.msg = text;
		c.createAt = at;
		c.sendok = Enums.MsgState.receive.val;
		c.insert();
		c.updateMsgList(userId, 1, Enums.ChatType.chat, false, false, "0");
	}

	/** A room and its conversation row, as MucChatService's watcher stores them. */
	private static void roomRow(String roomId, String text, long at, long endtime) {
		IxveraSettings.MUCRoomChat = MUCRoomChat_.class; // set by the splash screen
		// A room's list entry is a Msg whose userId and roomId are both the room id, with chatType
		// muc. The MucRoom endtime decides whether tapping the row opens the room.
		MucRoom r = new MucRoom();
		r.roomId = roomId;
		r.description = "房间" + roomId;
		r.endtime = endtime;
		r.insert();
		Msg m = new Msg();
		m.userId = roomId;
		m.roomId = roomId;
		m.chatType = Enums.ChatType.muc.val;
		m.msg = text;
		m.createAt = at;
		m.unread = 1;
		m.insert();
	}

	/** The last lines shown in the list, top to bottom. */
	private static List<String> rows(ListView lst) {
		// Only the list's child views are read, so every row counts only if the whole list fits on
		// screen.
		idle();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < lst.getChildCount(); i++) {
			texts.add(((TextView) lst.getChildAt(i).findViewById(R.id.tv_new_msg_content)).getText().toString());
		}
		return texts;
	}

	private static void click(ListView lst, int pos) {
		lst.performItemClick(lst.getChildAt(pos), pos, 0);
		idle();
	}

	/** Long-presses a row and taps a button of the dialog it opens. */
	private static void longClick(ListView lst, int pos, int button) {
		// The long-click listener is called directly instead of simulating a press. The latest
		// dialog must be open before the button tap and closed after it.
		lst.getOnItemLongClickListener().onItemLongClick(lst, lst.getChildAt(pos), pos, 0);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		d.findViewById(button).performClick();
		assertTrue(!d.isShowing());
	}

	private static void touch(View list, View row, int action) {
		long t = SystemClock.uptimeMillis();
		// One event is built at the row's centre in the list's coordinates and recycled after
		// dispatch, because obtain takes events from a shared pool.
		MotionEvent e = MotionEvent.obtain(t, t, action, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}
}
