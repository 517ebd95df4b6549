/*
 * A message list screen backed by NewMsgAdapter. A ContentObserver on Msg.CONTENT_URI requeries
 * the adapter whenever message rows change. Tapping a row opens a single chat or enters a group
 * room if that room has not expired. A long press opens a dialog; its buttons share onClick, which
 * reads the row's Msg from the view tag to pin the row to the top or delete it. "清空" deletes every
 * Msg and Chat row and resets the unread count. onDestroy syncs unread counts and unregisters the
 * observer.
 */
package me.ixvera.groups.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.activity.BaseActivity;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.utils.ChatUtils;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.MucRoomUtil;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.groups.R;
import me.ixvera.groups.adapter.NewMsgAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * 消息列表
 */
@SuppressLint("NewApi")
@EActivity(R.layout.layout_newmsg_list)
public class NewMsgListActivity extends BaseActivity implements View.OnClickListener {
	@Bean
	NewMsgAdapter adapter;
	@ViewById
	TextView btn_next;
	@ViewById
	ListView lst_newmsg;
	@ViewById
	TextView title_center;
	@ViewById
	ImageView btn_back;
	private static final String TAG = "NewMsgListActivity";
	private long mExitTime;
	/**
	 * A new dialog is created on each long press and stored here so onClick can dismiss it.
	 */
	private Dialog longClickDialog;

	// 监听内容的变化
	public ContentObserver contentObserver = new ContentObserver(new Handler()) {
		// Runs on the Handler's thread for any change under the Msg URI, including child URIs,
		// because registration passes notifyForDescendants = true.
		@Override
		public void onChange(boolean selfChange) {
			freflush();
			super.onChange(selfChange);
		};
	};

	@UiThread
	public void freflush() {
		adapter.requery();
	}

