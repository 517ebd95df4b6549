/*
 * Hosts two chat-room lists as swipeable pages: the first ordered by "mucCount" and the second by
 * "roomId". A sliding cursor image under the two tab labels marks the selected page. currIndex is
 * shared by the page listener, the label click listener, the once-per-second timer task and
 * onResume, so they all act on the same visible list. The timer task refreshes each room's
 * countdown label and drops expired rooms. Bus events reload rows or switch tabs, and two
 * background jobs fetch hot rooms and area data at creation.
 */
package me.ixvera.groups.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.data.MucRoomDAO;
import me.ixvera.chatbase.event.MucRoomUpstateAllEvent;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.utils.MucRoomUtil;
import me.ixvera.chatbase.utils.NetUtil;
import me.ixvera.chatbase.utils.SpeexPlay;
import me.ixvera.chatbase.utils.TimeUtil;
import me.ixvera.groups.MucRoomMemData;
import me.ixvera.groups.R;
import me.ixvera.groups.event.RoomListCurrentTab;
import me.ixvera.groups.helper.IxveraPreferenceManager;
import me.ixvera.groups.view.FoundGridView;
import me.ixvera.groups.view.MucRoomList;
import me.ixvera.groups.view.MucRoomList_;
import me.ixvera.groups.view.UMShare;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.testmain)
public class TabsMainActivity extends Activity {

    @ViewById
    TextView text3;
    @ViewById
    TextView text4;
    @ViewById
    TextView text5;

    @ViewById
    Button create_room_btn;

    @ViewById
    TextView tv_newmsg_bg;
    //是否在计时器刷新时重新查询房间数据
    public static boolean MUCROOM_DATA_CHANGE = false;

    /**
     * Tab indicator image; InitImageView places it and onPageSelected slides it between tab
     * positions.
     */
    private ImageView cursor;
    /**
     * Pixel width of the roller drawable, used with offset to compute the cursor travel distance.
     */
    private int bmpW;
    /**
     * Left margin that centers the cursor within one half of the screen; set in InitImageView.
     */
    private int offset = 0;
    /**
     * Index of the visible page, written by page selection and label clicks. It is mirrored to
     * MucRoomMemData.RoomListCurentIndex and read by the timer task to choose which list to
     * refresh.
     */
    private int currIndex = 0;

    @ViewById
    TextView text2;
    /**
     * Created in onCreate and given the saved state through dispatchCreate.
     */
    LocalActivityManager manager = null;
    ViewPager pager = null;

    /**
     * One timer thread runs the countdown task; onDestroy cancels it, after which it cannot
     * schedule again.
     */
    Timer timer = new Timer();
    /**
     * Tab labels indexed like tabsList, so onPageSelected can color the label of the selected
     * page.
     */
    private TextView tips[] = new TextView[2];
    /**
     * Pager pages: index 0 holds the hot list and index 1 the newest list.
     * OnMucRoomUpstateAllEvent relies on index 1 being a MucRoomList.
     */
    public final View[] tabsList = new View[2];

    @Bean
    public UMShare umShare;

    public static String lastInRoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Both downloads are @Background methods, so they run off the main thread while the
        // activity is still being set up.
        downHotsRoom();
        getAreadatas();


