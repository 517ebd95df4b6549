/*
 * Posts system notifications for incoming one-to-one and group messages, but only while
 * BaseApplication.isTopActivity reports false. Both methods build through NotificationCompat, read
 * the sound and vibration settings from Globals, and share one throttle, so sound or vibration
 * plays at most once per minute across both kinds of notification. The notification id and
 * PendingIntent request code come from the user or room id hash, so a newer notification for the
 * same user or room replaces the older one.
 */
package me.ixvera.chatbase.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.activity.ShareCallback;
import me.ixvera.chatbase.activity.SingleChatActivity_;

public class NotificationUtil
{
    private static final String TAG = "NotificationUtil";

    /**
     * Time of the last notification allowed to sound, shared by both methods. It starts at 0, so
     * the first call always sounds.
     */
    private static long lastPlaySound = 0L;

    private static boolean needSound()
    {
        // Example: a sound at t=100000 ms; a call at 130000 sees 30000 < 60000 and returns false
        // without moving the timestamp; a call at 160001 returns true and starts a new window.
        if (System.currentTimeMillis() - lastPlaySound < 60000L)
        {
            return false;
        }
        lastPlaySound = System.currentTimeMillis();
        return true;
    }

    // notifi chat
    public static void chat(String userId, String tit, String cont)
    {
        if (!BaseApplication.isTopActivity())
        {
            // The same user always hashes to the same id, so repeated messages update one
            // notification instead of stacking.
            int nid = userId.hashCode();
            String url = Consts.getUserHead(userId);

            Log.i(TAG, url);

            ImageSize targetSize = new ImageSize(80, 80);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BaseApplication.context).setContentTitle(tit).setContentText(cont);

            try
            {
                // Loads the avatar synchronously at 80x80. Any exception is printed and the
                // notification is still posted without a large icon.
                Bitmap bp = ImageLoader.getInstance().loadImageSync(url, targetSize);
                mBuilder.setLargeIcon(bp);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            mBuilder.setSmallIcon(IxveraSettings.R_drawable_logo);
            mBuilder.setTicker(tit);
            mBuilder.setNumber(1);
            mBuilder.setAutoCancel(false);

            // Opens the chat with this user
            Intent ent = new Intent(BaseApplication.context, SingleChatActivity_.class);
            ent.putExtra("userId", userId);

            // Using nid as the request code with FLAG_UPDATE_CURRENT keeps one PendingIntent per
            // user and refreshes its userId extra.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(BaseApplication.context, nid, ent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager mNotificationManager = (NotificationManager) BaseApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification nof = mBuilder.getNotification();
            // Each later check overwrites defaults: voice 0 alone gives sound, shake 0 alone gives
            // vibrate, and both 0 gives all. Other setting values leave defaults untouched, and
            // throttled calls get neither sound nor vibration.
            if (NotificationUtil.needSound())
            {
                if (Globals.notifyVoice == 0)
                {
                    nof.defaults = Notification.DEFAULT_SOUND;
                }
                if (Globals.notifyShake == 0)
                {
                    nof.defaults = Notification.DEFAULT_VIBRATE;
                }
                if (Globals.notifyVoice == 0 && Globals.notifyShake == 0)
                {
                    nof.defaults = Notification.DEFAULT_ALL;
                }
            }
            nof.ledARGB = Color.BLUE;
            nof.ledOffMS = 0;
            nof.ledOnMS = 1;
            // FLAG_AUTO_CANCEL is added to the built notification, so tapping it removes it even
            // though the builder set auto-cancel to false.
            nof.flags = nof.flags | Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            Log.i(TAG, "通知内容：url=" + url + ";tit=" + tit + ";cont=" + cont + ";nof.defaults=" + nof.defaults + ";nid=" + nid);
            mNotificationManager.notify(nid, nof);
        }
    }

    // muc notifi
    public static void mucroomNotification(String roomName, String roomId, String tit, String cont)
    {
        if (BaseApplication.isTopActivity())
        {
            return;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BaseApplication.context).setSmallIcon(IxveraSettings.R_drawable_logo).setContentTitle(tit).setContentText(cont);

        mBuilder.setTicker(tit);
        mBuilder.setNumber(1);
        mBuilder.setAutoCancel(false);

        // Opens the room by its name
        Intent ent = new Intent(BaseApplication.context, ShareCallback.class);
        ent.putExtra("name", roomName);
        // The request code and the notification id both come from roomId, while the activity that
        // opens on tap receives only roomName.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(BaseApplication.context, roomId.hashCode(), ent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) BaseApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification nof = mBuilder.getNotification();
        if (NotificationUtil.needSound())
        {
            if (Globals.notifyVoice == 0)
            {
                nof.defaults = Notification.DEFAULT_SOUND;
            }
            if (Globals.notifyShake == 0)
            {
                nof.defaults = Notification.DEFAULT_VIBRATE;
            }
            if (Globals.notifyVoice == 0 && Globals.notifyShake == 0)
            {
                nof.defaults = Notification.DEFAULT_ALL;
            }
        }
        nof.ledARGB = Color.BLUE;
        nof.ledOffMS = 0;
        nof.ledOnMS = 1;
        // Only the lights flag is added here; unlike chat(), no auto-cancel flag is set, so the
        // room notification stays after a tap.
        nof.flags |= Notification.FLAG_SHOW_LIGHTS;

        mNotificationManager.notify(roomId.hashCode(), nof);
    }
}
