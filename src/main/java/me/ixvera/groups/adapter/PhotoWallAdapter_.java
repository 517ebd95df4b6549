/*
 * Supplies the adapter's context through getInstance_ or rebind and moves OnlineUser handling onto
 * the main thread. The override posts the base handler to a Handler bound to the main Looper, so
 * datas is changed and notifyDataSetChanged runs on the UI thread whichever thread the bus
 * delivers on.
 */
package me.ixvera.groups.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Subscribe;

import me.ixvera.chatbase.event.OnlineUser;

public final class PhotoWallAdapter_
    extends PhotoWallAdapter
{

    private Context context_;
    private android.os.Handler handler_ = new android.os.Handler(Looper.getMainLooper());

    private PhotoWallAdapter_(Context context) {
        context_ = context;
        init_();
    }

    public static PhotoWallAdapter_ getInstance_(Context context) {
        return new PhotoWallAdapter_(context);
    }

    private void init_() {
        context = context_;

    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Runs the handler on the main thread.
     */
    @Override
    @Subscribe
    public void OnOnlineUser(final OnlineUser onlineUser) {
        handler_.post(new Runnable() {


            @Override
            public void run() {
                PhotoWallAdapter_.super.OnOnlineUser(onlineUser);
            }

        });
    }
}
