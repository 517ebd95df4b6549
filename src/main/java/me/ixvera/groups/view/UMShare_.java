package me.ixvera.groups.view;

import android.app.Activity;
import android.content.Context;

public final class UMShare_ extends UMShare {
    private Context context_;

    private UMShare_(Context context) {
        context_ = context;
        init_();
    }

    public static UMShare_ getInstance_(Context context) {
        return new UMShare_(context);
    }

    /**
     * The root context fills the Activity field only when it is an Activity.
     */
    private void init_() {
        if (context_ instanceof Activity) {
            activity = ((Activity) context_);
        }
    }

}
