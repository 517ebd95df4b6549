/*
 * Shows one room's creator avatar, its up and down vote counts with their buttons, and a share
 * button, all in one horizontal bar. buildView stores the room and its helpers; until it has run,
 * the public methods and the button handlers do nothing, as each first checks room. updateView and
 * initNum later re-read the room's row through MucRoomDAO and repaint. A vote is marked on the
 * shared MucRoom object at once and sent through MucChatService_, while the counts on screen
 * change only when they are set again.
 */
package me.ixvera.groups.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.data.MucRoomDAO;
import me.ixvera.chatbase.service.MucChatService_;
import me.ixvera.chatbase.utils.ImageUtil;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.chatbase.view.RoundCornerAvatar;
import me.ixvera.groups.R;

/**
 * 房间的投票分享栏：创建者头像、顶和踩（每个房间只能投一次）、分享。
 * mode 0 用在房间列表的每一行，mode 1 用在聊天室里。
 */
public class MucRoomBar extends LinearLayout {

	/**
	 * Public so callers can set the counts directly; buildView and initNum also write them.
	 */
	public TextView tv_prise_num;
	public TextView tv_down_num;
	private TextView bar_up;
	private TextView bar_down;
	private RoundCornerAvatar bar_creator;

	/**
	 * The caller's own object: vote and initNum change its fields in place, so the caller sees the
	 * new vote flags and counts.
	 */
	private MucRoom room;
	private UMShare umShare;
	/**
	 * 0 in a room list row, 1 in the chat room; only updateView reads it, to touch newMsgDot in
	 * mode 0 alone.
	 */
	private int mode;
	private ImageView newMsgDot;
	private ListView lv;

	public MucRoomBar(Context context) {
		super(context);
		initViews();
	}

	public MucRoomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	private void initViews() {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(0x99000000);
		setPadding(12, 8, 12, 8);
		// Inflating into this LinearLayout adds the layout's views as children, so the
		// findViewById calls below find them.
		inflate(getContext(), R.layout.muc_room_bar, this);
		tv_prise_num = (TextView) findViewById(R.id.tv_prise_num);
		tv_down_num = (TextView) findViewById(R.id.tv_down_num);
		bar_up = (TextView) findViewById(R.id.bar_up);
		bar_down = (TextView) findViewById(R.id.bar_down);
		bar_creator = (RoundCornerAvatar) findViewById(R.id.bar_creator);

		bar_up.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vote(1);
			}
		});
		bar_down.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				vote(-1);
			}
		});
		findViewById(R.id.bar_share).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sharing needs both the room and the share helper from buildView; before that a
				// tap does nothing.
				if (room != null && umShare != null) {
					umShare.init(room);
					umShare.open();
				}
			}
		});
	}

	public void buildView(MucRoom room, UMShare umShare, int mode, ImageView newMsgDot) {
		// The short form shows the room's own counts and passes no ListView to the avatar loader.
		buildView(room, umShare, mode, newMsgDot, room.upnum, room.downnum, null);
	}

	public void buildView(MucRoom room, UMShare umShare, int mode, ImageView newMsgDot,
			int upnum, int downnum, ListView lv) {
		this.room = room;
		this.umShare = umShare;
		this.mode = mode;
		this.newMsgDot = newMsgDot;
		this.lv = lv;
		// The counts come from the arguments, not from room, so a caller can show numbers other
		// than the stored ones; showVoteState still reads room's flags.
		tv_prise_num.setText(String.valueOf(upnum));
		tv_down_num.setText(String.valueOf(downnum));
		showVoteState();
		showCreateorAvatar();
	}

	/**
	 * 创建者的头像；秘密房间（category<=0）不露出创建者，只显示默认头像。
	 */
	public void showCreateorAvatar() {
		if (room == null) {
			return;
		}
		// A room with category 0 or below, or with no creator, gets the default round avatar
		// instead of a loaded one.
		if (room.category > 0 && room.creator != null) {
			ImageUtil.displayHead(room.creator, bar_creator, lv);
		} else {
			bar_creator.setImageResource(R.drawable.default_round_avatar);
		}
	}

	/**
	 * 从库里重读票数和投票状态。
	 */
	public void initNum() {
		if (room == null) {
			return;
		}
		// Copying the row's fields onto the existing object, rather than replacing it, keeps every
		// holder of that object current; with no row found, the bar repaints from the room's
		// present values.
		MucRoom q = MucRoomDAO.findByRoomId(room.roomId);
		if (q != null) {
			room.upnum = q.upnum;
			room.downnum = q.downnum;
			room.isPrised = q.isPrised;
			room.isDown = q.isDown;
			room.unread = q.unread;
		}
		tv_prise_num.setText(String.valueOf(room.upnum));
		tv_down_num.setText(String.valueOf(room.downnum));
		showVoteState();
	}

	/**
	 * 房间信息有变化时刷新整栏。
	 */
	public void updateView() {
		initNum();
		showCreateorAvatar();
		// Only in mode 0 and when a dot was given; unread comes from the row initNum just read,
		// e.g. 3 shows the dot and 0 hides it.
		if (newMsgDot != null && mode == 0) {
			newMsgDot.setVisibility(room.unread > 0 ? View.VISIBLE : View.GONE);
		}
	}

	private void showVoteState() {
		if (room.isPrised == 1) {
			bar_up.setText("已顶");
			bar_up.setBackgroundColor(0xFFFB8C00);
		} else {
			bar_up.setText("顶");
			bar_up.setBackgroundColor(0xFF43A047);
		}
		if (room.isDown == 1) {
			bar_down.setText("已踩");
			bar_down.setBackgroundColor(0xFFC62828);
		} else {
			bar_down.setText("踩");
			bar_down.setBackgroundColor(0xFF757575);
		}
	}

	/**
	 * 顶(1)或踩(-1)：每个房间只投一次，由MucChatService提交。
	 */
	private void vote(int num) {
		if (room == null) {
			return;
		}
		// Either flag blocks both buttons, so this bar sends at most one vote per room.
		if (room.isPrised == 1 || room.isDown == 1) {
			Toast.makeText(getContext(), "每个房间只能投一次票哦", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!NetUtil.networkCheck()) {
			Toast.makeText(getContext(), "亲！请联网后再操作", Toast.LENGTH_SHORT).show();
			return;
		}
		// 先记下已投，结果回来之前不能再投
		if (num > 0) {
			room.isPrised = 1;
		} else {
			room.isDown = 1;
		}
		showVoteState();
		// The counts on screen stay as they are; they change only when initNum or buildView sets
		// them again.
		MucChatService_.intent(getContext()).mucActionUpDown(room.roomId, num).start();
	}
}
