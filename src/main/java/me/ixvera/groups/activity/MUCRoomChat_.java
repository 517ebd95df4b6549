/*
 * Wraps MUCRoomChat. Before the parent's onCreate it registers for view callbacks, creates the
 * UMShare bean and calls initBus. Afterwards it sets the mainchat layout, which binds the chat
 * list, room bar, title and editor, hooks the back button and calls init. Two UI updates and the
 * three event handlers are posted to the main looper, so work from other threads lands on the UI
 * thread. Because onCreate itself runs on that looper, any such post waits until the layout is
 * bound.
 */
package me.ixvera.groups.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.event.KickingEvent;
import me.ixvera.chatbase.event.MucRoomUpDownEvent;
import me.ixvera.chatbase.view.ChatEditor;
import me.ixvera.groups.R;
import me.ixvera.groups.events.MucRoomBarEvent;
import me.ixvera.groups.view.MucChatListView;
import me.ixvera.groups.view.MucRoomBar;
import me.ixvera.groups.view.UMShare_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MUCRoomChat_
    extends MUCRoomChat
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
        // Called after the previous notifier is restored, yet it still reaches onViewChanged
        // because setContentView notifies through this activity's own notifier field.
        setContentView(R.layout.mainchat);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        umShare = UMShare_.getInstance_(this);
        // initBus comes before any view is bound. The posted handlers cannot run before onCreate
        // returns, by which point setContentView has bound the views.
        initBus();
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
        mucChatListView = ((MucChatListView) hasViews.findViewById(R.id.mucChatListView));
        bar = ((MucRoomBar) hasViews.findViewById(R.id.bar));
        title_center = ((TextView) hasViews.findViewById(R.id.title_center));
        rl_edit = ((ChatEditor) hasViews.findViewById(R.id.rl_edit));
        {
            View view = hasViews.findViewById(R.id.btn_back);
            // btn_back is not kept as a field; if the layout has no such view, no click listener
            // is set.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MUCRoomChat_.this.btn_back();
                    }

                }
                );
            }
        }
        // init is called last, once all four views and the click listener are in place.
        init();
    }

    @Override
    void initListViewTransript() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MUCRoomChat_.super.initListViewTransript();
            }

        }
        );
    }

    @Override
    public void setMucTitleBar() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MUCRoomChat_.super.setMucTitleBar();
            }

        }
        );
    }

    /**
     * The subscriber annotation sits on this override. The event is passed on to the parent method
     * on the main thread rather than on the thread that posted it.
     */
    @Subscribe
    @Override
    public void recieveNoticeKit(final KickingEvent event) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MUCRoomChat_.super.recieveNoticeKit(event);
            }

        }
        );
    }

    @Subscribe
    @Override
    public void onMucRoomUpEvent(final MucRoomUpDownEvent event) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MUCRoomChat_.super.onMucRoomUpEvent(event);
            }

        }
        );
    }

    @Subscribe
    @Override
    public void onMucRoomBarEvent(final MucRoomBarEvent e) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MUCRoomChat_.super.onMucRoomBarEvent(e);
            }

        }
        );
    }

}
