/*
 * Generated singleton holder for MyFriendBaseAdapter: the first getInstance_ call builds it on the
 * application context and runs initData with the view-change notifier cleared meanwhile; later
 * calls return that same instance whatever context they pass.
 */
package me.ixvera.groups.adapter;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MyFriendBaseAdapter_ extends MyFriendBaseAdapter
{
    private static MyFriendBaseAdapter_ instance_;
    private Context context_;

    private MyFriendBaseAdapter_(Context context) {
        context_ = context;
    }

    public static MyFriendBaseAdapter_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MyFriendBaseAdapter_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        initData();
    }

}