	@AfterViews
	void afterViews() {
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getBaseContext(), "亲！网络连接异常 ，可能无法查看消息",
					Toast.LENGTH_SHORT).show();

		}
		title_center.setVisibility(View.VISIBLE);
		title_center.setText("消息");
		title_center.setCompoundDrawables(null, null, null, null);
		btn_next.setText("清空");
		btn_next.setVisibility(View.VISIBLE);
		setAdapterDate();
		// Registered after the adapter is bound, so the first change notice already has an adapter
		// to requery. It must be matched by the unregister call in onDestroy.
		getContentResolver().registerContentObserver(Msg.CONTENT_URI, true,
				contentObserver);
		this.findViewById(R.id.btn_back).setVisibility(View.GONE);
	}

	private void setAdapterDate() {
		lst_newmsg.setAdapter(adapter);
		lst_newmsg.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int arg2,
					long arg3) {
				// Relies on each row view's tag holding its Msg.
				Msg msg = (Msg) v.getTag();
				MucRoom qroom = MucRoom.findByRoomId(msg.roomId);
				// Only ChatType.chat opens a one-to-one chat; every other chat type is treated as
				// a group room.
				if (msg.chatType == Enums.ChatType.chat.val) {
					ChatUtils.startSingleChat(NewMsgListActivity.this,
							msg.userId, msg.roomId, true);

				} else {

					// The room counts as expired if it is not stored locally or if its endtime, in
					// epoch milliseconds, is already in the past.
					if (qroom == null
							|| qroom.endtime < System.currentTimeMillis()
							|| qroom.equals("")) {
						Toast.makeText(NewMsgListActivity.this.getBaseContext(),
								"房间已过期", Toast.LENGTH_SHORT).show();
					} else {
						MucRoomUtil.enterRoom(NewMsgListActivity.this,
								msg.roomId);
					}
				}
			}
		});
		// 长击事件
		lst_newmsg.setOnItemLongClickListener(ItemLongClick);

	}

	@Click
	void btn_back() {
		Intent intent = new Intent(this, TabHostMainActivity_.class);
		startActivity(intent);
		finish();

	}

	@Click
	void btn_next() {
		// 点击清空事件
		ContentResolver cr1 = BaseApplication.getAppContext()
				.getContentResolver();// msg
		// A null selection deletes every Msg row. The adapter is then requeried so the list
		// empties right away.
		cr1.delete(Msg.CONTENT_URI, null, null);
		adapter.requery();
		// 数据库中的chat也是空的
		cr1.delete(Chat.CONTENT_URI, null, null);
		// The unread counter is reset and saved together with the cleared tables.
		Globals.msgUnRead = 0;
		Globals.save();
	}

	/** 长击事件以及长击dialog的点击事件 */
	private AdapterView.OnItemLongClickListener ItemLongClick = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View item,
				int arg2, long arg3) {

			longClickDialog = new Dialog(NewMsgListActivity.this,
					R.style.Theme_CustomDialog);
			View view = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.dialog_msg_longclick, null);
			TextView toTop = (TextView) view.findViewById(R.id.tv_toTop);
			TextView btn_delete = (TextView) view.findViewById(R.id.tv_delete);
			TextView cancel = (TextView) view.findViewById(R.id.cancel);
			toTop.setVisibility(View.VISIBLE);
			toTop.setOnClickListener(NewMsgListActivity.this);
			// Both action buttons carry the row's Msg as their tag so onClick can find it. The
			// cancel button has no tag, so msg is null in that case and is not used there.
			toTop.setTag(item.getTag());
			btn_delete.setOnClickListener(NewMsgListActivity.this);
			btn_delete.setTag(item.getTag());
			cancel.setOnClickListener(NewMsgListActivity.this);
			longClickDialog.setContentView(view);
			longClickDialog.show();
			return true;
		}
	};

	@Override
	public void onClick(View v) {
		// Read before the switch; it is only dereferenced in the toTop and delete cases.
		Msg msg = (Msg) v.getTag();
		switch (v.getId()) {
		case R.id.cancel:
			longClickDialog.dismiss();
			break;
		case R.id.tv_toTop:
			// Pins the row: every row's orderId goes up by 1, then this Msg is saved with orderId
			// 0. For example, rows at 0, 1 and 2 with the third one chosen become 1, 2 and the
			// chosen row at 0.
			msg.orderId = 0;
			DataUtils.exec("update Msg set orderId=orderId+1");
			msg.update();
			adapter.requery();
			longClickDialog.dismiss();
			break;
		case R.id.tv_delete:
			ContentResolver cr = getContentResolver();
			// Deletes only this message row, matched by its _id.
			cr.delete(Msg.CONTENT_URI, "_id=?",
					new String[] { Long.toString(msg._id) });
			if (msg.chatType == Enums.ChatType.chat.val) {
				// A one-to-one chat also loses its Chat row, matched by jid against the message's
				// userId.
				cr.delete(Chat.CONTENT_URI, "jid=?", new String[] { msg.userId });
			} else {
				cr.delete(MucRoom.CONTENT_URI, "roomId=?",
						new String[] { msg.userId });
				if (msg.roomId != null) {
					// For a room, the service is also asked to leave the XMPP room, but only when
					// a roomId is present.
					MucChatService.intent().doQuitXmppRoom(msg.roomId).start();
				} else {
					Log.e(TAG, "roomId is null??");
				}
			}
			adapter.requery();
			longClickDialog.dismiss();
			break;
		default:
			break;
		}
	}

	/** 刚进入界面刷新 */
	@Override
	protected void onResume() {
		// Requeries on every resume, so changes made while this screen was hidden appear.
		adapter.requery();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Unread counts are synced and the observer is removed here, before the activity is torn
		// down.
		Globals.syncUnread();
		getContentResolver().unregisterContentObserver(contentObserver);
		super.onDestroy();
	}

	/** 改写物理按键——返回的逻辑 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Same double-press rule as elsewhere: a second back press within 3000 ms of the toast
			// sends the user to the home screen.
			if ((System.currentTimeMillis() - mExitTime) > 3000L) {
				Toast.makeText(this, "再按一次返回键,可直接退出程序", Toast.LENGTH_SHORT).show();
				mExitTime = System.currentTimeMillis();
			} else {
				Intent i = new Intent(Intent.ACTION_MAIN);// 不销毁
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
