/*
 * Inflates R.layout.muc_chat_listview into MucChatListView, binds listView and refreshableView,
 * and supplies the adapter from MucChatAdapter_.getInstance_ during construction. Its overrides
 * send each method to the thread it needs. UI methods are posted to a main-looper handler, and
 * playStep is posted with a 300 ms delay. init runs as a BackgroundExecutor task. Bus handlers are
 * declared again with @Subscribe and pass the event to the parent.
 */
package me.ixvera.groups.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ListView;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.event.AudioEvent;
import me.ixvera.chatbase.event.ListViewGoToEndEvent;
import me.ixvera.chatbase.event.UserinfoGet;
import me.ixvera.chatbase.view.ChatEditor;
import me.ixvera.groups.R;
import me.ixvera.groups.adapter.MucChatAdapter_;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MucChatListView_
    extends MucChatListView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread calls
     * the override.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public MucChatListView_(Context context) {
        super(context);
        init_();
    }

    public MucChatListView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static MucChatListView build(Context context) {
        MucChatListView_ instance = new MucChatListView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.muc_chat_listview, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The adapter is set before inflation, so afterViews, called from onViewChanged, never
        // sees a null adapter.
        adapter = MucChatAdapter_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static MucChatListView build(Context context, AttributeSet attrs) {
        MucChatListView_ instance = new MucChatListView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        listView = ((ListView) hasViews.findViewById(R.id.listView));
        refreshableView = ((SwipeRefreshLayout) hasViews.findViewById(R.id.refreshableView));
        // Both views are looked up first, because initListView and afterViews work on them.
        initListView();
        afterViews();
    }

    @Override
    @Subscribe
    public void registAudioEvent(final AudioEvent event) {
        super.registAudioEvent(event);
    }

    @Override
    @Subscribe
    public void userinfoGet(final UserinfoGet userinfoGet) {
        // Posting makes the parent's redraw run on the UI thread, whichever thread the bus
        // delivers the event on.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MucChatListView_.super.userinfoGet(userinfoGet);
            }

        });
    }

    @Override
    @Subscribe
    public void onListViewGoToEndEvent(final ListViewGoToEndEvent evt) {
        super.onListViewGoToEndEvent(evt);
    }

    @Override
    public void stop(final String url) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MucChatListView_.super.stop(url);
            }

        });
    }

    @Override
    public void playStep(final AudioEvent event) {
        handler_.postDelayed(new Runnable() {


            @Override
            public void run() {
                MucChatListView_.super.playStep(event);
            }

        }
        , 300);
    }

    @Override
    public void setRefreshing(final boolean res) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MucChatListView_.super.setRefreshing(res);
            }

        });
    }

    @Override
    public void initViews() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MucChatListView_.super.initViews();
            }

        });
    }

    @Override
    public void init(final MucRoom room, final ChatEditor editor) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    // The parent's adapter setup and bus registration run on this background task.
                    // Its initViews call is posted back to the UI thread by the override below.
                    MucChatListView_.super.init(room, editor);
                } catch (Throwable e) {
                    // Any Throwable from the parent's init goes to the default uncaught handler,
                    // so it is not lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
