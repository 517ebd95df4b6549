/*
 * Chat screen for one group room, built with AndroidAnnotations: bus registration runs after
 * injection, and init runs once views are bound. init loads the room named by the launch intent
 * from local storage and closes the screen if it is absent. It then wires the list and editor,
 * clears the room's notification and unread counts, and starts a one-second timer. The timer
 * refreshes the remaining-time title and closes the screen once the room's end time passes. Bus
 * events update vote counts and end time, redraw the bar, or close the screen when the current
 * user is kicked. onDestroy stops the timer, marks the room entered, and leaves the XMPP room
 * through the service when myInFlg is 0 and the user is not its creator.
 */
package me.ixvera.groups.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galranex.speex.SpeexPlayer;
import com.squareup.otto.Subscribe;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Timer;
import java.util.TimerTask;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Enums;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.activity.BaseActivity;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.event.KickingEvent;
import me.ixvera.chatbase.event.MucRoomUpDownEvent;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.chatbase.utils.SpeexPlay;
import me.ixvera.chatbase.view.ChatEditor;
import me.ixvera.groups.R;
import me.ixvera.groups.events.MucRoomBarEvent;
import me.ixvera.groups.view.MucChatListView;
import me.ixvera.groups.view.MucRoomBar;
import me.ixvera.groups.view.UMShare;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressLint({"HandlerLeak", "DefaultLocale", "NewApi"})
@EActivity(R.layout.mainchat)
public class MUCRoomChat extends BaseActivity {
    private static final String TAG = "MUCRoomChat";
    @ViewById
    public MucChatListView mucChatListView;
    @ViewById
    public MucRoomBar bar;
    @ViewById
    public TextView title_center;
    @ViewById
    ChatEditor rl_edit;
    public MucRoom room;

    @Bean
    public UMShare umShare;

    int timrnode = 0;

    // @UiThread posts the body to the UI thread, so the timer thread may call it.
    @UiThread
    void initListViewTransript() {
        // Scroll mode depends on row count against visibleItem. With visibleItem 8, 12 rows stack
        // from the bottom and always scroll to new ones, while 0 or exactly 8 rows stack from the
        // top. A count from 1 to 7 matches neither branch and leaves the settings as they were.
        if (mucChatListView.adapter.datas.size() == 0 || mucChatListView.adapter.datas.size() == mucChatListView.visibleItem) {
            mucChatListView.listView.setStackFromBottom(false);
            mucChatListView.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        }
        if (mucChatListView.adapter.datas.size() > 0 && mucChatListView.adapter.datas.size() > mucChatListView.visibleItem) {
            mucChatListView.listView.setStackFromBottom(true);
            mucChatListView.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        }
    }

    @AfterInject
    public void initBus() {
        // The matching unregister is in onDestroy; the @Subscribe methods below receive events
        // only between the two calls.
        Consts.BUS.register(this);
    }

