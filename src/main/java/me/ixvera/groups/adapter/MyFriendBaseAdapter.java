/*
 * Backs a contact list with rows loaded from local storage once, after injection. getView reuses
 * recycled rows as MyFriendView and fills each one from a single Contact.
 */
package me.ixvera.groups.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.groups.view.MyFriendView;
import me.ixvera.groups.view.MyFriendView_;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * 联系人：本地存的联系人（不含自己），最近认识的在前。一个应用一个实例。
 */
@EBean(scope = EBean.Scope.Singleton)
public class MyFriendBaseAdapter extends BaseAdapter {
	@RootContext
	Context context;
	public List<Contact> ContactList;

	@AfterInject
	public void initData() {
		// A null own id becomes the empty string, so the where clause always gets an argument.
		ContactList = DataUtils.list(Contact.class, "friendtime desc", "userId<>?",
				Globals.userId == null ? "" : Globals.userId);
	}

	@Override
	public int getCount() {
		// Reports zero while the list is null, as before it has been loaded.
		return ContactList != null ? ContactList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return ContactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable once the list is reloaded.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyFriendView friendView;
		if (convertView == null) {
			friendView = MyFriendView_.build(context);
		} else {
			// The cast holds because every view this adapter returns is built by
			// MyFriendView_.build.
			friendView = (MyFriendView) convertView;
		}
		Contact contact = ContactList.get(position);
		friendView.buildView(contact.userId, contact.getNickname());
		return friendView;
	}
}
