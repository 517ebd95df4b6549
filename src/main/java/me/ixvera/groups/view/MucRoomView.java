/*
 * Draws one room row: optional audio player, time left, description, unread dot, optional area tag
 * with icon, a cover whose colour marks rooms with category zero or below, and a background image.
 * The adapter calls buildView with a room; buildView wires the vote bar and calls reflush, which
 * also replaces a local broadcast receiver that hides the unread dot. Tapping the cover opens the
 * room chat, or, if the room is gone from the database, posts MucroomTimeOut so MucRoomList drops
 * the row. Tapping the area tag opens the prefecture screen.
 */
package me.ixvera.groups.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileInputStream;
import java.io.InputStream;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.ImageUtil;
import me.ixvera.groups.R;
import me.ixvera.groups.Utils;
import me.ixvera.groups.activity.MUCRoomChat_;
import me.ixvera.groups.activity.PrefectureActivity_;
import me.ixvera.groups.events.MucroomTimeOut;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.mucroom)
public class MucRoomView extends RelativeLayout {
    protected static final String TAG = "MucRoomView";

    @ViewById
    MucRoomBar bar;
    @ViewById
    PlayVoiceView play;
    @ViewById
    TextView room_name;
    @ViewById
    ImageView img_new_msg;
    @ViewById
    RelativeLayout rl_secret_cover;
    @ViewById
    TextView imv_timer;
    @ViewById
    RelativeLayout found_tag_rl;
    @ViewById
    TextView found_tag;
    @ViewById
    ImageView room_pic;
    @ViewById
    LinearLayout rl_playAndbar;
    private LocalBroadcastManager mLocalBroadcastManager;

    private MucRoom mucRoom;
    boolean playStoped = true;
    /**
     * When true, reflush shows the area tag. MucRoomList sets it through the adapter.
     */
    public boolean Areavisible;
    /**
     * Filled only when reflush shows an area tag, and cleared by buildView so a reused row does
     * not keep another room's area.
     */
    String PrefectureName;
    String PrefectureNum;
    private BroadcastReceiver mReceiver;

    public MucRoomView(Context context) {
        super(context);
    }

