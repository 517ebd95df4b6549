/*
 * Single shared adapter listing conversations from the stored Msg table. requery reloads the whole
 * list and notifies the view, and getView fills one row with avatar, title, last text, unread
 * badge and time.
 */
package me.ixvera.groups.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;

import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.TimeUtil;
import me.ixvera.groups.R;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class NewMsgAdapter extends BaseAdapter {

	/**
	 * Loads data at construction, before the context field is injected; requery does not use the
	 * context.
	 */
	public NewMsgAdapter() {
		requery();
	}

	public void requery() {
		// The selection string is empty, so every stored Msg row is read.
		msgs = DataUtils.list(Msg.class, "orderId,createAt desc", "");
		notifyDataSetChanged();
	}

	@RootContext
	Context context;

	public LinkedList<Msg> msgs;


	@Override
	public int getCount() {
		return msgs == null ? 0 : msgs.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A failure while filling a row leaves it as far as it got and still returns it.
		try {

			Msg msg = msgs.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.layout_newmsg_list_item, null);
			}
			ImageView img_avatar = (ImageView) convertView.findViewById(R.id.img_avatar);
			TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			TextView tv_new_msg_content = (TextView) convertView.findViewById(R.id.tv_new_msg_content);
			TextView tv_new_msg_num = (TextView) convertView.findViewById(R.id.tv_new_msg_num);
			TextView tv_new_msg_time = (TextView) convertView.findViewById(R.id.tv_new_msg_time);
			
			// The row's Msg is kept as the view tag.
			convertView.setTag(msg);
			// chatType 1 always loads the icon; for other types a roomId longer than one character
			// shows the default avatar instead.
			if (msg.chatType == 1) {
				ImageLoader.getInstance().displayImage(msg.getIcon(), img_avatar);
			} else {
				if(msg.roomId != null && msg.roomId.length() > 1){
					img_avatar.setImageResource(R.drawable.default_avatar);
				}else{
					ImageLoader.getInstance().displayImage(msg.getIcon(), img_avatar);
				}
			}
			tv_name.setText(msg.getMsgListTitle());
			tv_new_msg_content.setText(msg.msg);
			// The badge shows only for a positive unread count.
			if (msg.unread > 0) {
				tv_new_msg_num.setVisibility(View.VISIBLE);
				tv_new_msg_num.setText(String.valueOf(msg.unread));
			} else {
				tv_new_msg_num.setVisibility(View.GONE);
			}
			tv_new_msg_time.setText(TimeUtil.formatTime(msg.createAt));

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}
}
