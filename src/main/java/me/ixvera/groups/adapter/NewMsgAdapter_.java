/*
 * Generated singleton holder for NewMsgAdapter: the first call builds it on the application
 * context, whose data the base constructor has already loaded; later calls return it unchanged.
 */
package me.ixvera.groups.adapter;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NewMsgAdapter_ extends NewMsgAdapter {
    private Context context_;

    private static NewMsgAdapter_ instance_;

    private NewMsgAdapter_(Context context) {
        context_ = context;
    }

    public static NewMsgAdapter_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new NewMsgAdapter_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
    }

}
