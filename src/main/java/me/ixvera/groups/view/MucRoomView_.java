/*
 * Extends MucRoomView so it inflates the mucroom layout into itself, finds its child views and
 * wires their click handlers. Whether the view comes from XML or from build, onFinishInflate
 * inflates once, and the per-instance notifier then calls onViewChanged, which fills the inherited
 * view fields before the superclass's onFinishInflate runs. This depends on init_ having
 * registered the instance during construction. setTextImg is moved off the calling thread.
 */
package me.ixvera.groups.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.ixvera.groups.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MucRoomView_
    extends MucRoomView
    implements HasViews, OnViewChangedListener
{

    /**
     * Stops a second onFinishInflate call, from any caller, from inflating again; that call goes
     * straight to the superclass.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MucRoomView_(Context context) {
        super(context);
        init_();
    }

    public MucRoomView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Used when the view is created in code, where no XML inflater calls onFinishInflate; calling
     * it here makes the children and fields ready before the instance is returned.
     */
    public static MucRoomView build(Context context) {
        MucRoomView_ instance = new MucRoomView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.mucroom, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this instance's notifier the static current one just long enough to register, then
        // restores the previous one, so the registration lands in this view's notifier only.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static MucRoomView build(Context context, AttributeSet attrs) {
        MucRoomView_ instance = new MucRoomView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup gives null if the layout has no view with that id, and a cast fails if the view
        // has another type.
        rl_playAndbar = ((LinearLayout) hasViews.findViewById(R.id.rl_playAndbar));
        found_tag_rl = ((RelativeLayout) hasViews.findViewById(R.id.found_tag_rl));
        found_tag = ((TextView) hasViews.findViewById(R.id.found_tag));
        room_pic = ((ImageView) hasViews.findViewById(R.id.room_pic));
        img_new_msg = ((ImageView) hasViews.findViewById(R.id.img_new_msg));
        play = ((PlayVoiceView) hasViews.findViewById(R.id.play));
        room_name = ((TextView) hasViews.findViewById(R.id.room_name));
        imv_timer = ((TextView) hasViews.findViewById(R.id.imv_timer));
        bar = ((MucRoomBar) hasViews.findViewById(R.id.bar));
        rl_secret_cover = ((RelativeLayout) hasViews.findViewById(R.id.rl_secret_cover));
        {
            // The listener is attached only when the view exists, so a layout without this id
            // leaves the handler unwired.
            View view = hasViews.findViewById(R.id.found_tag_rl);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MucRoomView_.this.found_tag_rl();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.rl_secret_cover);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MucRoomView_.this.rl_secret_cover();
                    }

                }
                );
                view.setOnLongClickListener(new View.OnLongClickListener() {


                    @Override
                    public boolean onLongClick(View view) {
                        // Returning true consumes the long press, so no ordinary click follows it.
                        MucRoomView_.this.rl_secret_coverLongClicked();
                        return true;
                    }

                }
                );
            }
        }
    }

    @Override
    public void setTextImg(final String AreaKey) {
        // Returns at once; the superclass's setTextImg runs later on a BackgroundExecutor thread,
        // and anything it throws goes to the default uncaught-exception handler instead of back to
        // the caller.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    MucRoomView_ .super.setTextImg(AreaKey);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
