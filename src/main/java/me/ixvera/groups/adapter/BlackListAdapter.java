/*
 * Lists the type-0 blacklist entries as friend rows. A single shared instance loads the list once,
 * when it is injected, and redraws whenever a BlackListUpdate event arrives on the bus.
 */
package me.ixvera.groups.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.squareup.otto.Subscribe;

import java.util.List;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.data.BlackList;
import me.ixvera.chatbase.data.BlackListDAO;
import me.ixvera.chatbase.event.BlackListUpdate;
import me.ixvera.groups.view.MyFriendView;
import me.ixvera.groups.view.MyFriendView_;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class BlackListAdapter extends BaseAdapter {
	@RootContext
	Context context;
	public List<BlackList> blackLists;

	@AfterInject
	public void initData() {
		// getCount reads this list directly, so it has to be loaded before the adapter is
		// attached.
		blackLists = BlackListDAO.getBlackType0();
		Consts.BUS.register(this);
	}

	@Override
	public int getCount() {
		return blackLists.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyFriendView friendView;
		if (convertView == null) {
			friendView = MyFriendView_.build(context);
		} else {
			friendView = (MyFriendView) convertView;
		}
		String name;
		// A name that is null, blank or the text "null" shows as "无名"; for example, "  " trims to
		// length 0 and falls back.
		if (blackLists.get(position).maskName == null
				|| (blackLists.get(position).maskName.trim().length() == 0)
				|| (blackLists.get(position).maskName.trim().equals("null")))
			name = "无名";
		else
			name = blackLists.get(position).maskName;
		friendView.buildView("" + blackLists.get(position).userId, name);
		return friendView;
	}

	@Subscribe
	@UiThread
	public void blackListUpdate(BlackListUpdate blackListUpdate) {
		// Redraws from the current blackLists reference.
		notifyDataSetChanged();
	}
}
