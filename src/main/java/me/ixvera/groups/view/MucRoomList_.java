/*
 * Subclass that carries out MucRoomList's annotations at runtime. It inflates
 * R.layout.mucroom_list once, binds refreshableView and room_list by id, obtains the adapter,
 * posts the @UiThread methods to a main-looper Handler, and hands flushData to BackgroundExecutor.
 * The build methods call onFinishInflate, so the views are bound and initEvent has run before the
 * instance is returned.
 */
package me.ixvera.groups.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.event.MucRoomUpDownEvent;
import me.ixvera.groups.R;
import me.ixvera.groups.adapter.MucroomAdapter_;
import me.ixvera.groups.events.MucroomTimeOut;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MucRoomList_
    extends MucRoomList
    implements HasViews, OnViewChangedListener
{

    /**
     * Prevents a second inflation when onFinishInflate is called both by build and by the
     * framework.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so work posted from any thread runs on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public MucRoomList_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    private void init_() {
        // Swaps in this view's notifier while the adapter is created, so listeners registered
        // during that time attach to this view, then restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        adapter = MucroomAdapter_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public MucRoomList_(Context context) {
        super(context);
        init_();
    }

    public static MucRoomList build(Context context, AttributeSet attrs) {
        MucRoomList_ instance = new MucRoomList_(context, attrs);
        // Views are bound only inside onFinishInflate, so an instance made with new and never
        // inflated keeps room_list and refreshableView null.
        instance.onFinishInflate();
        return instance;
    }

    public static MucRoomList build(Context context) {
        MucRoomList_ instance = new MucRoomList_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.mucroom_list, this);
            // Binds the views and calls initEvent before the superclass finishes inflation.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        refreshableView = ((SwipeRefreshLayout) hasViews.findViewById(R.id.refreshableView));
        room_list = ((ListView) hasViews.findViewById(R.id.room_list));
        initEvent();
    }

    @Subscribe
    public void onMucRoomUpDownEvent(final MucRoomUpDownEvent event) {
        // Posting makes the update run on the UI thread whatever thread the bus delivers on. This
        // method returns before the update runs.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MucRoomList_.super.onMucRoomUpDownEvent(event);
            }

        });
    }

    @Subscribe
    public void recieveMucroomTimeOut(MucroomTimeOut out) {
        // Calls the base method directly, so the row removal runs on the thread that posted the
        // event.
        super.recieveMucroomTimeOut(out);
    }

    public void toast(final String str) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MucRoomList_.super.toast(str);
            }

        });
    }

    public void buildView() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MucRoomList_.super.buildView();
            }

        });
    }

    public void reflushUI() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MucRoomList_.super.reflushUI();
            }

        });
    }


    @Override
    public void flushData() {
        // Queued with zero delay. The base method already catches Exception, so only other
        // Throwables reach the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    MucRoomList_.super.flushData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