        // The true argument puts the manager in single-activity mode; restoring from
        // savedInstanceState needs the dispatchCreate call that follows.
        manager = new LocalActivityManager(this, true);
        manager.dispatchCreate(savedInstanceState);
        // Registering makes the @Subscribe methods receive bus events; onDestroy unregisters.
        Consts.BUS.register(this);

    }


    @AfterViews
    void InitImageView() {
        cursor = (ImageView) findViewById(R.id.cursor);
        bmpW = BitmapFactory.decodeResource(getResources(), R.drawable.roller)
                .getWidth();//获取图片宽度
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenW = dm.widthPixels;//获取分辨率宽度
        // For example, a 1080 px screen and a 200 px image give (540 - 200) / 2 = 170, centering
        // the cursor under the first tab.
        offset = (screenW / 2 - bmpW) / 2;//计算偏移量 屏幕分辨率/2-图片长度
        Matrix matrix = new Matrix();
        matrix.postTranslate(offset, 0);
        cursor.setImageMatrix(matrix);//设置动画初始位置

        text2.setOnClickListener(new MyOnClickListener(0));
        text3.setOnClickListener(new MyOnClickListener(1));
        tips[0] = text2;
        tips[1] = text3;

        pager = (ViewPager) findViewById(R.id.viewpage);

        // Both lists get their ordering and share helper assigned before init(this) is called;
        // only orderBy differs between them.
        MucRoomList hotsTab = MucRoomList_.build(getApplicationContext());
        hotsTab.orderBy = "mucCount";
        hotsTab.umShare = umShare;
        hotsTab.init(this);
        tabsList[0] = hotsTab;
        MucRoomList newTab = MucRoomList_.build(getApplicationContext());
        newTab.orderBy = "roomId";
        newTab.umShare = umShare;
        newTab.init(this);
        tabsList[1] = newTab;
        pager.setAdapter(new MyPagerAdapter(tabsList));
        pager.setOnPageChangeListener(new MyOnPageChangeListener());
        // Opens on page 0 at first layout, because currIndex starts at 0.
        pager.setCurrentItem(currIndex);


    }

    @Override
    protected void onResume() {
        // The two extra labels are hidden again on every resume.
        findViewById(R.id.text5).setVisibility(View.GONE);
        findViewById(R.id.text4).setVisibility(View.GONE);

        super.onResume();
        //首页提示红点
        Globals.updateMsgUnread();
        // Returns the pager to the last selected page.
        pager.setCurrentItem(currIndex);
        String msg = null;
        // For each list page, finds the row whose roomId equals Datas.CurentEnterRoomId and copies
        // the stored vote, end-time and unread fields from MucRoomDAO into it. If that room has
        // now ended, it is removed from the list.
        for (View view : tabsList) {

            if (view instanceof MucRoomList) {
                MucRoomList list = (MucRoomList) view;
                if (list != null && list.adapter != null && list.adapter.mucDatas != null) {
                    MucRoom curent = null;
                    for (MucRoom mucroom : list.adapter.mucDatas) {
                        if (Datas.CurentEnterRoomId != null && mucroom.roomId != null && mucroom.roomId.equals(Datas.CurentEnterRoomId)) {
                            curent = mucroom;

                            MucRoom mr = MucRoomDAO.findByRoomId(mucroom.roomId);
                            if (mr != null) {
                                mucroom.upnum = mr.upnum;
                                mucroom.downnum = mr.downnum;
                                mucroom.isDown = mr.isDown;
                                mucroom.isPrised = mr.isPrised;
                                mucroom.endtime = mr.endtime;
                                mucroom.unread = mr.unread;
                            }
                            break;
                        }
                    }
                    // endtime is compared with System.currentTimeMillis, so it is an epoch time in
                    // milliseconds.
                    if (curent != null && curent.endtime < System.currentTimeMillis()) {
                        list.adapter.mucDatas.remove(curent);
                        msg = "\"" + curent.description + "\"  已过期!";
                    }
                    // The list is redrawn even when nothing was copied or removed.
                    list.adapter.notifyDataSetChanged();
                }

            }
        }

        // Only one toast is shown; if both lists dropped a room, msg holds the later list's text.
        if (msg != null) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onDestroy() {
        // Tab pages are torn down first, then the bus registration and the timer are released.
        for (View view : tabsList) {
            if (view instanceof MucRoomList) {
                MucRoomList list = (MucRoomList) view;
                list.onDestroy();
            }
            if (view instanceof FoundGridView) {
                FoundGridView foundGridView = (FoundGridView) view;
                foundGridView.onDestroy();
            }
        }
        Consts.BUS.unregister(this);
        timer.cancel();
        super.onDestroy();
    }

    @Click
    void create_room_btn() {
        // Offline users get only a toast, and neither the preference check nor the service runs.
        if (!NetUtil.networkCheck()) {
            Toast.makeText(TabsMainActivity.this.getBaseContext(), "亲！请联网后再操作", Toast.LENGTH_SHORT).show();
        } else {
            // The last creation time comes from preferences, and TimeUtil.isOverOneHour decides
            // whether a new room may be created. The extras are passed as strings.
            if (TimeUtil.isOverOneHour(new IxveraPreferenceManager(getApplicationContext()).getLong(IxveraPreferenceManager.PREFS_CREATED_TIME))) {
                Intent intent = new Intent(TabsMainActivity.this, CreateRoomActivity_.class);
                intent.putExtra("isDeflautPrefecture", "true");
                intent.putExtra("PrefectureNum", "0");
                startActivity(intent);
                // Starts the chat service to download rooms right after the create screen is
                // launched.
                MucChatService.intent().doDownRooms().start();
            } else {
                Toast.makeText(getApplicationContext(), "你已经创建过一次了，10分钟内不可再创建了哦", Toast.LENGTH_SHORT).show();

            }
        }


    }

    // 每秒刷新当前页房间的倒计时
    @AfterViews
    public void initTimes() {
        // Runs on the Timer thread. It only picks the visible list and passes it to
        // updateTimeView, which @UiThread moves to the main thread. Exceptions are caught because
        // an uncaught one would end the Timer thread and stop every later tick.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (tabsList.length > currIndex) {
                        View view = tabsList[currIndex];
                        if (view instanceof MucRoomList) {

                            MucRoomList mrl = (MucRoomList) view;
                            updateTimeView(mrl);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        };
        // First run immediately, then every 1000 ms.
        timer.schedule(timerTask, 0, 1000);

    }

    @UiThread
    public void updateTimeView(MucRoomList mrl) {

        // Walks the rows in order and stops at the first ended room, so at most one room is
        // removed per tick. For example, with rows A (live), B (ended), C: A's label is updated, B
        // is removed and C waits for the next tick.
        if (mrl.adapter.mucDatas != null) {
            MucRoom rmv = null;
            for (MucRoom room : mrl.adapter.mucDatas) {
                if (room.endtime < System.currentTimeMillis()) {
                    rmv = room;
                    break;
                } else {
                    if (MUCROOM_DATA_CHANGE) {
                        room.requery();

                    }
                }


                // Countdown labels are found by the tag "timer_" plus the row _id; rows that are
                // not currently shown return null and are skipped.
                TextView view = (TextView) mrl.findViewWithTag("timer_" + room._id);
                if (view != null) {
                    view.setTextColor(getBaseContext().getResources().getColor(R.color.white_bg));
                    view.setText(room.getLeftTime());
                }
            }

            if (rmv != null) {
                mrl.adapter.mucDatas.remove(rmv);
                mrl.adapter.notifyDataSetChanged();
            }

            // Clearing the flag after one pass means rows are requeried on a single tick only
            // after MUCROOM_DATA_CHANGE is set.
            MUCROOM_DATA_CHANGE = false;
        }
    }

    @Subscribe
    @UiThread
    public void OnMucRoomUpstateAllEvent(MucRoomUpstateAllEvent event) {
        // Always refreshes the newest-rooms page, whichever tab is visible.
        MucRoomList newsList = (MucRoomList) tabsList[1];
        // Only the first 20 rows of the new-rooms tab are reloaded. Rows with an empty roomId are
        // written back unchanged; rows no longer stored are dropped.
        for (int i = 0; i < newsList.adapter.getCount() && i < 20; i++) {
            MucRoom muc = newsList.adapter.mucDatas.get(i);
            if (muc != null && muc.roomId != null && !muc.roomId.equals(""))
                muc = MucRoom.findByRoomId(muc.roomId);
            // After a removal, i-- makes the next pass look at the row that moved into this index,
            // and the loop bound is re-read each pass.
            if (muc == null) newsList.adapter.mucDatas.remove(i--);
            else newsList.adapter.mucDatas.set(i, muc);
        }
        System.out.println("----刷新newlist--" + System.currentTimeMillis());
        // Invalidating forces the list to rebuild its rows from the reloaded objects.
        newsList.adapter.notifyDataSetInvalidated();
    }

    @Background
    public void downHotsRoom() {
        // Skipped entirely when offline; failures are only printed, so the hot list keeps whatever
        // data it had.
        if (NetUtil.networkCheck()) {
            try {
                MucRoomUtil.downHotRooms();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    // 获取所有省市地区
    @Background
    public void getAreadatas() {
        // Same offline skip and print-only failure handling as downHotsRoom.
        if (NetUtil.networkCheck()) {
            try {
                ApiImpl.getAreadatas();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Its fields are computed when the listener is constructed, which happens in InitImageView
     * after offset and bmpW are set.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Distance between the two cursor positions: with offset 170 and width 200, one = 540,
         * half of a 1080 px screen.
         */
        int one = offset * 2 + bmpW;//两个相邻页面的偏移量
        int two = one * 2;
        int three = two + one;

        @SuppressLint("ResourceAsColor")
        @Override
        public void onPageSelected(int position) {
            SpeexPlay.stop();
            Animation animation = null;
            // The slide is chosen from the previous index, so currIndex must not be updated until
            // after this switch.
            switch (position) {
                case 0:
                    if (currIndex == 1) {
                        animation = new TranslateAnimation(one, 0, 0, 0);
                    }

                    break;
                case 1:
                    if (currIndex == 0) {
                        animation = new TranslateAnimation(offset, one, 0, 0);
                    }
                    break;
            }

            // Fill-after keeps the cursor at its end position instead of snapping back after the
            // 100 ms slide.
            animation.setFillAfter(true);
            animation.setDuration(100);
            cursor.startAnimation(animation);
            currIndex = position;
            MucRoomMemData.RoomListCurentIndex = currIndex;
            // The selected tab's label turns gray, and the other label turns white.
            for (int i = 0; i < tabsList.length; i++) {
                if (i == currIndex) {
                    tips[i].setTextColor(Color.GRAY);
                } else {
                    tips[i].setTextColor(Color.WHITE);
                }
            }
            if (currIndex == 3) {
                create_room_btn.setVisibility(View.GONE);
            } else {
                create_room_btn.setVisibility(View.VISIBLE);
            }
            // The newly shown list reloads its rows with its own ordering and then redraws.
            View view = tabsList[currIndex];
            if (view instanceof MucRoomList) {
                MucRoomList v = (MucRoomList) view;


                if (v != null && v.adapter != null) {

                    v.adapter.initData(v.orderBy, v.room_list);


                    v.adapter.notifyDataSetChanged();

                }
            }

        }

        /**
         * Scroll progress is ignored; the cursor moves only when a page is selected.
         */
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

    }

    /**
     * Tapping a tab label jumps the pager to the page with that index and records it in currIndex.
     */
    public class MyOnClickListener implements View.OnClickListener {
        private int index = 0;

        public MyOnClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            SpeexPlay.stop();
            pager.setCurrentItem(index);
            currIndex = index;
            MucRoomMemData.RoomListCurentIndex = currIndex;

        }
    }

    // 定义一个ViewPager适配器
    public class MyPagerAdapter extends PagerAdapter {
        /**
         * The same array as tabsList, so pages persist after the pager detaches them.
         */
        View[] list;

        public MyPagerAdapter(View[] list) {
            this.list = list;

        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Only detaches the page; the view stays in the array and is attached again by
            // instantiateItem.
            ViewPager pViewPager = ((ViewPager) container);
            pViewPager.removeView(list[position]);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, because instantiateItem returns the view itself.
            return view == object;
        }


        @Override
        public int getCount() {
            return list.length;
        }


        @Override
        public Object instantiateItem(View container, int position) {
            ViewPager pViewPager = ((ViewPager) container);
            View view = list[position];
            // Lists were built through MucRoomList_.build, so the cast holds; buildView runs each
            // time the page is attached.
            if (view instanceof MucRoomList) {
                ((MucRoomList_) view).buildView();
            }
            if (pViewPager != null && view != null)
                pViewPager.addView(view);
            return view;
        }


        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read.
            return null;
        }

        @Override
        public void startUpdate(View arg0) {

        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }
    }

    @Subscribe
    @UiThread
    public void gotoTab(RoomListCurrentTab tab) {
        // The page switches first. If the static RoomListCurrentTab.flush flag is set, it is
        // cleared and that list reloads, so each setting of the flag gives one reload.
        pager.setCurrentItem(tab.index);
        if (tabsList.length > tab.index) {
            if (RoomListCurrentTab.flush) {
                RoomListCurrentTab.flush = false;
                View view = tabsList[tab.index];
                if (view instanceof MucRoomList) {

                    ((MucRoomList) view).flushData();
                }

            }
        }

    }

    /**
     * Time of the last Back press; it starts at 0, so the first press always shows the hint.
     */
    private long mExitTime;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A second Back within 3000 ms opens the home screen instead of finishing this
            // activity, so it stays in its task.
            if ((System.currentTimeMillis() - mExitTime) > 3000) {
                Toast.makeText(this, "再按一次返回键,可直接退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();

            } else {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
            }
        }

        // Back is reported as handled; other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

}
