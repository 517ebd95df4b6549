/*
 * Wraps the user-profile screen. onCreate reads the "userId" and "sessionId" extras before the
 * base onCreate, then sets layout_userinfo, which fires onViewChanged. That callback binds the
 * profile views, wires the send, back and blacklist buttons and calls initTitle. Methods that
 * update widgets, including the bus handler userinfoGet, are re-posted to the main thread, while
 * syncUserInfo and the two blacklist calls run on a background executor. Both kinds return at
 * once, before the base body runs.
 */
package me.ixvera.groups.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.event.UserinfoGet;
import me.ixvera.chatbase.view.RoundCornerAvatar;
import me.ixvera.groups.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class UserinfoActivity_
    extends UserinfoActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Key that injectExtras_ reads into userId; sessionId below is read the same way.
     */
    public final static String USER_ID_EXTRA = "userId";
    public final static String SESSION_ID_EXTRA = "sessionId";
    /**
     * Tied to the main looper, so every posted wrapper below runs on the UI thread whatever thread
     * calls it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Temporarily current so init_ registers this activity with its own notifier; restoring
        // the previous one keeps other components' registrations apart.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Triggers onViewChanged; the widget fields are null until this call returns.
        setContentView(R.layout.layout_userinfo);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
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
        // The casts must match layout_userinfo. tv_send_msg is bound as a RelativeLayout, so
        // changing that row's type in the layout means changing its cast too.
        btn_back = ((ImageView) hasViews.findViewById(R.id.btn_back));
        title_center = ((TextView) hasViews.findViewById(R.id.title_center));
        img_avatar = ((RoundCornerAvatar) hasViews.findViewById(R.id.img_avatar));
        edit_name = ((TextView) hasViews.findViewById(R.id.edit_name));
        tv_edit_sex = ((TextView) hasViews.findViewById(R.id.tv_edit_sex));
        tv_edit_sign_user = ((TextView) hasViews.findViewById(R.id.tv_edit_sign_user));
        tv_edit_job_user = ((TextView) hasViews.findViewById(R.id.tv_edit_job_user));
        tv_edit_birth = ((TextView) hasViews.findViewById(R.id.tv_edit_birth));
        tv_edit_city = ((TextView) hasViews.findViewById(R.id.tv_edit_city));
        tv_edit_constellation_user = ((TextView) hasViews.findViewById(R.id.tv_edit_constellation_user));
        rl_blacklist = ((RelativeLayout) hasViews.findViewById(R.id.rl_blacklist));
        blacklist = ((TextView) hasViews.findViewById(R.id.blacklist));
        tv_send_msg = ((RelativeLayout) hasViews.findViewById(R.id.tv_send_msg));
        {
            View view = hasViews.findViewById(R.id.tv_send_msg);
            // The handler is attached only when the id exists in the layout; the back and
            // blacklist rows below use the same guard.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        UserinfoActivity_.this.tv_send_msg();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_back);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        UserinfoActivity_.this.btn_back();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.rl_blacklist);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        UserinfoActivity_.this.rl_blacklist();
                    }

                }
                );
            }
        }
        // Runs after every field and click handler is set, so the title setup sees bound views.
        initTitle();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // A present key overwrites its field; an absent one leaves the field unchanged.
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
        injectExtras_();
    }

    @Override
    public void updateUserHead() {
        // Deferred to the main thread, so the caller returns before the avatar is redrawn.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                UserinfoActivity_.super.updateUserHead();
            }

        }
        );
    }

    @Override
    void initUserInfo() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                UserinfoActivity_.super.initUserInfo();
            }

        }
        );
    }

    @Override
    void initUserInfo(final int mark) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                UserinfoActivity_.super.initUserInfo(mark);
            }

        }
        );
    }

    @Subscribe
    @Override
    public void userinfoGet(final UserinfoGet userinfoGet) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                UserinfoActivity_.super.userinfoGet(userinfoGet);
            }

        }
        );
    }

    @Override
    public void updateblacklist(final JSONObject result) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                UserinfoActivity_.super.updateblacklist(result);
            }

        }
        );
    }

    @Override
    public void syncUserInfo() {
        // Runs the base sync on a worker thread with zero delay; a thrown error goes to the
        // default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    UserinfoActivity_.super.syncUserInfo();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void addBlackList() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    UserinfoActivity_.super.addBlackList();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void deleteBlackList() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    UserinfoActivity_.super.deleteBlackList();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
