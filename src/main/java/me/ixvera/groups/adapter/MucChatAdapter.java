/*
 * Backs a group-chat message list: it pulls pages of messages from the server, stores each one in
 * the local database, and shows them from the in-memory datas list. appendMuc keeps that list free
 * of duplicate pids and re-sorts it after each change. initData must run first, since it sets room
 * and listView, starts the first load and registers for bus events about received, deleted and
 * confirmed messages. room.points records which spans of history have been fetched, as ranges
 * "from~to" joined by ";", and mergePoints updates it after each server page.
 */
package me.ixvera.groups.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.LinkedList;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.adapter.ChatAbstractAdapter;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.data.MucDAO;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.data.MucRoomDAO;
import me.ixvera.chatbase.event.DelMucEvent;
import me.ixvera.chatbase.event.RecieveMuc;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.groups.events.MucRoomBarEvent;
import me.ixvera.groups.events.MucSendOKEvent;
import me.ixvera.groups.view.MucChatListView;
import me.ixvera.groups.view.MucChatView;
import me.ixvera.groups.view.MucChatView_;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EBean
public class MucChatAdapter extends ChatAbstractAdapter {

	private static final String TAG = "MucChatAdapter";
	@RootContext
	Context context;

	/**
	 * Reloaded from the database in initData; every query and every incoming message is checked
	 * against its roomId.
	 */
	MucRoom room;
	public LinkedList<Muc> datas = new LinkedList<Muc>();

	private boolean loadTopData = false;

	/**
	 * True while the last local page was full (20 rows), so another page may exist; loadLocalData
	 * does nothing once it is false.
	 */
	public boolean moreLocal = true;
	/**
	 * Set from the size of the last server page: true only when it held 20 rows.
	 */
	boolean moreHttp;

	/**
	 * Reports only on local history; moreHttp is not consulted.
	 */
	public boolean haveMoreData() {
		return this.moreLocal;
	}

	@Override
	public int getCount() {
		return datas != null ? datas.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	MucChatListView listView;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuses a recycled row when given one; listView is set only by initData, so rows cannot
		// be built before that call.
		MucChatView chatView;
		if (convertView == null) {
			chatView = MucChatView_.build(context);
		} else {
			chatView = (MucChatView) convertView;
		}

		chatView.buildView(room, datas.get(position), position, datas,
				mSelectPhotos, listView.listView);

		return chatView;
	}

	public void loadMucMore() {

		if (moreLocal) {
			loadLocalData();
		}
	}

