/*
 * Builds a chat-row view from muc_chat_item, whether it is created in code through build or
 * inflated from XML. Inflation happens once, in onFinishInflate, which fires onViewChanged. That
 * callback binds the avatar, time, name and text views, attaches click and long-click handlers to
 * the avatar and runs initSets. afterBuildView is re-posted to the main thread.
 */
package me.ixvera.groups.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedList;

import me.ixvera.chatbase.data.Muc;
import me.ixvera.groups.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MucChatView_
    extends MucChatView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout twice when onFinishInflate is called more than once.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private Handler handler_ = new Handler(Looper.getMainLooper());

    public MucChatView_(Context context) {
        super(context);
        init_();
    }

    public MucChatView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static MucChatView build(Context context) {
        MucChatView_ instance = new MucChatView_(context);
        // A view made in code gets no onFinishInflate from the framework, so build calls it to
        // inflate the layout and bind the fields.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.muc_chat_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The swap makes this view register with its own notifier; restoring it leaves the
        // previous notifier current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        tv_face = ((ImageView) hasViews.findViewById(R.id.tv_face));
        tv_msg_time = ((TextView) hasViews.findViewById(R.id.tv_msg_time));
        tv_name = ((TextView) hasViews.findViewById(R.id.tv_name));
        tv_content_char = ((TextView) hasViews.findViewById(R.id.tv_content_char));
        {
            View view = hasViews.findViewById(R.id.tv_face);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MucChatView_.this.tv_face();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.tv_face);
            if (view!= null) {
                view.setOnLongClickListener(new View.OnLongClickListener() {


                    @Override
                    public boolean onLongClick(View view) {
                        MucChatView_.this.longClickTv_face();
                        // Returning true consumes the long press, so a long press runs
                        // longClickTv_face without also firing the plain click.
                        return true;
                    }

                }
                );
            }
        }
        // Runs after the fields and handlers are set.
        initSets();
    }

    @Override
    public void afterBuildView(final int pos, final LinkedList<Muc> data) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                // pos and the list reference are captured, not copied, so any changes made to the
                // list before this runs are what the base method sees.
                MucChatView_.super.afterBuildView(pos, data);
            }

        }
        );
    }

}