    public MucRoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing until buildView has set a room.
     */
    @SuppressLint({"ResourceAsColor", "NewApi"})
    public void reflush(ListView lv) {
        if (mucRoom == null) return;
        if (mucRoom.haveAudio()) {
            play.setVisibility(VISIBLE);
            play.buildView(mucRoom);
        } else {
            play.setVisibility(GONE);
        }
        imv_timer.setTag("timer_" + mucRoom._id);
        imv_timer.setText(mucRoom.getLeftTime());
        // The row's tag is its room, which MucRoomList's long-press delete reads.
        setTag(mucRoom);
        if (Areavisible) {
            // The key is the absolute category: category 7 and category -7 both give "7", and
            // category 0 gives "0".
            String keyString;
            if (mucRoom.category > 0) {
                keyString = "" + mucRoom.category;
            } else {
                keyString = "" + (0 - mucRoom.category);
            }
            String[] item = Consts.AreaMap.get(keyString);
            // Keys "0" and "1" and keys missing from AreaMap hide the tag. Any other key shows
            // item[1] as the name, stores the name and key for found_tag_rl, and loads the icon in
            // the background.
            if (keyString.equals("0") || keyString.equals("-0") || keyString.equals("1") || item == null) {
                found_tag.setText("");
                found_tag_rl.setVisibility(GONE);
            } else {
                String AreaName = item[1];
                found_tag_rl.setVisibility(VISIBLE);
                found_tag.setText(AreaName);
                found_tag.setVisibility(VISIBLE);
                PrefectureName = AreaName;
                PrefectureNum = keyString;
                setTextImg(keyString);
            }
        }

        // Makes the picture a square as wide as the screen, since the factor 12/12 keeps the
        // height equal to the width.
        room_pic.setLayoutParams(new RelativeLayout.LayoutParams(BaseApplication.screenWidth, BaseApplication.screenWidth * 12 / 12));

        room_name.setText(mucRoom.description);
        if (mucRoom.unread > 0) {
            img_new_msg.setVisibility(VISIBLE);
        } else {
            img_new_msg.setVisibility(GONE);
        }
        // A category of zero or below marks the room secret: the secret tag is shown and the cover
        // uses secret_cover. Positive categories hide the tag and use secret_cover_translucent.
        if (mucRoom.category <= 0) {
            findViewById(R.id.tv_secret_tag).setVisibility(VISIBLE);
            rl_secret_cover.setBackgroundColor(getContext().getResources().getColor(R.color.secret_cover));
        } else {
            findViewById(R.id.tv_secret_tag).setVisibility(GONE);
            rl_secret_cover.setBackgroundColor(getContext().getResources().getColor(R.color.secret_cover_translucent));
        }
        rl_secret_cover.setLayoutParams(new RelativeLayout.LayoutParams(BaseApplication.screenWidth, BaseApplication.screenWidth));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rl_playAndbar.setLayoutParams(layoutParams);
        String url = null;
        try {
            // If building the URL or displaying the image throws, a bundled asset picture is shown
            // instead.
            url = Utils.getMucRoomBgUrl(mucRoom.lastImg);
            ImageUtil.displayBigImage(url, room_pic,lv);
        } catch (Exception e) {
            ImageLoader.getInstance().displayImage("assets://pics/p912499016.jpg", room_pic);
        }

        //注册广播
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction("refreshui");
        // Hides the new-message dot when a "refreshui" broadcast names this row's current roomId.
        // The comparison uses the row's room when the broadcast arrives, not when it was
        // registered. The receiver of the previous reflush is unregistered first.
        if (mReceiver != null) mLocalBroadcastManager.unregisterReceiver(mReceiver);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("refreshui")) {
                    if (intent.getExtras().getString("roomId").equals(mucRoom.roomId)) {
                        img_new_msg.setVisibility(INVISIBLE);
                    }
                }
            }
        };
        //注册BroadcastReceiver和一个过滤器，指定BroadcastReceiver可以接受的广播类型
        mLocalBroadcastManager.registerReceiver(mReceiver, filter);

    }

    /**
     * Clears the unread count and saves it before checking that the room still exists. The chat
     * screen receives the roomId under "name". FLAG_ACTIVITY_NEW_TASK lets a view's context, which
     * need not be an Activity, start it.
     */
    @Click
    public void rl_secret_cover() {
        mucRoom.unread = 0;
        mucRoom.update();
        MucRoom qroom = MucRoom.findByRoomId(mucRoom.roomId);
        if (qroom != null) {
            Intent intent = new Intent(getContext(), MUCRoomChat_.class);
            intent.putExtra("name", mucRoom.roomId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } else {
            // A room missing from the database gets a toast and a MucroomTimeOut event, which a
            // registered MucRoomList uses to remove the row.
            Toast.makeText(getContext(), "房间已过期", Toast.LENGTH_SHORT).show();
            Consts.BUS.post(new MucroomTimeOut(mucRoom.roomId));
        }
    }

    /**
     * The cover takes the whole row, so its long press is handed to the row, which the ListView
     * routes to its item long-click listener.
     */
    @LongClick
    public void rl_secret_coverLongClicked() {
        performLongClick();
    }

    /**
     * Called on every bind. It clears the area fields so a reused row starts clean, passes the
     * vote counts and 0 to the bar, then runs reflush.
     */
    public void buildView(MucRoom mucRoomIn, UMShare umShare, boolean Areavisible, ListView lv) {
        mucRoom = mucRoomIn;
        this.Areavisible = Areavisible;
        PrefectureName = null;
        PrefectureNum = null;
        bar.buildView(mucRoom, umShare, 0, img_new_msg, mucRoom.upnum, mucRoom.downnum,lv);
        reflush(lv);
    }

    /**
     * Runs off the UI thread and sets the icon on it. item[3] is used as the icon URL, and any
     * failure, including an unknown key, is only printed.
     */
    @Background
    public void setTextImg(String AreaKey) {
        try {
            String[] item = Consts.AreaMap.get(AreaKey);
            InputStream is = new FileInputStream(HttpUtil.urlToFile(item[3], true));
            Bitmap Bmap = BitmapFactory.decodeStream(is);
            is.close();
            final Drawable img = new BitmapDrawable(Bmap);
            img.setBounds(0, 0, img.getMinimumWidth(), img.getMinimumHeight());
            // Posting to found_tag applies the icon on the UI thread.
            found_tag.post(new Runnable() {
                @Override
                public void run() {
                    found_tag.setCompoundDrawables(img, null, null, null);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the prefecture screen with the number and name stored by the last reflush, and with
     * "to" set to "found".
     */
    @Click
    public void found_tag_rl() {
        Intent intent = new Intent();
        intent.setClass(getContext(), PrefectureActivity_.class);
        intent.putExtra("PrefectureNum", PrefectureNum);
        intent.putExtra("PrefectureName", PrefectureName);
        intent.putExtra("to", "found");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
}
