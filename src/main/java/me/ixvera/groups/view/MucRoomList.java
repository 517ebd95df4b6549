/*
 * Shows a pull-to-refresh list of rooms backed by MucroomAdapter. The list is filled either for
 * one prefecture, when PrefectureNum is set, or by the orderBy key. A host calls one of the init
 * methods to store the activity, register on the event bus and observe Msg.CONTENT_URI, and calls
 * onDestroy to undo both. A swipe waits one second, then flushData downloads rooms off the UI
 * thread, reloads the adapter and repaints through reflushUI. Bus events remove expired rooms or
 * copy fresh vote counts from the database, and a long press offers to quit and delete a room.
 */
package me.ixvera.groups.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.LinkedList;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.data.MucRoomDAO;
import me.ixvera.chatbase.event.MucRoomUpDownEvent;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.MucRoomUtil;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.groups.R;
import me.ixvera.groups.adapter.MucroomAdapter;
import me.ixvera.groups.events.MucroomTimeOut;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.mucroom_list)
public class MucRoomList extends RelativeLayout implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Values for orderBy: flushData compares orderBy with them to choose the download, and each is
     * also passed to adapter.initData. Only ORDER_TYPE_NEW makes content changes append new rooms.
     */
    public static final String ORDER_TYPE_NEW = "roomId";
    public static final String ORDER_TYPE_TOP = "mucCount";
    public static final String ORDER_TYPE_LOCATION = "Location";

    @ViewById
    public ListView room_list;
    @Bean
    public MucroomAdapter adapter;
    @ViewById
    public SwipeRefreshLayout refreshableView;

    /**
     * When non-null, buildView and flushData load through initPrefectureData with this number and
     * do not read orderBy.
     */
    public String PrefectureNum;
    public UMShare umShare;
    /**
     * Read with orderBy.equals by flushData and by the content observer. A null here becomes the
     * network-error toast in flushData and a printed stack trace in the observer.
     */
    public String orderBy;
    /**
     * Holds the dialog from the latest long press, which the delete and cancel handlers dismiss.
     */
    Dialog longClickdialog;
    /**
     * Set only by the init methods. While it is null, long presses are ignored and onDestroy skips
     * unregistering the content observer.
     */
    private Activity activity;

    public MucRoomList(Context context) {
        super(context);
    }

    public MucRoomList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Alternative to the three-argument init for wiring the list. It uses umShare, PrefectureNum
     * and orderBy as already assigned, and always sets Areavisible to true, so rows show their
     * area tag.
     */
    @UiThread
    protected void buildView() {
        if (PrefectureNum != null) {
            adapter.initPrefectureData(PrefectureNum);
        } else {
            adapter.initData(orderBy, room_list);
        }
        adapter.umShare = umShare;
        adapter.Areavisible = true;
        room_list.setAdapter(adapter);
        refreshableView.setOnRefreshListener(this);
        refreshableView.setColorScheme(R.color.color1,
                R.color.color2,
                R.color.color3,
                R.color.color4);
    }

    /**
     * Runs after the layout's views are bound, and only attaches the long-press handler.
     */
    @AfterViews
    public void initEvent() {

        room_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, final View mucView, int arg2, long arg3) {
                // Ignores the press while a refresh is running, or before init has supplied the
                // Activity that the Dialog needs.
                if (refreshableView.isRefreshing() || MucRoomList.this.activity == null) return false;
                longClickdialog = new Dialog(activity, R.style.Theme_CustomDialog);
                View view = LayoutInflater.from(MucRoomList.this.getContext()).inflate(R.layout.dialog_msg_longclick,
                        null);
                TextView btn_delete = (TextView) view.findViewById(R.id.tv_delete);
                TextView cancel = (TextView) view.findViewById(R.id.cancel);

                btn_delete.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // The row view's tag is its MucRoom, which MucRoomView.reflush sets.
                        // Quitting and setting myInFlg to 2 happen before the search, so they take
                        // effect even if the room is no longer listed.
                        final MucRoom mucroom = (MucRoom) mucView.getTag();
                        mucroom.quitXmppRoom();
                        mucroom.myInFlg = 2;
                        // Matches by roomId rather than by position, and handles only the first
                        // match: it removes the room from the list and the database, repaints and
                        // closes the dialog. If nothing matches, the dialog stays open.
                        for (int i = 0; i < adapter.mucDatas.size(); i++) {
                            MucRoom mr = adapter.mucDatas.get(i);
                            if (mr.roomId.equals(mucroom.roomId)) {
                                adapter.mucDatas.remove(i);
                                MucRoomDAO.DeleteMucroom(mucroom.roomId);
                                adapter.notifyDataSetChanged();
                                longClickdialog.dismiss();
                                break;
                            }
                            reflushUI();
                        }
                    }
                });

                cancel.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        longClickdialog.dismiss();
                    }
                });

                longClickdialog.setContentView(view);
                longClickdialog.show();

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

    }

    /**
     * Runs on a background thread. It downloads the rooms for the current mode, reloads the
     * adapter and posts a repaint, and any exception becomes a toast. For example, with orderBy
     * "mucCount" it calls downHotRooms and then initData("mucCount", room_list).
     */
    @Background
    public void flushData() {
        try {
            // Prefecture mode always downloads the newest rooms, then loads the rows for the
            // prefecture number, and returns before any orderBy check.
            if (PrefectureNum != null) {
                MucRoomUtil.downNewRooms();
                adapter.initPrefectureData(PrefectureNum);
                reflushUI();
                return;
            }
            if (orderBy.equals(ORDER_TYPE_NEW)) {
                MucRoomUtil.downNewRooms();
            }
            if (orderBy.equals(ORDER_TYPE_TOP)) {
                MucRoomUtil.downHotRooms();
            }
            if (orderBy.equals(ORDER_TYPE_LOCATION)) {
                ApiImpl.getNearRoom();
            }
            adapter.initData(orderBy, room_list);
            reflushUI();
        } catch (Exception e) {
            e.printStackTrace();
            toast("亲！网络连接异常，列表更新失败");
        }
    }

    /**
     * Posted to the UI thread, so flushData can call it from its background thread. Null and empty
     * strings show nothing.
     */
    @UiThread
    public void toast(String str) {
        if (str != null && !"".equals(str)) {
            Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Swipe callback. The toast only warns, and the refresh still goes ahead: after 1000 ms the
     * spinner is stopped and flushData starts, so the spinner is gone before the download
     * finishes.
     */
    @Override
    public void onRefresh() {
        if (!NetUtil.networkCheck()) {
            Toast.makeText(getContext(), "亲！网络连接异常，列表更新失败", Toast.LENGTH_SHORT).show();
        }
        // The Handler is tied to the looper of the thread that runs onRefresh.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshableView.setRefreshing(false);
                try {
                    flushData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    @UiThread
    public void reflushUI() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Handles a room reported as expired; MucRoomView posts this when a tapped room is no longer
     * in the database. It removes the first row with that roomId and repaints.
     */
    @Subscribe
    public void recieveMucroomTimeOut(MucroomTimeOut out) {
        if (adapter.mucDatas != null && out != null) {
            for (int i = 0; i < adapter.mucDatas.size(); i++) {
                MucRoom mr = adapter.mucDatas.get(i);
                if (mr.roomId.equals(out.roomId)) {
                    adapter.mucDatas.remove(i);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Copies the database's downnum, upnum and endtime into the matching row. Nothing changes if
     * the room is not listed or has no database record.
     */
    @Subscribe
    @UiThread
    public void onMucRoomUpDownEvent(MucRoomUpDownEvent event) {
        if (adapter.mucDatas != null) {
            for (MucRoom mucroom : adapter.mucDatas) {
                if (mucroom.roomId.equals(event.roomId)) {
                    MucRoom q = MucRoomDAO.findByRoomId(mucroom.roomId);
                    if (q != null) {
                        mucroom.downnum = q.downnum;
                        mucroom.upnum = q.upnum;
                        mucroom.endtime = q.endtime;
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Observes Msg.CONTENT_URI and every URI below it, and acts only in "roomId" mode. With rows
     * present, it queries rooms whose endtime is later than now and whose roomId is above the
     * first row's, then pushes each result to the front in turn, so the last result ends up on
     * top. With an empty list, it reloads the adapter in full. Exceptions are only printed.
     */
    public ContentObserver contentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            try {
                if (orderBy.equals(ORDER_TYPE_NEW)) {
                    if (adapter.mucDatas != null && adapter.mucDatas.size() > 0) {
                        LinkedList<MucRoom> newlist = DataUtils.list(MucRoom.class, "roomId",
                                " endtime>? and roomId>?", String.valueOf(System.currentTimeMillis()),
                                adapter.mucDatas.getFirst().roomId);
                        for (MucRoom mr : newlist) {
                            adapter.mucDatas.addFirst(mr);
                        }
                    } else {
                        adapter.initData(orderBy, room_list);
                    }
                    reflushUI();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onChange(selfChange);
        }

    };

    /**
     * Undoes init: it leaves the event bus and, when an activity was given, stops the content
     * observer.
     */
    public void onDestroy() {
        Consts.BUS.unregister(this);
        if (activity != null) {
            activity.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    /**
     * Registers for bus events and content changes only. Attaching the adapter and the refresh
     * listener is left to buildView.
     */
    public void init(final Activity activity) {
        this.activity = activity;
        Consts.BUS.register(this);
        activity.getContentResolver().registerContentObserver(Msg.CONTENT_URI, true, contentObserver);
    }

    /**
     * Registers like init(activity) and also attaches the adapter and the refresh listener. With a
     * prefecture it loads that prefecture's rooms and sets Areavisible to false, which hides the
     * area tags. With null it loads nothing here and leaves Areavisible unchanged.
     */
    public void init(final Activity activity, UMShare umShare, String PrefectureNum) {
        this.activity = activity;
        this.PrefectureNum = PrefectureNum;
        Consts.BUS.register(this);
        activity.getContentResolver().registerContentObserver(Msg.CONTENT_URI, true, contentObserver);

        if (PrefectureNum != null) {
            adapter.initPrefectureData(PrefectureNum);
            adapter.Areavisible = false;
        }
        adapter.umShare = umShare;
        room_list.setAdapter(adapter);
        refreshableView.setOnRefreshListener(this);
        refreshableView.setColorScheme(R.color.color1,
                R.color.color2,
                R.color.color3,
                R.color.color4);

    }

}
