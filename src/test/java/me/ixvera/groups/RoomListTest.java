/*
 * Exercises the app's main screens and its background service under Robolectric: the tab host and
 * its unread badge, the hot and new room lists with their countdowns, expiry and deletion, the
 * area room list, and IxveraService's refresh and purge of expired rooms. Peers from AppTestBase
 * create rooms on the server over HTTP. The lists are then refreshed with pull, which waits until
 * the adapter holds the expected count and the shared background pool is idle. Two checks read
 * private state by reflection: LocalBroadcastManager's receiver lists and the service's timer
 * task.
 */
package me.ixvera.groups;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.event.MucRoomUpstateAllEvent;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.service.IxveraXMPPConnect;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.groups.activity.CreateRoomActivity_;
import me.ixvera.groups.activity.NewMsgListActivity_;
import me.ixvera.groups.activity.PrefectureActivity_;
import me.ixvera.groups.activity.TabHostMainActivity_;
import me.ixvera.groups.activity.TabsMainActivity_;
import me.ixvera.groups.service.IxveraService;
import me.ixvera.groups.view.MucRoomList;

import org.androidannotations.api.BackgroundExecutor;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Tabs and unread count, room lists, area rooms, the background room service. */
public class RoomListTest extends AppTestBase {

	@Test
	public void tabsOpenNamedTabAndCountUnread() throws Exception {
		loginApp();
		// A conversation row with 2 unread messages is stored before the tabs open, so the badge
		// starts at 2.
		Msg old = new Msg();
		old.userId = "10099";
		old.roomId = "0";
		old.chatType = 2;
		old.unread = 2;
		old.insert();
		// The currTab extra names the tab to select when the tab host opens.
		Intent i = new Intent(app, TabHostMainActivity_.class).putExtra("currTab", "msg");
		TabHost host = Robolectric.buildActivity(TabHostMainActivity_.class, i).setup().get().getTabHost();
		assertEquals("msg", host.getCurrentTabTag());
		ShadowTabHost.ShadowTabSpec msgTab = shadowOf(shadowOf(host).getSpecByTag("msg"));
		assertEquals(NewMsgListActivity_.class.getName(), msgTab.getContentAsIntent().getComponent().getClassName());
		final TextView badge = (TextView) msgTab.getIndicatorAsView().findViewById(R.id.tab_badge);
		assertEquals("2", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		// Builds "ShortClassName/action;" for each started service, so one string can be searched
		// for both expected services.
		String started = "";
		for (Intent s : shadowOf(app).getAllStartedServices()) {
			started += s.getComponent().getShortClassName() + "/" + s.getAction() + ";";
		}
		assertTrue(started, started.contains("IxveraService/null;") && started.contains("MucChatService_/doWatchMucMsgChange;"));

		// a peer's chat arrives once the started services have logged the app in
		Peer p = peer("dev-peer");
		// A direct chat addressed to the app user's JID on the XMPP domain.
		Message m = new Message(Globals.userId + "@" + IxveraSettings.OPENFIRE_DOMAIN, Message.Type.chat);
		m.setBody("你好");
		m.setProperty("msgType", 0);
		xmpp(p).sendPacket(m);
		// One incoming chat raises the badge from 2 to 3.
		waitFor("badge 3", new Callable<Boolean>() {
			public Boolean call() {
				return "3".equals(badge.getText().toString());
			}
		});
		assertTrue(IxveraXMPPConnect.conn.isAuthenticated());

		// a name written late through an older copy of the row keeps the message counted meanwhile
		Chat more = new Chat();
		more.msg = "在吗";
		more.updateMsgList("10099", 1, Enums.ChatType.chat, false, false, "0");
		// old still holds unread 2 in memory. Writing the nickname through it must change only the
		// name, not set the stored count back to that value.
		old.updateNickname("小林");
		Msg row = DataUtils.query(Msg.class, "userId=?", "10099");
		assertEquals(3, row.unread);
		assertEquals("小林", row.getMsgListTitle());
	}

	@Test
	public void roomListsRefreshCountDownDropExpiredAndDelete() throws Exception {
		loginApp();
		Peer a = peer("dev-a");
		final String roomA = room(a, "甲", 3600, 1);
		String roomB = room(peer("dev-b"), "乙", 3600, 3); // in the area 同城
		// Peer a joins room A and posts once, so A has the most messages of the rooms created
		// here.
		MultiUserChat muc = new MultiUserChat(xmpp(a), roomA + "@conference." + IxveraSettings.OPENFIRE_DOMAIN);
		muc.join(a.id);
		muc.sendMessage("hi");
		assertNotNull(muc.nextMessage(5000));

		ActivityController<TabsMainActivity_> ctl = Robolectric.buildActivity(TabsMainActivity_.class).setup();
		TabsMainActivity_ main = ctl.get();
		idle();
		MucRoomList hot = (MucRoomList) main.tabsList[0];
		final MucRoomList news = (MucRoomList) main.tabsList[1];
		// Index 0 holds the hot list and index 1 the new list.
		pull(hot, 2);
		assertEquals(roomA, hot.adapter.mucDatas.get(0).roomId); // most messages first

		// A room that lasts 4 seconds, used to watch a countdown reach zero.
		final String roomC = room(peer("dev-c"), "丙", 4, 1);
		main.findViewById(R.id.text3).performClick();
		idle();
		// Before any pull, the new list holds rooms A and B.
		assertEquals(2, news.adapter.getCount());
		pull(news, 3);
		assertEquals(roomC, news.adapter.mucDatas.get(0).roomId); // newest first
		assertEquals(roomB, news.adapter.mucDatas.get(1).roomId);
		final MucRoom c = news.adapter.mucDatas.get(0);
		waitFor("countdown", new Callable<Boolean>() {
			public Boolean call() {
				idleFor(20);
				// Each row's timer text is tagged "timer_" followed by the room's _id.
				TextView t = (TextView) news.findViewWithTag("timer_" + c._id);
				return t != null && t.getText().toString().matches("00:00:0[0-4]");
			}
		});
		waitFor("expired room dropped", new Callable<Boolean>() {
			public Boolean call() {
				// The expired room C is dropped, so the count falls back from 3 to 2.
				return news.adapter.getCount() == 2;
			}
		});
		idleFor(20);
		// With C gone, B is first, and it has just under an hour left.
		TextView timerB = (TextView) news.findViewWithTag("timer_" + news.adapter.mucDatas.get(0)._id);
		assertTrue(timerB.getText().toString(), timerB.getText().toString().matches("00:59:[0-5]\\d"));
		// the area room's tag shows the area's icon, fetched in the background
		final TextView areaTag = (TextView) news.room_list.getChildAt(0).findViewById(R.id.found_tag);
		assertEquals("同城", areaTag.getText().toString());
		waitFor("area icon", new Callable<Boolean>() {
			public Boolean call() {
				return areaTag.getCompoundDrawables()[0] != null;
			}
		});
		// rows bound again keep one "refreshui" receiver each
		int receivers = refreshReceivers();
		news.adapter.notifyDataSetChanged();
		idleFor(20);
		assertEquals(receivers, refreshReceivers());

		// a finger held on the first row, then lifted: the delete dialog opens, not the room
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		View cover = news.room_list.getChildAt(0).findViewById(R.id.rl_secret_cover);
		CreateRoomTest.touch(cover, MotionEvent.ACTION_DOWN, true);
		// The finger is held longer than the long-press timeout.
		idleFor(ViewConfiguration.getLongPressTimeout() + 100);
		CreateRoomTest.touch(cover, MotionEvent.ACTION_UP, true);
		idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.tv_delete).performClick();
		idle();
		// Deleting B leaves only A in the list and removes B from the local store.
		assertEquals(1, news.adapter.getCount());
		assertEquals(roomA, news.adapter.mucDatas.get(0).roomId);
		assertNull(MucRoom.findByRoomId(roomB));
		assertFalse(d.isShowing());

		// the background service purges the last shown room: its row goes
		IxveraService.cleanExpiredMsg(roomA);
		// The bus event makes the list reload from the store, which no longer holds A after the
		// purge.
		Consts.BUS.post(new MucRoomUpstateAllEvent());
		idleFor(20);
		assertEquals(0, news.adapter.getCount());
		passesOtherKeys(main);
		// Destroying the activity is expected to end one timer thread.
		final int timers = timerThreads() - 1;
		ctl.destroy(); // leaves the static bus and stops the countdown timer
		waitFor("countdown timer stopped", new Callable<Boolean>() {
			public Boolean call() {
				return timerThreads() <= timers;
			}
		});
	}

