/*
 * Extends MyFriendView: inflates the friendinfo layout into itself, binds the img and name views,
 * and moves buildView onto the main thread. init_ registers this view with its own
 * OnViewChangedNotifier; onFinishInflate inflates once and fires that notifier, which calls
 * onViewChanged to fill img and name. build does both steps for code that creates the view without
 * XML.
 */
package me.ixvera.groups.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import me.ixvera.groups.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MyFriendView_
    extends MyFriendView
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps the layout from being inflated twice, since both build and view inflation can call
     * onFinishInflate.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public MyFriendView_(Context context) {
        super(context);
        init_();
    }

    public MyFriendView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static MyFriendView build(Context context) {
        MyFriendView_ instance = new MyFriendView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.friendinfo, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier so the static register call attaches the listener to it,
        // then puts back whichever notifier was current before.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        img = ((ImageView) hasViews.findViewById(R.id.img));
        name = ((TextView) hasViews.findViewById(R.id.name));
    }

    @Override
    public void buildView(final String userId, final String userName) {
        // The parent's buildView runs later on the main looper, so it may be called from any
        // thread but has not taken effect when this returns.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                MyFriendView_.super.buildView(userId, userName);
            }

        }
        );
    }

}