	/**
	 * Fetches the newest page from lastTwenty.jspx, each row an array read as userId, message,
	 * createAt, msgType and pid at indexes 0 to 4. When the page is full (20 rows) a gap may lie
	 * between the newest stored message and the page's last row, so prePid and lastPid are kept
	 * and loadMoreHttpMucData asks for what lies between them once the page is saved.
	 */
	@Background
	public void loadHttpMucData() {

		try {

			String prePid = "";
			String lastPid = null;
			String html = HttpUtil.post("lastTwenty.jspx", "name="
					+ room.roomId,false);
			if (html != null && html.trim().length() > 0) {

				JSONArray chats = new JSONArray(html);
				if (chats != null && chats.length() == 20) {

					// Taken before the page is saved, so it is the newest message stored before
					// this fetch.
					Muc muc = DataUtils.query(Muc.class, Muc.CONTENT_URI,
							null, "jid=? ", new String[] { room.roomId },
							"createAt desc limit 0,1");
					if (muc != null) {
						prePid = muc.pid;
					}
					lastPid = chats.getJSONArray(chats.length() - 1)
							.getString(4);
				}
				if (chats != null) {

					for (int i = 0; i < chats.length(); i++) {

						JSONArray row = chats.getJSONArray(i);
						String pid = row.getString(4);
						// A row already stored under this pid is overwritten instead of
						// duplicated.
						Muc muc = DataUtils.query(Muc.class, "pid=?", pid);
						if (muc == null) {
							muc = new Muc();
						}
						muc.jid = room.roomId;
						muc.userId = row.getString(0);
						muc.msg = row.getString(1);
						muc.createAt = row.getLong(2);
						muc.msgType = row.getInt(3);
						muc.pid = pid;
						if (Globals.userId.equals(muc.userId)) {
							muc.sendok = Enums.MsgState.sendOk.val;
						} else {
							muc.sendok = Enums.MsgState.receive.val;
						}

						// Rows for which chekBlackList returns true are not saved and so never
						// appear.
						if (!muc.chekBlackList()) {
							muc.save();
						}
					}
					// Rebuilds the shown list from the database so the saved rows appear; in the
					// generated subclass this runs on the UI thread.
					reloadLocalData();
				}

				if (lastPid != null && lastPid.trim().length() > 0) {
					loadMoreHttpMucData(prePid, lastPid);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Runs on the calling thread, the background thread of loadHttpMucData. It saves rows the same
	 * way but does not refresh the shown list itself.
	 */
	public void loadMoreHttpMucData(String prePid, String lastPid) {
		try {
			String html = HttpUtil.post("greatThan.jspx", "name=" + room.roomId
					+ "&prPid=" + prePid + "&lastPid=" + lastPid,false);
			if (html != null && html.trim().length() > 0) {
				JSONArray chats = new JSONArray(html);
				if (chats != null) {
					for (int i = 0; i < chats.length(); i++) {

						JSONArray row = chats.getJSONArray(i);
						String pid = row.getString(4);
						Muc muc = DataUtils.query(Muc.class, "pid=?", pid);
						if (muc == null) {
							muc = new Muc();
						}
						muc.jid = room.roomId;
						muc.userId = row.getString(0);
						muc.msg = row.getString(1);
						muc.createAt = row.getLong(2);
						muc.msgType = row.getInt(3);
						muc.pid = pid;
						if (Globals.userId.equals(muc.userId)) {
							muc.sendok = Enums.MsgState.sendOk.val;
						} else {
							muc.sendok = Enums.MsgState.receive.val;
						}

						if (!muc.chekBlackList()) {
							muc.save();
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Pages through server history. A prev of "$" means the range already reaches the start, so
	 * the server is not asked. When last equals prev, prPid is sent blank. An empty last asks for
	 * the first page, whose reply is an object: its "room" array holds the remaining time in
	 * milliseconds, then the values stored as upnum and downnum, and a remaining time of 0 marks
	 * the room as ended and stops here.
	 */
	@Background
	public void loadHttpMucData(String last, String prev, boolean isPrepareQuery) {

		try {
			String prevv = prev;

			if ("$".equals(prevv)) {
				moreHttp = false;
				return;
			} else if (last != null && prev != null && prev.equals(last)) {
				prevv = "";
			}
			String html = HttpUtil.post("mucChat.jspx", "lastPid=" + last
					+ "&prPid=" + prevv + "&name=" + room.roomId,false);

			JSONArray chats = null;
			if (last.length() == 0) {
				JSONObject obj = new JSONObject(html);
				JSONArray rooms = obj.getJSONArray("room");
				if (rooms.getLong(0) == 0) {
					room.endtime = 0l;
					MucRoomDAO.updateEndtime(room.roomId, 0l);
					return;
				}
				room.endtime = System.currentTimeMillis() + rooms.getLong(0);
				room.upnum = rooms.getInt(1);
				room.downnum = rooms.getInt(2);

				MucRoomDAO.updateEndtime(room.roomId, room.endtime);

				if (obj.has("chats")) {
					chats = obj.getJSONArray("chats");
				} else {
					chats = new JSONArray();
				}
				Consts.BUS.post(new MucRoomBarEvent());
			} else {
				chats = new JSONArray(html);
			}
			// A full page on a prepare query replaces what is shown; the list is cleared on the UI
			// thread, before updateHttpLoadData runs there.
			if (isPrepareQuery && chats.length() == 20) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						datas.clear();
						notifyDataSetChanged();
					}
				});
			}
			// isTop holds when the page is short and no prev bound was sent, so the span reaches
			// the start of history: for example 7 rows with prevv "" gives true, and mergePoints
			// then starts the range at "$".
			updateHttpLoadData(chats, chats.length() < 20
					&& prevv.length() == 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves and shows each row, sets moreHttp from the page size, merges the fetched span into
	 * room.points, then scrolls to index chats.length() - 1. Refreshing is switched off even when
	 * a step throws.
	 */
	@UiThread
	public void updateHttpLoadData(JSONArray chats, boolean isTop) {
		try {

			if (chats.length() > 0) {
				for (int i = 0; i < chats.length(); i++) {

					JSONArray row = chats.getJSONArray(i);
					String pid = row.getString(4);
					Muc muc = DataUtils.query(Muc.class, "pid=?", pid);
					if (muc == null) {
						muc = new Muc();
					}
					muc.jid = room.roomId;
					muc.userId = row.getString(0);
					muc.msg = row.getString(1);
					muc.createAt = row.getLong(2);
					muc.msgType = row.getInt(3);
					muc.pid = pid;
					if (Globals.userId.equals(muc.userId)) {
						muc.sendok = Enums.MsgState.sendOk.val;
					} else {
						muc.sendok = Enums.MsgState.receive.val;
					}
					if (!muc.chekBlackList()) {
						muc.save();

						// Only saved rows are shown, and appendMuc still filters them by room and
						// type.
						appendMuc(muc);
					}
				}
			}

			if (chats.length() < 20) {
				moreHttp = false;
			} else {
				moreHttp = true;
			}

			mergePoints(isTop);
			MucRoomDAO.updatePoints(room.points, room.roomId);
			notifyDataSetChanged();

			listView.listView.setSelection(chats.length() - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		listView.setRefreshing(false);
	}

	// 合并点
	private void mergePoints(boolean isTop) throws JSONException {

		// An empty list leaves points unchanged.
		if (datas.size() == 0) {
			return;
		}

		if (room.points == null) {
			room.points = "";
		}
		// p1 is the start of the span just shown: "$" when it reaches the start of history,
		// otherwise the first shown pid.
		String p1;
		if (isTop) {
			p1 = "$";
		} else {
			p1 = datas.getFirst().pid;
		}

		// First span: with isTop false and shown pids a to b, points becomes "a~b"; with isTop
		// true it becomes "$~b".
		if (room.points.trim().length() == 0 && datas.size() > 0) {
			room.points = p1 + "~" + datas.getLast().pid;
			MucRoomDAO.updatePoints(room.points, room.roomId);

			Log.i(TAG, "首次更新points:【" + room.points + "】;" + room.description);

		} else {

			// Joins neighbouring ranges that overlap: with points "a~b;c~d" where message b is
			// newer than message c, the text "b;c~" is removed, leaving "a~d". Ranges whose end or
			// start pid is not stored stay apart.
			String[] pss = room.points.split(";");
			if (pss.length > 1) {
				for (int i = 0; i < pss.length - 1; i++) {
					String[] p1s = pss[pss.length - i - 2].split("~");
					String[] p2s = pss[pss.length - i - 1].split("~");
					Muc m1 = MucDAO.findByPid(p1s[1]);
					Muc m2 = MucDAO.findByPid(p2s[0]);
					if (m1 != null && m2 != null && m1.createAt > m2.createAt) {
						room.points = room.points.replace(p1s[1] + ";" + p2s[0]
								+ "~", "");
					}
				}
			}

			String prev;
			String p;

			// Only the last range is compared with the shown list; earlier ranges are kept in prev
			// together with its trailing ";".
			int idx = room.points.lastIndexOf(";");
			if (idx > 0) {
				prev = room.points.substring(0, idx + 1);
				p = room.points.substring(idx + 1);
			} else {
				prev = "";
				p = room.points;
			}

			String[] pp = p.split("~");
			Muc m1 = MucDAO.findByPid(pp[0]);
			Muc m2 = MucDAO.findByPid(pp[1]);
			// A range from "$" starts before every message.
			if (m1 == null && "$".equals(pp[0])) {
				m1 = new Muc();
			}

			String ps;

			// The last range starts at an unknown pid that is not "$", so the span is reset to
			// start at "$".
			if (m1 == null) {
				ps = "$" + "~" + datas.getLast().pid;
			} else if (m2.createAt == datas.getLast().createAt
					&& m1.createAt >= datas.getFirst().createAt) { // 和已有点是扩充关系
				// The last range ends at the newest shown message and starts no earlier than the
				// first shown one, so it is widened to start at p1.
				ps = p1 + "~" + datas.getLast().pid;
			} else if (m1.createAt <= datas.getFirst().createAt
					&& m2.createAt >= datas.getFirst().createAt) { // 已有点之间
				// The first shown message falls inside the last range, so that range keeps its
				// start and now ends at the newest shown message.
				ps = pp[0] + "~" + datas.getLast().pid;
			} else if (m2.createAt < datas.getFirst().createAt) { // 新建分组
				// All shown messages come after the last range, so a new range is added after it.
				ps = p + ";" + datas.getFirst().pid + "~"
						+ datas.getLast().pid;
			} else {
				Log.e(TAG, "出错了！逻辑有问题！");
				// No case fits: the last range is dropped and points keeps only prev.
				ps = "";
			}
			room.points = prev + ps;
			MucRoomDAO.updatePoints(room.points, room.roomId);
		}
	}

	/**
	 * Loads up to 20 stored messages of this room, newest first. With rows shown, it takes those
	 * at or before the first shown message; that boundary row comes back too and appendMuc drops
	 * it by pid. With none shown it goes through append, which the generated subclass posts to the
	 * UI thread.
	 */
	public void loadLocalData() {
		if (moreLocal) {

			LinkedList<Muc> rows = null;
			if (datas.size() > 0) {
				rows = DataUtils.list(Muc.class, "createAt desc limit 0,20",
						"jid=? and createAt<=" + datas.getFirst().createAt,
						room.roomId);
				if (rows != null && rows.size() > 0) {
					for (Muc muc2 : rows) {
						appendMuc(muc2);
					}
				}
			} else {
				rows = DataUtils.list(Muc.class, "createAt desc limit 0,20",
						"jid=?", room.roomId);
				if (rows != null && rows.size() > 0) {
					for (Muc muc2 : rows) {
						append(muc2);
					}
				}
			}
			if (rows != null && rows.size() >= 20) {
				moreLocal = true;
			} else {
				moreLocal = false;
			}
		}
	}

	/**
	 * The room is reloaded by roomId, so the stored copy is used from here on. With a network the
	 * server page is fetched in the background, otherwise local history loads at once. The service
	 * is asked to enter the room unless the passed room has alwaysOL 1. Bus events arrive only
	 * after the final register call.
	 */
	public void initData(MucRoom room, MucChatListView listView) {
		this.listView = listView;
		this.room = MucRoomDAO.findByRoomId(room.roomId);
		if (NetUtil.networkCheck()) {
			this.loadHttpMucData();
		} else {
			this.loadMucMore();
		}

		if (room.alwaysOL != 1) {
			MucChatService.intent().enterRoom(room.roomId).start();
		}
		Consts.BUS.register(this);
	}

	@Subscribe
	@UiThread
	public void delete(DelMucEvent chat) {
		Log.d(TAG, "--删除muc:" + chat.muc._id + ";" + chat.muc.msg);
		// Removes the first element equal to the event's Muc.
		datas.remove(chat.muc);
		notifyDataSetChanged();
	}

	@UiThread
	public void reloadLocalData() {
		// Clearing first makes loadLocalData take its empty-list branch and fetch the newest page,
		// but it fetches only while moreLocal is still true.
		datas.clear();
		notifyDataSetChanged();
		loadLocalData();
	}

	@UiThread
	public void append(Muc muc) {
		appendMuc(muc);
	}

	/**
	 * Accepts only this room's messages of msgType 0, 3 or 4, and ignores a pid already shown. A
	 * sending message or one without a time is stamped just after the last shown one, so 1000
	 * becomes 1100, or gets the current time on an empty list, and that time is written back to
	 * the database.
	 */
	public void appendMuc(Muc muc) {
		if (muc == null)
			return;

		Log.i(TAG, "--bus Get msg-- msg=" + muc.msg + "-- msgType=" + muc.msgType
				+ " --pid=" + muc.pid);
		if (!muc.jid.equals(room.roomId)) {
			return;
		}
		if (!(muc.msgType == 0 || muc.msgType == 3 || muc.msgType == 4)) {
			return;
		}
		// The user's own message sets room.myInFlg to 1 and saves the room.
		if (muc != null && muc.userId != null && Globals.userId != null
				&& muc.userId.equals(Globals.userId)) { // 说明本人发言了！
			room.myInFlg = 1;
			room.update();
		}

		// Locked so lookup, insert and sort happen as one step against other code that locks
		// datas.
		synchronized (datas) {

			for (Muc last : datas) {
				if (last.pid.equals(muc.pid)) {
					return;
				}
			}
			if (muc.createAt == 0 || muc.sendok == Enums.MsgState.sending.val) {
				if (datas.size() > 0) {
					muc.createAt = datas.getLast().createAt + 100;
				} else {
					muc.createAt = System.currentTimeMillis();
				}
				MucDAO.updateCreateAtByPid(muc.pid, muc.createAt);
				// The position the new row takes once added.
				listView.listView.setSelection(datas.size() - 1);
			}

			datas.add(muc);

			// The new row goes in at the end and is then moved to its place by
			// Consts.ChaListOrder.
			Collections.sort(datas, Consts.ChaListOrder);
			notifyDataSetChanged();
		}

	}

	@Subscribe
	@UiThread
	public void recieveMucChatMsg(RecieveMuc rec) {
		appendMuc(rec.muc);
	}

	@Subscribe
	@UiThread
	public void accChatSendOKEvent(MucSendOKEvent evt) {
		// The server's time replaces the stamp appendMuc gave, and the row is marked sent.
		if (datas != null) {
			for (Muc chat : datas) {
				if (chat.pid.equals(evt.pid)) {
					chat.createAt = evt.createAt;
					chat.sendok = Enums.MsgState.sendOk.val;
					break;
				}
			}
			// The confirmed time may move the row.
			Collections.sort(datas, Consts.ChaListOrder);
			notifyDataSetChanged();
		}
	}
}
