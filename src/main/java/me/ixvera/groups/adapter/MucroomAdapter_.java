/*
 * Factory wrapper that builds a new MucroomAdapter on every getInstance_ call and stores the given
 * context in its context field before returning it.
 */
package me.ixvera.groups.adapter;

import android.content.Context;

public final class MucroomAdapter_ extends MucroomAdapter {
    private Context context_;

    private MucroomAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static MucroomAdapter_ getInstance_(Context context) {
        return new MucroomAdapter_(context);
    }

    private void init_() {
        context = context_;
    }

}
