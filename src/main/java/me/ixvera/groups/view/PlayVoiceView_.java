/*
 * Extends PlayVoiceView to inflate the play_voice layout into itself, bind its three child views
 * and the play-button click, and move work onto the right thread. Inflation and binding use the
 * same once-only onFinishInflate and notifier steps as MucRoomView_, with init_ registering the
 * listener during construction. The three view-updating methods are re-posted to the main looper
 * through handler_, and play is sent to BackgroundExecutor, so each of these calls returns before
 * its effect happens.
 */
package me.ixvera.groups.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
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

public final class PlayVoiceView_
    extends PlayVoiceView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them, in the order they were posted; a step followed by a stop therefore shows and then
     * hides the bar.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public PlayVoiceView_(Context context) {
        super(context);
        init_();
    }

    public PlayVoiceView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static PlayVoiceView build(Context context) {
        PlayVoiceView_ instance = new PlayVoiceView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.play_voice, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static PlayVoiceView build(Context context, AttributeSet attrs) {
        PlayVoiceView_ instance = new PlayVoiceView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        txt_timer_voice = ((TextView) hasViews.findViewById(R.id.txt_timer_voice));
        pgb_play = ((ProgressBar) hasViews.findViewById(R.id.pgb_play));
        btn_voice_play = ((ImageView) hasViews.findViewById(R.id.btn_voice_play));
        {
            // The click listener is attached only if the button exists; it calls btn_voice_play,
            // which may start play.
            View view = hasViews.findViewById(R.id.btn_voice_play);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        PlayVoiceView_.this.btn_voice_play();
                    }

                }
                );
            }
        }
    }

    /**
     * The bus delivers events on the thread that posted them; re-posting lets the superclass
     * compare the url and set the icon on the UI thread.
     */
    @Subscribe
    @Override
    public void OnAudioEvent(final AudioEvent event) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PlayVoiceView_ .super.OnAudioEvent(event);
            }

        }
        );
    }

    @Override
    public void hideProcess() {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PlayVoiceView_ .super.hideProcess();
            }

        }
        );
    }

    @Override
    public void showProcess(final int time) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PlayVoiceView_ .super.showProcess(time);
            }

        }
        );
    }

    @Override
    public void play() {
        // Decoding runs on a BackgroundExecutor thread; anything it throws is handed to the
        // default uncaught-exception handler and never reaches the click handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    PlayVoiceView_ .super.play();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
