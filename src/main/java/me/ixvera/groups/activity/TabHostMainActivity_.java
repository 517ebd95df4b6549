/*
 * Adds extra injection and view-change dispatch to the tab host. onCreate reads the "currTab"
 * extra into currTabExtra before the base onCreate, then sets tab_host_main, and that call fires
 * onViewChanged, which runs initTabs. Each setContentView overload notifies again after the
 * content changes.
 */
package me.ixvera.groups.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import me.ixvera.groups.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TabHostMainActivity_
    extends TabHostMainActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    public final static String CURR_TAB_EXTRA_EXTRA = "currTab";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapped only around init_, so this activity registers with its own notifier; the
        // previous notifier is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This call is what leads to initTabs; the tabs do not exist before it.
        setContentView(R.layout.tab_host_main);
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
        // initTabs runs here, so it happens during onCreate, before onResume calls showUnread with
        // msgBadge already set.
        initTabs();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(CURR_TAB_EXTRA_EXTRA)) {
                currTabExtra = extras_.getString(CURR_TAB_EXTRA_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Updates currTabExtra only; the tab shown changes only if initTabs runs again.
        injectExtras_();
    }

}
