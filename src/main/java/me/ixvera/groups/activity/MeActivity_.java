/*
 * Wraps MeActivity. onCreate registers for view callbacks, runs the parent's onCreate, then sets
 * the me layout. That layout change fires onViewChanged, which binds the version label and the
 * voice and shake switches, attaches the back, setting and quit click handlers, and finally calls
 * afterViews.
 */
package me.ixvera.groups.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import me.ixvera.chatbase.view.SwichButton;
import me.ixvera.groups.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MeActivity_
    extends MeActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The layout is set after the previous notifier is restored. The callback still fires
        // because setContentView notifies through this activity's own field.
        setContentView(R.layout.me);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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
        ixvera_version = ((TextView) hasViews.findViewById(R.id.ixvera_version));
        voice_switch = ((SwichButton) hasViews.findViewById(R.id.voice_switch));
        // findViewById gives null for an id missing from the layout, and the cast passes that null
        // through to the field.
        shake_switch = ((SwichButton) hasViews.findViewById(R.id.shake_switch));
        {
            View view = hasViews.findViewById(R.id.btn_back);
            // Each click hook is set only when its view exists, so a layout without one of these
            // ids just has no handler for it.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MeActivity_.this.btn_back();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.rl_setting);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MeActivity_.this.rl_setting();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.btn_quit);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MeActivity_.this.btn_quit();
                    }

                }
                );
            }
        }
        // afterViews runs after every field and click handler is set, so it can use all three
        // views.
        afterViews();
    }

}
