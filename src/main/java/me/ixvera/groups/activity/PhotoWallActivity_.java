/*
 * Wraps PhotoWallActivity. The photo-wall adapter is made before the parent's onCreate. Then the
 * photowall layout is set, which binds the avatar, grid and swipe-refresh container, hooks the
 * avatar click and calls initView. Online-user events are re-posted to the main looper before the
 * parent handles them.
 */
package me.ixvera.groups.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.GridView;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.event.OnlineUser;
import me.ixvera.chatbase.view.RoundCornerAvatar;
import me.ixvera.groups.R;
import me.ixvera.groups.adapter.PhotoWallAdapter_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhotoWallActivity_
    extends PhotoWallActivity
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
        setContentView(R.layout.photowall);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Assigned before super.onCreate, so the adapter is ready before initView runs.
        adapter = PhotoWallAdapter_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The notify goes through this activity's own notifier, which is why the layout set after
        // the restore in onCreate still binds views.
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
        img_avatar = ((RoundCornerAvatar) hasViews.findViewById(R.id.img_avatar));
        gridView = ((GridView) hasViews.findViewById(R.id.gridView));
        refreshableView = ((SwipeRefreshLayout) hasViews.findViewById(R.id.refreshableView));
        {
            View view = hasViews.findViewById(R.id.img_avatar);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PhotoWallActivity_.this.img_avatar();
                    }

                }
                );
            }
        }
        // initView runs last, after the fields and the avatar click hook are set. A view missing
        // from the layout leaves its field null.
        initView();
    }

    /**
     * Otto calls subscribers on the thread that posts the event. Posting here moves the parent's
     * handling onto the UI thread, and the call returns before that handling runs.
     */
    @Subscribe
    @Override
    public void OnOnlineUser(final OnlineUser onlineUser) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoWallActivity_.super.OnOnlineUser(onlineUser);
            }

        }
        );
    }

}
