/*
 * Shows a group room's chat messages in a list inside a swipe-to-refresh layout, and loads older
 * messages when the user pulls down. init stores the room and editor, hands the room to the
 * adapter, subscribes to the event bus and then sets up the list. onDestroy removes the
 * subscription and releases the adapter. Bus events either scroll toward the end or redraw the
 * rows when user info arrives.
 */
package me.ixvera.groups.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.event.ListViewGoToEndEvent;
import me.ixvera.chatbase.event.UserinfoGet;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.chatbase.view.ChatAbstractListView;
import me.ixvera.chatbase.view.ChatEditor;
import me.ixvera.groups.R;
import me.ixvera.groups.adapter.MucChatAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;

@SuppressLint("NewApi")
@EViewGroup(R.layout.muc_chat_listview)
public class MucChatListView extends ChatAbstractListView implements
		SwipeRefreshLayout.OnRefreshListener {

	protected static final String TAG = "MucChatListView";
	@Bean
	public MucChatAdapter adapter;
	public MucRoom room;
	public int visibleItem;
	boolean isInit = true;
	int endItemId;
	Dialog longClickdialog;

	public MucChatListView(Context context) {
		super(context);
	}

	public MucChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Runs off the UI thread. It registers with the bus, so onDestroy is needed to undo it.
	 */
	@Background
	public void init(final MucRoom room, ChatEditor editor) {
		this.room = room;
		this.editor = editor;
		adapter.initData(room, this);
		Consts.BUS.register(this);
		refreshableView.setOnRefreshListener(this);
		initViews();
	}

	@UiThread
	public void setRefreshing(boolean res) {
		refreshableView.setRefreshing(res);
	}

	@UiThread
	public void initViews() {
		// The list starts without bottom stacking. onListViewGoToEndEvent turns stacking on once
		// the list outgrows visibleItem.
		listView.setStackFromBottom(false);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		refreshableView.setColorScheme(R.color.color1, R.color.color2,
				R.color.color3, R.color.color4);
		listView.setAdapter(adapter);
		listView.setSelection(adapter.datas.size() - 1);
	}

	@AfterViews
	public void afterViews() {
		// afterViews runs when the layout is bound, which can be before init, so datas is checked
		// for null.
		if (adapter.datas != null) {

			listView.setSelection(adapter.datas.size());
		}
	}

	@Override
	public void onDestroy() {
		try {
			Consts.BUS.unregister(this);
		} catch (Exception e) {
		}

		adapter.onDestroy();
	}

	@Subscribe
	@SuppressLint("NewApi")
	public void onListViewGoToEndEvent(final ListViewGoToEndEvent evt) {
		listView.smoothScrollByOffset(adapter.datas.size() - 1);
		// Bottom stacking and always-scroll are switched on only while isInit holds, the list has
		// more rows than visibleItem, and visibleItem is above 1. For example, 12 rows with
		// visibleItem 8 switches, while visibleItem 0 never does.
		if (isInit && adapter.datas.size() > visibleItem && visibleItem > 1) {
			listView.setStackFromBottom(true);
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}

	}

	@Override
	public void onRefresh() {
		Log.i("haveMoreData", String.valueOf(adapter.haveMoreData()));
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getContext(), "亲！网络连接异常", Toast.LENGTH_SHORT).show();
		} else {
			// Normal transcript mode keeps the added older rows from pulling the list back to the
			// end.
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
			if (!adapter.haveMoreData()) {
				refreshableView.setRefreshing(false);
				refreshableView.setEnabled(false);

			} else {
				refreshableView.setRefreshing(true);
				// Refresh stays disabled during the load so another swipe cannot start a second
				// load. It is re-enabled only if more history remains afterwards.
				refreshableView.setEnabled(false);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (adapter != null && adapter.datas != null) {
							int oldc = adapter.datas.size();
							adapter.loadMucMore();
							adapter.notifyDataSetChanged();
							// gonum is how many rows the load added: 40 after minus 20 before
							// gives 20, and the list scrolls to position 20. A shrink is clamped
							// to 0.
							int gonum = adapter.datas.size() - oldc;
							Log.i("gonum", adapter.datas.size() + "-" + oldc
									+ "=" + gonum);
							if (gonum < 0) {
								gonum = 0;
							}

							listView.smoothScrollToPosition(gonum);
							if (adapter.haveMoreData()) {
								refreshableView.setEnabled(true);
							}
							refreshableView.setRefreshing(false);
						}
					}

				}, 1000);
			}
		}
	}

	@Override
	public Uri getDataURI() {
		return Muc.CONTENT_URI;
	}

	@Subscribe
	@UiThread
	public void userinfoGet(final UserinfoGet userinfoGet) {
		// Any user-info event that carries a user id redraws all rows, since names shown in rows
		// come from contacts.
		if (userinfoGet != null
				&& userinfoGet.contact.userId != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
