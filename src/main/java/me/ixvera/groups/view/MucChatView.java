/*
 * Renders one row of a group chat: avatar, sender name, an optional timestamp, and a body that is
 * text, an image or a voice clip depending on msgType. buildView first releases bitmaps from the
 * message the row showed before, then stores the new room, message and contact. afterBuildView
 * then sets the visibility of every part, so a reused row shows nothing from its old message.
 * Tapping the avatar opens a profile or one's own tab. A long press gives the room creator a
 * dialog to kick another member.
 */
package me.ixvera.groups.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.FaceIcon;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.utils.ImageUtil;
import me.ixvera.chatbase.utils.TimeUtil;
import me.ixvera.chatbase.utils.UIUtil;
import me.ixvera.chatbase.view.ChatRelativeLayout;
import me.ixvera.groups.R;
import me.ixvera.groups.activity.TabHostMainActivity;
import me.ixvera.groups.activity.TabHostMainActivity_;
import me.ixvera.groups.activity.UserinfoActivity_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.muc_chat_item)
public class MucChatView extends ChatRelativeLayout {
	MucRoom room;
	Muc muc;
	Contact contact;
	ListView lv;
	@ViewById
	ImageView tv_face;
	@ViewById
	TextView tv_msg_time;
	@ViewById
	TextView tv_name;
	@ViewById
	TextView tv_content_char;
	int index = 1;
	
	public MucChatView(Context context) {
		super(context);
	}

	public MucChatView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@AfterViews
	public void initSets() {
		tv_face.setLayoutParams(Consts.getAvatarLayoutParams());
		tv_msg_time.setTextColor(getContext().getResources().getColor(
				R.color.grey));

		tv_content_char.setTextColor(getContext().getResources().getColor(
				R.color.chat_itm_chattxt));
	}

	/**
	 * Runs on the UI thread, where the list binds its rows, so a reused row's fields and views are
	 * never changed while it is drawn. The views are updated in afterBuildView.
	 */
	public void buildView(final MucRoom room, Muc muc, int pos,
						  LinkedList<Muc> data, ArrayList<String> SelectPhotos, ListView lv) {
		this.lv = lv;
		// this.muc is still the previous message here, so its bitmaps are recycled before the row
		// is reused. Only msgType 3 has a body image to recycle.
		if (this.muc != null) {
			if (this.muc.msgType == 3) {
				UIUtil.recycle((ImageView) findViewById(R.id.tv_content_img));
			}
			UIUtil.recycle(tv_face);
		}
		this.room = room;
		this.muc = muc;
		this.mSelectPhotos = SelectPhotos;
		setTag(muc);
		// contact is the sender's record. It supplies the name in rooms with category above 0 and
		// the id for the kick request.
		contact = Contact.findByUserId(muc.userId);
		afterBuildView(pos, data);
	}

	public void fmtDate(int pos, LinkedList<Muc> data) {
		final Muc current = data.get(pos);
		// The first row always shows its time. Later rows show it only when at least 120000 ms
		// have passed since the previous message: 90000 ms apart hides it, and 150000 ms shows it.
		if (pos == 0) {
			tv_msg_time.setVisibility(View.VISIBLE);
			tv_msg_time.setText(TimeUtil.formatTime(current.createAt));
		} else {
			Muc previous = data.get(pos - 1);
			long between = current.createAt - previous.createAt;
			if (between < 2 * 60000) {
				tv_msg_time.setVisibility(View.GONE);
			} else {
				tv_msg_time.setVisibility(View.VISIBLE);
				tv_msg_time.setText(TimeUtil.formatTime(current.createAt));
			}
		}
	}

