/*
 * Binds SettingActivity's views and clicks. During onCreate it puts its own notifier in place so
 * that registering itself lands on that notifier. Each setContentView then fires onViewChanged.
 * That looks up the views into the superclass fields, wires three click targets to the superclass
 * methods of the same names, and finally calls afterViews.
 */
package me.ixvera.chatbase.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import me.ixvera.chatbase.R;
import me.ixvera.chatbase.view.SwichButton;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingActivity_
    extends SettingActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ attaches to whichever notifier is current, so
        // init_ must run while this activity's notifier is in place; the previous one is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying only after the layout is set lets findViewById in onViewChanged find the new
        // views.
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
        // An id missing from the layout leaves its field null.
        voice_switch = ((SwichButton) hasViews.findViewById(R.id.voice_switch));
        shake_switch = ((SwichButton) hasViews.findViewById(R.id.shake_switch));
        ixvera_version = ((TextView) hasViews.findViewById(R.id.ixvera_version));
        {
            View view = hasViews.findViewById(R.id.btn_back);
            // A view that is missing is skipped, so its handler is never bound.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SettingActivity_.this.btn_back();
                    }

                }
                );
            }
        }
        {
            View view = hasViews.findViewById(R.id.rl_feedback);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        SettingActivity_.this.rl_feedback();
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
                        SettingActivity_.this.btn_quit();
                    }

                }
                );
            }
        }
        // Runs after every field and listener is set, so afterViews can use them; it runs again on
        // each later setContentView.
        afterViews();
    }

}
