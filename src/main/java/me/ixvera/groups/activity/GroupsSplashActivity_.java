/*
 * Wraps GroupsSplashActivity at runtime. onCreate registers for view-change callbacks and reads
 * the quit extra before the parent's onCreate runs. Each setContentView overload then fires
 * onViewChanged, which binds viewPager and iv_photo and calls initShow. This onCreate sets no
 * layout itself, so binding waits for a setContentView call made elsewhere. UI methods are posted
 * to the main thread, while getPicAndSave and uploadWBInfo run on the background executor.
 */
package me.ixvera.groups.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.sina.weibo.sdk.openapi.models.User;

import me.ixvera.groups.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GroupsSplashActivity_
    extends GroupsSplashActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier installs this activity's notifier as the current one and returns the old
        // one. Registration in init_ goes to whichever notifier is current, so init_ must sit
        // between this call and the restore below.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so quit is already set when any parent code in onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying through the field rather than the current static notifier keeps this working
        // after onCreate has restored the previous one.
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

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // Checking the key keeps the field's prior value when quit is absent; getBoolean alone
            // would reset it to false.
            if (extras_.containsKey("quit")) {
                quit = extras_.getBoolean("quit");
            }
        }
    }

    @Override
    public void setIntent(android.content.Intent newIntent) {
        // A replaced intent is re-read for quit; a key missing from it leaves the old value.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        viewPager = ((ViewPager) hasViews.findViewById(R.id.viewPager));
        iv_photo = ((ImageView) hasViews.findViewById(R.id.iv_photo));
        // initShow runs only after both fields are assigned; either may be null if the layout
        // lacks that id.
        initShow();
    }

    @Override
    public void toastStr(final String message) {
        // Posted to the main looper so this can be called from background threads; the post
        // returns before the toast appears.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                GroupsSplashActivity_.super.toastStr(message);
            }

        }
        );
    }

    @Override
    public void showDialog() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                GroupsSplashActivity_.super.showDialog();
            }

        }
        );
    }

    @Override
    public void closeDialog() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                GroupsSplashActivity_.super.closeDialog();
            }

        }
        );
    }

    @Override
    public void getPicAndSave() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    GroupsSplashActivity_.super.getPicAndSave();
                } catch (Throwable e) {
                    // A failure in the background task is handed to the default uncaught handler
                    // instead of being dropped.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void uploadWBInfo(final User user) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    GroupsSplashActivity_.super.uploadWBInfo(user);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