	@Test
	public void areaListsItsRoomsAndCreatesInIt() throws Exception {
		String inArea = room(peer("dev-a"), "区内", 3600, 3);
		// A room with category -3 is listed with area 3 and comes first.
		String secret = room(peer("dev-b"), "区内秘密", 3600, -3);
		room(peer("dev-c"), "首页", 3600, 1);
		loginApp();
		Intent i = new Intent(app, PrefectureActivity_.class).putExtra("PrefectureNum", "3")
				.putExtra("PrefectureName", "海淀");
		ActivityController<PrefectureActivity_> ctl = Robolectric.buildActivity(PrefectureActivity_.class, i).setup();
		PrefectureActivity_ area = ctl.get();
		assertEquals("海淀", ((TextView) area.findViewById(R.id.title_center)).getText().toString());
		MucRoomList rooms = (MucRoomList) area.findViewById(R.id.prefecture_rooms);
		// Only the two rooms of area 3 appear; the category 1 room does not.
		assertEquals(2, rooms.adapter.getCount());
		assertEquals(secret, rooms.adapter.mucDatas.get(0).roomId);
		assertEquals(inArea, rooms.adapter.mucDatas.get(1).roomId);

		// a room with a voice clip, new in the area, comes with a pull; its row keeps the whole bar
		String voiced = new JSONObject(post("ofmucroom/create.json", "token=" + peer("dev-d").token
				+ "&name=有声&time=3600&endImage=&category=3&endAudio=a.spx%3Ftime%3D5")).getString("roomId");
		pull(rooms, 3);
		assertEquals(voiced, rooms.adapter.mucDatas.get(0).roomId);
		idleFor(20);
		View row = rooms.room_list.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.play).getVisibility());
		// A positive width means the share button was laid out inside the row.
		assertTrue(row.findViewById(R.id.bar_share).getWidth() > 0);

		// The create button passes on the area's number and name.
		area.findViewById(R.id.btn_create).performClick();
		Intent next = shadowOf(area).getNextStartedActivity();
		assertEquals(CreateRoomActivity_.class.getName(), next.getComponent().getClassName());
		assertEquals("3", next.getStringExtra("PrefectureNum"));
		assertEquals("海淀", next.getStringExtra("PrefectureName"));
		ctl.destroy();
	}

	@Test
	public void serviceRefreshesStateAndPurgesExpiredRooms() throws Exception {
		// e1 lasts only 2 seconds and is meant to expire before the service runs.
		final String e1 = room(peer("dev-a"), "过期", 2, 1);
		final String live = room(peer("dev-c"), "长", 3600, 1);
		loginApp();
		// One up vote on the live room, which the service's refresh must bring into the local
		// store as upnum 1.
		post("ofmucroom/updown.json", "token=" + peer("dev-d").token + "&roomId=" + live + "&num=1");
		// Created after login, so only a fetch of new rooms could store it locally.
		final String later = room(peer("dev-e"), "新", 3600, 1);
		final File pic = BaseApplication.getCacheFile("expired.jpg");
		// An empty local file, standing as the picture the expired room's row points to; it must
		// be deleted with the room.
		new FileOutputStream(pic).close();
		Muc muc = new Muc();
		muc.jid = e1;
		muc.msgType = 3;
		muc.msg = pic.getAbsolutePath() + "\n" + api("/mask/files/expired.jpg");
		muc.insert();
		Muc empty = new Muc(); // a voice row with no body
		empty.jid = e1;
		empty.msgType = 4;
		empty.msg = "";
		empty.insert();
		// Conversation rows for both rooms: only e1's must be removed.
		for (String id : new String[] { e1, live }) {
			Msg msg = new Msg();
			msg.userId = id;
			msg.roomId = id;
			msg.chatType = 1;
			msg.insert();
		}
		// on Wi-Fi with the app in front
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A running task with the tab host on top, so the app counts as being in the foreground.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, TabHostMainActivity_.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		final long end = MucRoom.findByRoomId(e1).endtime;
		waitFor("rooms expire", new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		});

		// The service starts only after e1's end has passed.
		app.startService(new Intent(app, IxveraService.class));
		waitFor("expired room purged", new Callable<Boolean>() {
			public Boolean call() {
				return MucRoom.findByRoomId(e1) == null;
			}
		});
		assertFalse(pic.exists());
		assertEquals(0, DataUtils.list(Muc.class, null, "jid=?", e1).size());
		assertNull(DataUtils.query(Msg.class, "roomId=?", e1));
		assertNotNull(DataUtils.query(Msg.class, "roomId=?", live));
		assertEquals(1, MucRoom.findByRoomId(live).upnum);
		assertNull(MucRoom.findByRoomId(later)); // new rooms are fetched only when more than one expired

		// a destroyed service leaves none of its timer work behind
		IxveraService destroyed = Robolectric.buildService(IxveraService.class).create().destroy().get();
		// TimerTask.cancel returns true only if it stopped a pending run, so false shows that
		// destroy had already cancelled the task.
		Field timerTask = IxveraService.class.getDeclaredField("task");
		timerTask.setAccessible(true);
		assertFalse("its task was still scheduled", ((TimerTask) timerTask.get(destroyed)).cancel());
	}

	/** A room created on the server by a peer; returns its id. */
	private String room(Peer p, String name, int seconds, int category) throws Exception {
		// endImage is sent empty; category selects the list or area where the room shows up.
		JSONObject r = new JSONObject(post("ofmucroom/create.json", "token=" + p.token + "&name=" + name
				+ "&time=" + seconds + "&endImage=&category=" + category));
		return r.getString("roomId");
	}

	/** Receivers of the "refreshui" broadcast that room rows register. */
	@SuppressWarnings("unchecked")
	private int refreshReceivers() throws Exception {
		// mActions maps each action to the list of receivers registered for it.
		Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
		actions.setAccessible(true);
		List<?> list = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(app))).get("refreshui");
		return list == null ? 0 : list.size();
	}

	/** Pulls the list to refresh and waits until it holds count rooms and no download runs. */
	private void pull(final MucRoomList list, final int count) throws Exception {
		list.onRefresh();
		idleFor(1000);
		// The AndroidAnnotations default executor is a thread pool, so its active count and queue
		// show whether any download is still running.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundExecutor.DEFAULT_EXECUTOR;
		waitFor("list of " + count, new Callable<Boolean>() {
			public Boolean call() {
				return list.adapter.getCount() == count && pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
			}
		});
	}
}
