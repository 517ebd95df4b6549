/*
 * Message list for one contact and one session, backed by SingleChatAdapter inside a
 * SwipeRefreshLayout. init must run after construction: it sets the contact and session, loads the
 * newest page and registers on Consts.BUS. Before init, bus callbacks find no adapter and do
 * nothing. Bus events and audio callbacks are posted to the main-thread handler, so adapter and
 * list changes run on the UI thread, and onDestroy drops any that are still pending.
 */
package me.ixvera.chatbase.view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.adapter.SingleChatAdapter;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.event.AudioEvent;
import me.ixvera.chatbase.event.ChatSendOKEvent;

/**
 * 一对一聊天的消息列表：与某人在某个会话里的消息，最新的在最下面；下拉加载更早的消息。
 * 收到的、自己发的消息（BUS上的Chat）和发送成功回执（ChatSendOKEvent）随时显示。
 */
public class SingleChatListView extends ChatAbstractListView implements
		SwipeRefreshLayout.OnRefreshListener {

	private final Handler handler_ = new Handler(Looper.getMainLooper());

	public SingleChatAdapter adapter;
	private Contact contact;
	private String sessionId;
	/**
	 * Result of the last loadMore. When it is false, pull-to-refresh is disabled.
	 */
	private boolean hasMore;

	public SingleChatListView(Context context) {
		super(context);
		build();
	}

	public SingleChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		build();
	}

	private void build() {
		inflate(getContext(), R.layout.single_chat_listview, this);
		listView = (ListView) findViewById(R.id.listView);
		refreshableView = (SwipeRefreshLayout) findViewById(R.id.refreshableView);
		initListView();
	}

	public void init(Contact contact, String sessionId, ChatEditor editor) {
		this.contact = contact;
		this.sessionId = sessionId;
		this.editor = editor;
		adapter = new SingleChatAdapter(getContext(), listView);
		// The first page is loaded before the adapter is attached, so the selection below can jump
		// to the last row.
		hasMore = adapter.loadMore(contact.userId, sessionId);
		listView.setAdapter(adapter);
		listView.setSelection(adapter.getCount() - 1);
		refreshableView.setColorScheme(R.color.color1, R.color.color2,
				R.color.color3, R.color.color4);
		refreshableView.setOnRefreshListener(this);
		refreshableView.setEnabled(hasMore);
		Consts.BUS.register(this);
	}

	@Override
	public void onRefresh() {
		if (hasMore) {
			// For example, 20 rows before and 35 after loading 15 older ones gives
			// setSelection(15), which is the row that was first before the load.
			int old = adapter.getCount();
			hasMore = adapter.loadMore(contact.userId, sessionId);
			adapter.notifyDataSetChanged();
			// 保持原来的第一条在原位
			listView.setSelection(adapter.getCount() - old);
		}
		// The spinner always stops. Refresh is disabled once loadMore reports nothing more, even
		// on a call where no load was done.
		refreshableView.setRefreshing(false);
		refreshableView.setEnabled(hasMore);
	}

	private boolean isMine(Chat chat) {
		// A chat belongs here only when its jid equals the contact's userId and its sessionId,
		// compared as a string, equals this view's session.
		return contact != null && contact.userId.equals(chat.jid)
				&& String.valueOf(chat.sessionId).equals(sessionId);
	}

	@Subscribe
	public void onChat(final Chat chat) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				if (adapter != null && isMine(chat)) {
					adapter.addChat(chat);
					adapter.notifyDataSetChanged();
					// Each accepted message scrolls the list to the bottom.
					listView.setSelection(adapter.getCount() - 1);
				}
			}
		});
	}

	@Subscribe
	public void onChatSendOK(final ChatSendOKEvent evt) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				// Send receipts are not filtered by contact; every pid is handed to adapter.sendOk
				// with its createAt.
				if (adapter != null) {
					adapter.sendOk(evt.pid, evt.createAt);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	@Subscribe
	public void registAudioEvent(AudioEvent event) {
		// Overridden only to carry @Subscribe on this class; the work is done in the parent.
		super.registAudioEvent(event);
	}

	@Override
	public void stop(final String url) {
		handler_.post(new Runnable() {

			@Override
			public void run() {
				SingleChatListView.super.stop(url);
			}
		});
	}

	@Override
	public void playStep(final AudioEvent event) {
		// Each playback step reaches the parent 300 ms later, on the main thread.
		handler_.postDelayed(new Runnable() {

			@Override
			public void run() {
				SingleChatListView.super.playStep(event);
			}
		}, 300);
	}

	@Override
	public void onDestroy() {
		// Pending posts are cleared first so that none of them touches the list after teardown.
		handler_.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public Uri getDataURI() {
		return Chat.CONTENT_URI;
	}
}