	@UiThread
	public void afterBuildView(int pos, LinkedList<Muc> data) {
		// If pos is past the end of data, the row is left untouched, for example when data shrank
		// before this ran.
		if (pos >= data.size()) return;

		if (room != null) {

			boolean from_me = false;

			// Any sendok value other than Enums.MsgState.receive marks the message as the current
			// user's own.
			if (muc.sendok != Enums.MsgState.receive.val) {
				from_me = true;
			} else {
				from_me = false;
			}
			// Avatars load only in rooms with category above 0. In those rooms other senders'
			// names come from the contact, otherwise from the nickname stored on the message.
			if (room.category > 0) {
				ImageUtil.displayHead(muc.userId, tv_face, lv);
			}
			if (from_me) {
				tv_name.setText("我");
			} else {
				if (room.category > 0) {
					tv_name.setVisibility(View.VISIBLE);
					tv_name.setText(contact.getNickname());
				} else {
					tv_name.setVisibility(View.VISIBLE);
					tv_name.setText(muc.nickName);
				}
			}
			fmtDate(pos, data);
			// Each body view is shown for its own msgType (0 text, 3 image, 4 voice) and hidden
			// otherwise, so a reused row never keeps the previous body.
			if (muc.msgType == 0) {
				tv_content_char.setVisibility(View.VISIBLE);
				tv_content_char.setText(FaceIcon.convertNormalStringToSpannableString(getContext(), muc.msg), TextView.BufferType.SPANNABLE);
			} else {
				tv_content_char.setVisibility(View.GONE);
			}

			if (muc.msgType == 3) {
				findViewById(R.id.tv_content_img).setVisibility(View.VISIBLE);
				loadChatImg(muc, R.id.tv_content_img);
			} else {
				findViewById(R.id.tv_content_img).setVisibility(View.GONE);
				findViewById(R.id.send_pic_progress_img).setVisibility(View.GONE);
			}

			if (muc.msgType == 4) {
				findViewById(R.id.tv_content_voice).setVisibility(View.VISIBLE);
				String time = muc.getAudioTime();
				ImageView tv_content_voice = (ImageView) findViewById(R.id.tv_content_voice);
				tv_content_voice
						.setImageResource(R.drawable.chatfrom_voice_playing_f3_p);
				tv_content_voice.setScaleType(ImageView.ScaleType.FIT_START);
				TextView tv_content_voice_time = (TextView) findViewById(R.id.tv_content_voice_time);
				tv_content_voice_time.setVisibility(View.VISIBLE);
				// The voice length is followed by two apostrophes, so "5" shows as 5''.
				tv_content_voice_time.setText(time + "''");
				rendVioce(muc, tv_content_voice);
			} else {
				findViewById(R.id.tv_content_voice).setVisibility(View.GONE);
				findViewById(R.id.send_voice_progress_img).setVisibility(
						View.GONE);
				findViewById(R.id.tv_content_voice_time)
						.setVisibility(View.GONE);
			}
						if (from_me) {
				ProgressBar progressBar;
				ImageView sendError;
				// Picks the progress bar and error icon for the body type shown. Every type other
				// than 0 and 3 uses the voice pair.
				if (muc.msgType == 0) {
					progressBar = (ProgressBar) findViewById(R.id.send_progress_bar);
					sendError = (ImageView) findViewById(R.id.send_progress_img);
				} else if (muc.msgType == 3) {
					progressBar = (ProgressBar) findViewById(R.id.send_pic_progress_bar);
					sendError = (ImageView) findViewById(R.id.send_pic_progress_img);
				} else {
					progressBar = (ProgressBar) findViewById(R.id.send_voice_progress_bar);
					sendError = (ImageView) findViewById(R.id.send_voice_progress_img);
				}

				setMsgState(muc, progressBar, sendError);
			}
		}
	}

	@Click
	void tv_face() {

		// Tapping one's own avatar sets the static currTab to list_book before opening the tab
		// host. Any other sender opens the profile page with the room's details.
		if (muc.userId.equals(Globals.userId)) {
			Intent intent = new Intent(getContext(),
					TabHostMainActivity_.class);
			TabHostMainActivity.currTab = "list_book";
			intent.putExtra("userId", muc.userId);
			// NEW_TASK lets the start succeed even when getContext() is not an activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		} else {
			Intent intent = new Intent(getContext(), UserinfoActivity_.class);
			if (room.category <= 0) {
				intent.putExtra("sessionId", room.roomId);
			} else {
				intent.putExtra("sessionId", "0");
			}

			intent.putExtra("userId", muc.userId);
			intent.putExtra("room_Id", room.roomId);
			intent.putExtra("room_category", room.category);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}
	}

	@LongClick(R.id.tv_face)
	public void longClickTv_face() {

		final Dialog longClickdialog;
		// Only the room creator gets the dialog, and never on the creator's own avatar. Any other
		// long press does nothing.
		if (Globals.userId.equals(room.creator)
				&& !muc.userId.equals(room.creator)) {
			longClickdialog = new Dialog(getContext(), R.style.Theme_CustomDialog);
			// getContext() must be an Activity here, or the cast throws before the dialog is
			// built.
			View view = ((Activity) getContext()).getLayoutInflater().inflate(
					R.layout.dialog_muc_kick_out, null);
			TextView kick_out = (TextView) view.findViewById(R.id.kick_out);
			kick_out.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 请求踢人服务
					MucChatService.intent()
							.kickParticipant(room.roomId, contact.userId)
							.start();
					// The kick uses contact, the sender looked up in buildView, and the dialog
					// closes without waiting for the service.
					longClickdialog.dismiss();
				}
			});
			TextView cancel = (TextView) view.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					longClickdialog.dismiss();
				}
			});
			longClickdialog.setContentView(view);
			longClickdialog.show();

		}

	}

	Uri getDataURI() {
		return Muc.CONTENT_URI;
	}

}
