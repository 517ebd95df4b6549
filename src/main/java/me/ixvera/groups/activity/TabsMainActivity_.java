/*
 * Wraps the group-list screen. onCreate gets a UMShare_ instance, lets the base create itself,
 * then sets the testmain layout. The view-change callback for that layout binds the views, wires
 * the create-room button and runs InitImageView and initTimes. Event handlers and updateTimeView
 * are re-posted to the main thread, so bus events and list callbacks from other threads reach the
 * widgets there. downHotsRoom and getAreadatas run their base bodies on a background executor, and
 * none of these wrappers waits for the work it schedules.
 */
package me.ixvera.groups.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.event.MucRoomUpstateAllEvent;
import me.ixvera.groups.R;
import me.ixvera.groups.event.RoomListCurrentTab;
import me.ixvera.groups.view.MucRoomList;
import me.ixvera.groups.view.UMShare_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TabsMainActivity_
    extends TabsMainActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The views and listeners are bound by this call; the fields are null before it.
        setContentView(R.layout.testmain);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Set before super.onCreate, so umShare exists when the base onCreate runs.
        umShare = UMShare_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast must match the widget type in testmain; an id missing from the layout leaves
        // its field null.
        text3 = ((TextView) hasViews.findViewById(R.id.text3));
        text4 = ((TextView) hasViews.findViewById(R.id.text4));
        text5 = ((TextView) hasViews.findViewById(R.id.text5));
        create_room_btn = ((Button) hasViews.findViewById(R.id.create_room_btn));
        tv_newmsg_bg = ((TextView) hasViews.findViewById(R.id.tv_newmsg_bg));
        text2 = ((TextView) hasViews.findViewById(R.id.text2));
        {
            View view = hasViews.findViewById(R.id.create_room_btn);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        TabsMainActivity_.this.create_room_btn();
                    }

                }
                );
            }
        }
        // Called only after every field and the click handler are assigned, so these setup methods
        // find all fields already bound.
        InitImageView();
        initTimes();
    }

    @Override
    public void updateTimeView(final MucRoomList mrl) {
        // The row view is captured and redrawn later on the main thread; the caller returns before
        // that happens.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TabsMainActivity_.super.updateTimeView(mrl);
            }

        }
        );
    }

    @Subscribe
    @Override
    public void OnMucRoomUpstateAllEvent(final MucRoomUpstateAllEvent event) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TabsMainActivity_.super.OnMucRoomUpstateAllEvent(event);
            }

        }
        );
    }

    @Subscribe
    @Override
    public void gotoTab(final RoomListCurrentTab tab) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                TabsMainActivity_.super.gotoTab(tab);
            }

        }
        );
    }

    @Override
    public void downHotsRoom() {
        // Runs with zero delay on a worker thread, and any Throwable goes to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TabsMainActivity_.super.downHotsRoom();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void getAreadatas() {
        // Same pattern as downHotsRoom. Nothing here orders the two, so they may run at the same
        // time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    TabsMainActivity_.super.getAreadatas();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
