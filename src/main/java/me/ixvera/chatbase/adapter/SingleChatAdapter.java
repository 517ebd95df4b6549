/*
 * Holds one conversation's messages in a LinkedList kept sorted by Consts.ChaListOrder. Older rows
 * are paged in from the local Chat table, and messages with the same pid are added only once. When
 * a sent message's receipt arrives it is updated in place. Every row view gets the whole list and
 * its own position.
 */
package me.ixvera.chatbase.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Collections;
import java.util.LinkedList;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.view.SingleChatView;

/**
 * 一对一聊天的消息：按时间排列，最新的在最后；每页20条。
 */
public class SingleChatAdapter extends ChatAbstractAdapter {

	/**
	 * Page size, and also the row count at which loadMore reports that more may exist.
	 */
	private static final int PAGE = 20;

	private final Context context;
	private final ListView lv;
	public final LinkedList<Chat> datas = new LinkedList<Chat>();

	public SingleChatAdapter(Context context, ListView lv) {
		this.context = context;
		this.lv = lv;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SingleChatView view;
		// All rows are SingleChatView, so any recycled view can be reused.
		if (convertView == null) {
			view = new SingleChatView(context);
		} else {
			view = (SingleChatView) convertView;
		}
		view.buildView(datas, position, mSelectPhotos, lv);
		return view;
	}

	/**
	 * 从本地读一页更早的消息（列表为空时读最新的一页）。
	 * 
	 * @return 是否可能还有更早的消息
	 */
	public boolean loadMore(String userId, String sessionId) {
		LinkedList<Chat> rows;
		if (datas.isEmpty()) {
			rows = DataUtils.list(Chat.class, "createAt desc limit 0," + PAGE,
					"jid=? and sessionId=?", userId, sessionId);
		} else {
			// The bound is inclusive, so rows sharing the oldest loaded createAt come back again
			// and are dropped by pid in addChat.
			rows = DataUtils.list(Chat.class, "createAt desc limit 0," + PAGE,
					"jid=? and sessionId=? and createAt<=?", userId, sessionId,
					String.valueOf(datas.getFirst().createAt));
		}
		for (Chat chat : rows) {
			addChat(chat);
		}
		// Twenty rows return true and seven return false; the count includes re-fetched
		// duplicates.
		return rows.size() >= PAGE;
	}

	/**
	 * 加入一条消息，同一pid只加一次。
	 */
	public void addChat(Chat chat) {
		// Linear scan; a chat whose pid is null never matches, so it is always added.
		for (Chat c : datas) {
			if (c.pid != null && c.pid.equals(chat.pid)) {
				return;
			}
		}
		datas.add(chat);
		// The list is re-sorted after every add, so the order does not depend on insertion order.
		Collections.sort(datas, Consts.ChaListOrder);
	}

	/**
	 * 发送成功的回执：标记为已发送，用服务器时间。
	 */
	public void sendOk(String pid, long createAt) {
		for (Chat c : datas) {
			if (c.pid != null && c.pid.equals(pid)) {
				c.sendok = Enums.MsgState.sendOk.val;
				// The server time replaces the local time, which is why the list is sorted again
				// below; it is sorted even when no pid matches.
				c.createAt = createAt;
				break;
			}
		}
		Collections.sort(datas, Consts.ChaListOrder);
	}
}
