/*
 * Wraps NewMsgListActivity. It creates the new-message adapter before the parent's onCreate and
 * then sets the layout_newmsg_list layout. On the resulting view change it binds the next and back
 * buttons, the message list and the title, wires both buttons' clicks and calls afterViews.
 * freflush is posted to the main looper, so it can be called from any thread while its body runs
 * on the UI thread.
 */
package me.ixvera.groups.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import me.ixvera.groups.R;
import me.ixvera.groups.adapter.NewMsgAdapter_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewMsgListActivity_
    extends NewMsgListActivity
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
        setContentView(R.layout.layout_newmsg_list);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The adapter is assigned before super.onCreate, so it exists before any view is bound.
        adapter = NewMsgAdapter_.getInstance_(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Notifying after super.setContentView means the lookups in onViewChanged see the new
        // layout.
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
        btn_next = ((TextView) hasViews.findViewById(R.id.btn_next));
        lst_newmsg = ((ListView) hasViews.findViewById(R.id.lst_newmsg));
        title_center = ((TextView) hasViews.findViewById(R.id.title_center));
        btn_back = ((ImageView) hasViews.findViewById(R.id.btn_back));
        {
            View view = hasViews.findViewById(R.id.btn_back);
            // The null check lets a layout without this button skip its handler instead of
            // throwing.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        NewMsgListActivity_.this.btn_back();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_next);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        NewMsgListActivity_.this.btn_next();
                    }

                }
                );
            }
        }
        // afterViews runs once both click handlers and all four fields are in place.
        afterViews();
    }

    @Override
    public void freflush() {
        // The post is asynchronous: freflush returns before the parent's refresh has run, even
        // when called on the main thread.
        handler_.post(new Runnable() {


            @Override
            public void run() {
                NewMsgListActivity_.super.freflush();
            }

        }
        );
    }

}
