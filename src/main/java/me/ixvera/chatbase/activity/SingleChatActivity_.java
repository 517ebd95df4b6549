/*
 * Binds SingleChatActivity's views, clicks and intent extras. It runs updateData on a background
 * executor and moves updateUserNickName onto the main looper. Extras are read before updateData
 * starts so the background task sees userId and sessionId. Because the background load and the
 * layout finish in either order, two flags make initView wait for both.
 */
package me.ixvera.chatbase.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import me.ixvera.chatbase.R;
import me.ixvera.chatbase.view.ChatEditor;
import me.ixvera.chatbase.view.RoundCornerAvatar;
import me.ixvera.chatbase.view.SingleChatListView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SingleChatActivity_
    extends SingleChatActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Extra keys read by injectExtras_; a missing key leaves its field unchanged.
     */
    public final static String USER_ID_EXTRA = "userId";
    public final static String SESSION_ID_EXTRA = "sessionId";
    /**
     * Bound to the main looper, so updateUserNickName runs on the UI thread even when the
     * background task calls it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());
    /**
     * initView uses contact, which updateData sets in the background while the layout is built:
     * initView runs once both the views are bound and contact is set.
     */
    private boolean viewsBound_ = false;
    private boolean contactSet_ = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap lets init_'s registration attach to this activity's notifier; the previous
        // notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Extras must be injected before updateData so the background task reads the right userId
        // and sessionId.
        injectExtras_();
        // The load starts before super.onCreate sets the layout, which is why initView is gated on
        // both flags.
        updateData();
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
        title_center = ((TextView) hasViews.findViewById(R.id.title_center));
        tv_set_msg = ((RoundCornerAvatar) hasViews.findViewById(R.id.tv_set_msg));
        rl_edit = ((ChatEditor) hasViews.findViewById(R.id.rl_edit));
        singleChatListView = ((SingleChatListView) hasViews.findViewById(R.id.singleChatListView));
        {
            View view = hasViews.findViewById(R.id.btn_back);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SingleChatActivity_.this.btn_back();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.tv_set_msg);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SingleChatActivity_.this.tv_set_msg();
                    }

                }
                );
            }
        }
        // A later setContentView fires this again and, once contactSet_ is true, calls initView
        // again.
        viewsBound_ = true;
        if (contactSet_) {
            initView();
        }
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(USER_ID_EXTRA)) {
                userId = extras_.getString(USER_ID_EXTRA);
            }
            if (extras_.containsKey(SESSION_ID_EXTRA)) {
                sessionId = extras_.getString(SESSION_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent overwrites only the extras it carries.
        injectExtras_();
    }

    @Override
    public void updateUserNickName() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                // The superclass update runs first; the first call then marks the contact as
                // loaded and starts initView if the views are already bound.
                SingleChatActivity_.super.updateUserNickName();
                // updateData first calls this right after it sets contact.
                if (!contactSet_) {
                    contactSet_ = true;
                    if (viewsBound_) {
                        initView();
                    }
                }
            }

        }
        );
    }

    @Override
    void updateData() {
        // super.updateData runs off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    SingleChatActivity_.super.updateData();
                } catch (Throwable e) {
                    // Any Throwable is handed to the default uncaught-exception handler together
                    // with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
