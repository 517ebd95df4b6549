/*
 * Subclass of CreateRoomActivity that binds its views, click handlers and intent extras, and moves
 * selected methods onto other threads. onCreate registers this object for view notification, and
 * setContentView then triggers onViewChanged. onViewChanged looks up every view field, attaches
 * four click listeners and finally calls AfterViews. Extras are copied into fields before
 * super.onCreate runs, and again on setIntent. Toast, result and audio callbacks are posted to the
 * main thread, while room creation, voice upload and playback run on BackgroundExecutor.
 */
package me.ixvera.groups.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.event.AudioEvent;
import me.ixvera.groups.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.json.JSONObject;

public final class CreateRoomActivity_
    extends CreateRoomActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this activity; only the setContentView overrides fire it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Keys for the three String extras. Callers must put them under these names as Strings,
     * because injectExtras_ reads them with getString.
     */
    public final static String PREFECTURE_NUM_EXTRA = "PrefectureNum";
    public final static String PREFECTURE_NAME_EXTRA = "PrefectureName";
    public final static String IS_DEFLAUT_PREFECTURE_EXTRA = "isDeflautPrefecture";
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is installed while init_ and super.onCreate run, so listener
        // registration lands on it. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after super.onCreate, so view fields and AfterViews are ready only
        // from this point.
        setContentView(R.layout.create_room_activity);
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
        // Fields are assigned first so that the handlers and AfterViews below see bound views. A
        // missing id leaves its field null.
        et_mood = ((EditText) hasViews.findViewById(R.id.et_mood));
        btn_back_bg = ((ImageView) hasViews.findViewById(R.id.btn_back_bg));
        btn_create = ((ImageView) hasViews.findViewById(R.id.btn_create));
        btn_photos = ((ImageView) hasViews.findViewById(R.id.btn_photos));
        btn_play = ((ImageView) hasViews.findViewById(R.id.btn_play));
        btn_voices = ((ImageView) hasViews.findViewById(R.id.btn_voices));
        img_creatroom_bg = ((ImageView) hasViews.findViewById(R.id.img_creatroom_bg));
        progress_bar = ((ProgressBar) hasViews.findViewById(R.id.progress_bar));
        tv_voices = ((TextView) hasViews.findViewById(R.id.tv_voices));
        tv_trans_cover = ((TextView) hasViews.findViewById(R.id.tv_trans_cover));
        {
            View view = hasViews.findViewById(R.id.btn_create);
            // A listener is attached only if the layout contains the view.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CreateRoomActivity_.this.btn_create();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_play);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CreateRoomActivity_.this.btn_play();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.img_creatroom_bg);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CreateRoomActivity_.this.img_creatroom_bg();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_back_bg);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        CreateRoomActivity_.this.btn_back_bg();
                    }

                }
                );
            }
        }
        // Runs on every setContentView call, not only the first.
        AfterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // A missing key leaves the field as it was, so values already set in the parent are kept.
        if (extras_!= null) {
            if (extras_.containsKey(PREFECTURE_NUM_EXTRA)) {
                PrefectureNum = extras_.getString(PREFECTURE_NUM_EXTRA);
            }
            if (extras_.containsKey(PREFECTURE_NAME_EXTRA)) {
                PrefectureName = extras_.getString(PREFECTURE_NAME_EXTRA);
            }
            if (extras_.containsKey(IS_DEFLAUT_PREFECTURE_EXTRA)) {
                isDeflautPrefecture = extras_.getString(IS_DEFLAUT_PREFECTURE_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Replacing the intent reloads the extras into the fields.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void ntoastStr(final String msg) {
        // Posted even when already on the main thread, so the toast runs after the current
        // callback returns.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                CreateRoomActivity_.super.ntoastStr(msg);
            }

        }
        );
    }

    @Override
    public void dogo(final JSONObject jo) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                CreateRoomActivity_.super.dogo(jo);
            }

        }
        );
    }

    @Subscribe
    @Override
    public void OnAudioEvent(final AudioEvent event) {
        // Bus delivery may happen on any thread, but the parent's handler always runs on the main
        // thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                CreateRoomActivity_.super.OnAudioEvent(event);
            }

        }
        );
    }

    @Override
    void doCrateRoom(final int secretTag) {
        // The parent's room creation runs off the UI thread, so any view work in it needs a
        // main-thread hop such as dogo or ntoastStr.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CreateRoomActivity_.super.doCrateRoom(secretTag);
                } catch (Throwable e) {
                    // Any Throwable is handed to the default uncaught-exception handler, which on
                    // Android normally ends the process, instead of being lost inside the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void uploadVoice() {
        // Voice upload runs off the UI thread, with errors reported the same way as room creation.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CreateRoomActivity_.super.uploadVoice();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void play(final String url) {
        // Playback of url starts off the UI thread, and its errors take the same uncaught-handler
        // path.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    CreateRoomActivity_.super.play(url);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