    @SuppressLint({"HandlerLeak", "NewApi", "WorldReadableFiles"})
    @TargetApi(9)
    @AfterViews
    public void init() {
        SpeexPlay.stop();// 停止语音播放。
        if (!NetUtil.networkCheck()) {
            Toast.makeText(getBaseContext(), "亲！网络连接异常喲 ", Toast.LENGTH_SHORT).show();
        }
        // The room id is lower-cased once and then used as the shared current-room id, the lookup
        // key and the notification id.
        Datas.CurentEnterRoomId = getIntent().getStringExtra("name").toLowerCase();
        room = DataUtils.query(MucRoom.class, "roomId=?", Datas.CurentEnterRoomId);
        // A room missing locally ends the screen before any view is set up; the return keeps the
        // rest of init from touching a null room.
        if (room == null) {
            Log.e(TAG, "本地不存在该族。" + Datas.CurentEnterRoomId);
            finish();
            return;
        }
        mucChatListView.init(room, rl_edit);
        NotificationManager mNotificationManager = (NotificationManager) BaseApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification whose id is this room id's hashCode.
        mNotificationManager.cancel(Datas.CurentEnterRoomId.hashCode());
        bar.buildView(room, umShare, 1, null);
        if (room != null) {
            Msg msg = DataUtils.query(Msg.class, "chatType=? and roomId=?", String.valueOf(Enums.ChatType.muc.val), room.roomId);
            if (msg != null && msg.unread > 0) {
                // This room's Msg row is cleared and the global unread total recomputed without it,
                // only when the global count covers this room's count. The room's own counter is
                // reset in every case.
                if (Globals.msgUnRead >= msg.unread) {
                    msg.unread = 0;
                    msg.update();
                    Globals.msgUnRead = (int) DataUtils.simpleQueryForLong("select sum(unread) from Msg");
                    Globals.save();
                }
            }
            room.unread = 0;
            room.update();
        }
        // Runs every second on the Timer's own thread; both methods it calls are @UiThread, so
        // their bodies run on the UI thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (timrnode == 3) {
                    initListViewTransript();
                }
                // 聊天时间在这
                setMucTitleBar();
            }
        };
        timer.schedule(task, 0, 1000);
        // Switches the shared picture-select type to the group value before the editor is set up
        // for this room.
        Consts.BROARDCAST_SELECT_PICS_TYPE = Consts.BROARDCAST_SELECT_PICS_MUC;
        rl_edit.initParam(true, room.roomId, this);
        // Pictures chosen earlier are uploaded once, and the shared list is cleared so a later
        // init does not send them again.
        if (Datas.selectUploadPics != null) {
            Log.w(TAG, "--小米BUG@@AfterViews--" + Datas.selectUploadPics.size());
            rl_edit.uploadSelectImage(Datas.selectUploadPics);
            Datas.selectUploadPics = null;
        }
        // Tells local receivers of the refreshui action which roomId to refresh.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("roomId", room.roomId);
        intent.putExtras(bundle);
        intent.setAction("refreshui");
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    // Only finishes with the slide transition; the back button and the Back key both reach it
    // after stopping playback.
    @SuppressLint("NewApi")
    public void checkIntent() {
        finish();
        overridePendingTransition(R.anim.tran_next_in, R.anim.tran_next_out);
    }

    @Click
    public void btn_back() {
        SpeexPlay.stop();// 停止语音播放。
        checkIntent();
    }

    @UiThread
    public void setMucTitleBar() {
        // Called each second by the timer. Once endtime, compared with currentTimeMillis, has
        // passed it finishes the screen; otherwise it shows the remaining time.
        if (room != null) {
            if (room.endtime < System.currentTimeMillis()) {
                finish();
            } else {
                title_center.setVisibility(View.VISIBLE);
                title_center.setText(" " + room.getLeftTime());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // Back is consumed after stopping playback; every other key returns false and is not
            // marked handled.
            case KeyEvent.KEYCODE_BACK:
                SpeexPlay.stop();
                checkIntent();
                handled = true;
                break;
        }
        return handled;
    }

    private static LocalBroadcastManager mLocalBroadcastManager;
    private Timer timer = new Timer();

    @Override
    protected void onPause() {
        super.onPause();
        // Stops audio when the screen is paused, so playback does not go on behind another screen.
        SpeexPlayer.stopPlay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mucChatListView.onDestroy();
        Consts.BUS.unregister(this);
        rl_edit.onDestroy();
        // Cancelling the timer ends the per-second title task for this destroyed screen.
        try {
            timer.cancel();
        } catch (Exception e) {
        }
        Globals.syncUnread();
        // Marks the room as entered when the screen goes away.
        if (room != null && room.isEnter != 1) {
            room.isEnter = 1;
            room.update();
        }

        // Only a room with myInFlg 0 that the user did not create is quit on the server through
        // the service; otherwise the room is only logged.
        if (room != null && room.myInFlg == 0 && !room.creator.equals(Globals.userId)) {
            Log.i(TAG, "join rooms:" + MucChatService.joinsRooms.toString() + ";退出房间:" + room.description);
            MucChatService.intent().doQuitXmppRoom(room.roomId).start();
        } else if (room != null) {
            Log.i(TAG, "退出房间。" + room.description + ";join rooms:" + MucChatService.joinsRooms.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case Consts.SELECT_PIC_BY_TAKE_PHOTO:
                // The editor picks up the taken photo only when the capture returned RESULT_OK.
                if (Activity.RESULT_OK == resultCode) {
                    rl_edit.doSELECT_PIC_BY_TAKE_PHOTO();
                }
                break;
            default:
                // Every other request code is offered to the share SDK's single sign-on handler,
                // which is null for codes it does not own.
                UMSsoHandler ssoHandler = umShare.mController.getConfig().getSsoHandler(requestCode);
                if (ssoHandler != null) {
                    ssoHandler.authorizeCallBack(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "MUC ROOM onResume.");
        // Refreshes the creator avatar and counts each time the screen comes back to the
        // foreground.
        bar.showCreateorAvatar();
        bar.initNum();
    }

    @Subscribe
    @UiThread
    public void recieveNoticeKit(KickingEvent event) {
        // Closes the screen only when the kick names this room and the logged-in user.
        if (event.roomId.equals(room.roomId) && Globals.userId.equals(event.userId)) {
            Toast.makeText(this, "对不起，您已被踢出!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Subscribe
    @UiThread
    public void onMucRoomUpEvent(MucRoomUpDownEvent event) {
        if (room != null && event.roomId.equals(room.roomId)) {
            // Re-reads this screen's room and copies only endtime and the vote counts. A new
            // endtime moves the moment the timer closes the screen.
            MucRoom q = DataUtils.query(MucRoom.class, "roomId=?", room.roomId);
            if (q != null) {
                room.endtime = q.endtime;
                room.upnum = q.upnum;
                room.downnum = q.downnum;
                bar.tv_prise_num.setText(String.valueOf(room.upnum));
                bar.tv_down_num.setText(String.valueOf(room.downnum));
                title_center.setText(" " + room.getLeftTime());
            }
        }
    }

    @Subscribe
    @UiThread
    public void onMucRoomBarEvent(MucRoomBarEvent e) {
        // Any bar event redraws the bar for the current room.
        bar.updateView();
    }
}
