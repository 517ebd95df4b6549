/*
 * Wraps the settings screen so that launch extras, view lookups, click wiring and thread hops
 * happen around the base activity's own logic. onCreate reads the "first" and "from" extras, lets
 * the base create itself, and then sets the layout. That setContentView call fires onViewChanged,
 * which fills the view fields and attaches the click handlers. Methods that touch widgets are
 * re-posted to the main thread through handler_, while rebirth, saveUserInfoTask and
 * upLoadUserAvatarTask run their base bodies on a background executor. Either kind can be called
 * from any thread, and both return at once, before the base code has run.
 */
package me.ixvera.groups.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.ixvera.chatbase.view.RoundCornerAvatar;
import me.ixvera.groups.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * No @AfterViews here: the base runs afterViews from onResume.
 */
public final class ShanZuSettingActivity_
    extends ShanZuSettingActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier. onCreate makes it the current one only long enough for init_ to
     * register this activity, so view-change events reach this instance alone.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Intent extra key whose value injectExtras_ copies into the first field.
     */
    public final static String FIRST_EXTRA = "first";
    public final static String FROM_EXTRA = "from";
    /**
     * Bound to the main looper rather than to the creating thread, so posts made from background
     * tasks still run on the UI thread.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must surround init_. registerOnViewChangedListener adds to whichever notifier
        // is current, and restoring the previous one afterwards leaves the static state as it was
        // for other components.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so first and from already hold the launch extras when the
        // base class's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Set after super.onCreate, and this call is what triggers onViewChanged; the view fields
        // stay null until this line has run.
        setContentView(R.layout.layout_setting);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload notifies, so replacing the content view again re-runs the lookups and
        // rebinds every field and click handler.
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
        // Each cast must match the widget type in layout_setting. A mismatch throws
        // ClassCastException here, and an id missing from the layout leaves the field null.
        btn_back = ((ImageView) hasViews.findViewById(R.id.btn_back));
        send_progress_bar = ((ProgressBar) hasViews.findViewById(R.id.send_progress_bar));
        img_avatar = ((RoundCornerAvatar) hasViews.findViewById(R.id.img_avatar));
        tv_set_msg = ((ImageView) hasViews.findViewById(R.id.tv_set_msg));
        tv_onekey_rebirth = ((TextView) hasViews.findViewById(R.id.tv_onekey_rebirth));
        edit_name = ((TextView) hasViews.findViewById(R.id.edit_name));
        tv_edit_sex = ((TextView) hasViews.findViewById(R.id.tv_edit_sex));
        tv_edit_birth = ((TextView) hasViews.findViewById(R.id.tv_edit_birth));
        tv_edit_city = ((TextView) hasViews.findViewById(R.id.tv_edit_city));
        tv_edit_constellation = ((TextView) hasViews.findViewById(R.id.tv_edit_constellation));
        tv_edit_sign = ((TextView) hasViews.findViewById(R.id.tv_edit_sign));
        tv_edit_job = ((TextView) hasViews.findViewById(R.id.tv_edit_job));
        title_center = ((TextView) hasViews.findViewById(R.id.title_center));
        rl_name_click = ((RelativeLayout) hasViews.findViewById(R.id.rl_name_click));
        rl_sex_click = ((RelativeLayout) hasViews.findViewById(R.id.rl_sex_click));
        rl_age_click = ((RelativeLayout) hasViews.findViewById(R.id.rl_age_click));
        rl_tv_job = ((RelativeLayout) hasViews.findViewById(R.id.rl_tv_job));
        rl_city_click = ((RelativeLayout) hasViews.findViewById(R.id.rl_city_click));
        rl_constellation_click = ((RelativeLayout) hasViews.findViewById(R.id.rl_constellation_click));
        rl_sign_click = ((RelativeLayout) hasViews.findViewById(R.id.rl_sign_click));
        {
            View view = hasViews.findViewById(R.id.rl_name_click);
            // With this null check, a layout without this id just skips the handler instead of
            // crashing; the same guard repeats for each clickable view below.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ShanZuSettingActivity_.this.rl_name_click();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.rl_constellation_click);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ShanZuSettingActivity_.this.rl_constellation_click();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.rl_sign_click);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ShanZuSettingActivity_.this.rl_sign_click();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.rl_tv_job);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ShanZuSettingActivity_.this.rl_tv_job();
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
                        ShanZuSettingActivity_.this.tv_set_msg();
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
                        ShanZuSettingActivity_.this.btn_back();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.img_avatar);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ShanZuSettingActivity_.this.img_avatar();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.rl_age_click);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ShanZuSettingActivity_.this.rl_age_click();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.rl_city_click);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ShanZuSettingActivity_.this.rl_city_click();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.tv_onekey_rebirth);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ShanZuSettingActivity_.this.tv_onekey_rebirth();
                    }

                }
                );
            }
        }
    }

    private void injectExtras_() {
        // A field changes only when its key is present, so a missing extra keeps whatever value
        // the field already holds. When there is no extras bundle at all, nothing is touched.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(FIRST_EXTRA)) {
                first = extras_.getString(FIRST_EXTRA);
            }
            if (extras_.containsKey(FROM_EXTRA)) {
                from = extras_.getString(FROM_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reading after setIntent keeps first and from in step with the newest intent; the
        // views are not refreshed by this.
        injectExtras_();
    }

    @Override
    public void toastStr(final String message) {
        // Posting defers the toast to the main thread, so a background task may call this. The
        // caller does not wait for the toast to show.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ShanZuSettingActivity_.super.toastStr(message);
            }

        }
        );
    }

    @Override
    void UIrebirth() {
        // Same hop as toastStr: the base UI update runs later on the main thread, in posting order
        // with the other handler_ posts.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                ShanZuSettingActivity_.super.UIrebirth();
            }

        }
        );
    }

    @Override
    void rebirth() {
        // The base body runs on a worker thread with zero delay, so it must not touch widgets
        // directly. toastStr and UIrebirth are the overrides here that move work back to the main
        // thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ShanZuSettingActivity_.super.rebirth();
                } catch (Throwable e) {
                    // Any failure in the background body is handed to the process-wide default
                    // handler instead of being lost with the worker thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void saveUserInfoTask(final String key, final String value) {
        // key and value are captured as finals and passed unchanged to the base method on the
        // worker thread. Nothing in this method orders one call against another.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ShanZuSettingActivity_.super.saveUserInfoTask(key, value);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void upLoadUserAvatarTask(final Bitmap bmp) {
        // The bitmap reference is handed to the worker thread as it is, not copied, so the caller
        // must leave it unchanged and unrecycled until the upload body has used it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ShanZuSettingActivity_.super.upLoadUserAvatarTask(bmp);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
