/*
 * One row of a one-to-one chat, inflated once and bound through buildView. buildView reads the
 * message and its predecessor from data and chooses the left or right half by who sent it. It
 * shows exactly one of text, image or voice in that half, and hands photo addresses, voice clicks
 * and send state to ChatRelativeLayout. Every branch sets the visibility of all three content
 * views, because buildView may be called again on the same row with a different message.
 */
package me.ixvera.chatbase.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;

import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.FaceIcon;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.R;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.utils.ImageUtil;
import me.ixvera.chatbase.utils.TimeUtil;

/**
 * 一对一聊天的一行：对方的消息在左，自己的在右。文字(0)、图片(3)、语音(4)。
 */
public class SingleChatView extends ChatRelativeLayout {

	public SingleChatView(Context context) {
		super(context);
		inflate(context, R.layout.single_chat_item, this);
	}

	public void buildView(LinkedList<Chat> data, int pos, ArrayList<String> selectPhotos, ListView lv) {
		Chat chat = data.get(pos);
		mSelectPhotos = selectPhotos;
		// The row is tagged with its Chat, so code holding the view can get the message back.
		setTag(chat);

		// 第一条或与上一条相隔2分钟以上时显示时间
		TextView tv_time = (TextView) findViewById(R.id.chat_time);
		// createAt is in milliseconds. With the previous message at 10:00:00, one at 10:01:59
		// hides the time and one at 10:02:00 shows it.
		if (pos == 0 || chat.createAt - data.get(pos - 1).createAt >= 2 * 60000) {
			tv_time.setVisibility(View.VISIBLE);
			tv_time.setText(TimeUtil.formatTime(chat.createAt));
		} else {
			tv_time.setVisibility(View.GONE);
		}

		// Any state other than receive counts as sent by this user, whether sending, failed or
		// delivered.
		boolean fromMe = chat.sendok != Enums.MsgState.receive.val;
		findViewById(R.id.chat_left).setVisibility(fromMe ? View.GONE : View.VISIBLE);
		findViewById(R.id.chat_right).setVisibility(fromMe ? View.VISIBLE : View.GONE);

		TextView tv_text = (TextView) findViewById(fromMe ? R.id.chat_right_text : R.id.chat_left_text);
		ImageView iv_img = (ImageView) findViewById(fromMe ? R.id.chat_right_img : R.id.chat_left_img);
		View voiceBox = findViewById(fromMe ? R.id.chat_right_voice_box : R.id.chat_left_voice_box);
		ImageView iv_avatar = (ImageView) findViewById(fromMe ? R.id.chat_right_avatar : R.id.chat_left_avatar);

		// Own rows show the logged-in user's avatar; other rows show the avatar for the sender's
		// jid.
		ImageUtil.displayHead(fromMe ? Globals.userId : chat.jid, iv_avatar, lv);

		if (chat.msgType == 3) {
			tv_text.setVisibility(View.GONE);
			voiceBox.setVisibility(View.GONE);
			iv_img.setVisibility(View.VISIBLE);
			loadChatImg(chat, fromMe ? R.id.chat_right_img : R.id.chat_left_img);
		} else if (chat.msgType == 4) {
			tv_text.setVisibility(View.GONE);
			iv_img.setVisibility(View.GONE);
			voiceBox.setVisibility(View.VISIBLE);
			ImageView iv_voice = (ImageView) findViewById(fromMe ? R.id.chat_right_voice : R.id.chat_left_voice);
			// Each bind resets the icon to the same fixed frame, whatever clip this row showed
			// before.
			iv_voice.setImageResource(R.drawable.chatfrom_voice_playing_f3_p);
			TextView tv_voice_time = (TextView) findViewById(fromMe ? R.id.chat_right_voice_time : R.id.chat_left_voice_time);
			tv_voice_time.setText(chat.getAudioTime() + "''");
			rendVioce(chat, iv_voice);
		} else {
			// Any type other than 3 or 4 is shown as text, with face codes turned into spans.
			iv_img.setVisibility(View.GONE);
			voiceBox.setVisibility(View.GONE);
			tv_text.setVisibility(View.VISIBLE);
			tv_text.setText(FaceIcon.convertNormalStringToSpannableString(getContext(), chat.msg),
					TextView.BufferType.SPANNABLE);
		}

		// Received rows have no progress or error view, so only own messages get a send state.
		if (fromMe) {
			setMsgState(chat, (ProgressBar) findViewById(R.id.chat_right_progress),
					(ImageView) findViewById(R.id.chat_right_error));
		}
	}
}
