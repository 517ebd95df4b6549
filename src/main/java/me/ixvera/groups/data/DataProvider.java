/*
 * Names the database schema and handles updates: it writes the row, then chooses which change URI
 * to notify from the values given. A positive _id in the values wins. Otherwise Muc, MucRoom and
 * Contact rows are looked up by pid, roomId or userId, and other tables fall back to the base
 * class. The value returned is the resolved _id, not a count of changed rows.
 */
package me.ixvera.groups.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.data.BlackList;
import me.ixvera.chatbase.data.Chat;
import me.ixvera.chatbase.data.Contact;
import me.ixvera.chatbase.data.DataContentProvider;
import me.ixvera.chatbase.data.DataHelper;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.data.Muc;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.utils.DataUtils;

public class DataProvider extends DataContentProvider {


    @Override
    public DataHelper getDbHelper() {
        // DB version code
        return new DataHelper(43, Msg.class, MucRoom.class, Muc.class, Chat.class, Contact.class, BlackList.class);
    }

    @Override
    public int update(Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
        // Removed here so it is not written as a column value in the update below.
        cv.remove("TABLE_NAME");
        ContentResolver resolver = getContext().getContentResolver();

        // The table name is the URI path without its leading slash, e.g. path "/Contact" gives
        // "Contact".
        String tablename = uri.getEncodedPath().substring(1);
        Log.d("DataProvider", "update sql:" + tablename + ";" + cv.toString() + ";条件：" + selection);
        dbHelper.getReadableDatabase().update(tablename, cv, selection, selectionArgs);

        int id = 0;
        // A positive _id short-circuits: PREFIX plus "Muc/42" is notified and 42 is returned, with
        // no lookup.
        if (cv.containsKey("_id")) {
            id = cv.getAsInteger("_id");
            if (id > 0) {
                Uri noticeUri = ContentUris.appendId(Uri.parse(BaseApplication.PROVIDER_PREFIX + tablename).
                        buildUpon(), id).build();
                resolver.notifyChange(noticeUri, null);
                Log.w("DataProvider", "update notice url:" + noticeUri.toString());
                return id;

            }
        }

        //Muc 表按 pid 查出 _id 后通知
        if (tablename.equals("Muc") && cv.containsKey("pid")) {

            // With a null pid the whole URI is notified and control falls through to the final
            // else, which calls the base notifier.
            if (cv.getAsString("pid") != null) {
                id = DataUtils.queryInt(Muc.CONTENT_URI, new String[]{"_id"}, "pid=?", cv.getAsString("pid"));
                if ((id) > 0) {
                    Uri noticeUri = ContentUris.appendId(Uri.parse(BaseApplication.PROVIDER_PREFIX + tablename).
                            buildUpon(), id).build();
                    resolver.notifyChange(noticeUri, null);
                }
                return id;
            } else
                resolver.notifyChange(uri, null);
        }
        if (tablename.equals("MucRoom") && cv.containsKey("roomId")) {
            id = DataUtils.queryInt(MucRoom.CONTENT_URI, new String[]{"_id"}, "roomId=?", cv.getAsString("roomId"));
            if ((id) > 0) {
                Uri noticeUri = ContentUris.appendId(Uri.parse(BaseApplication.PROVIDER_PREFIX +
                        tablename).buildUpon(), id).build();
                resolver.notifyChange(noticeUri, null);
            }

        } else if (tablename.equals("Contact") && cv.containsKey("userId")) {
            // E.g. userId "u1" resolving to _id 7 notifies Contact/7 and returns 7; a result of 0
            // or less sends no notice but is still returned.
            id = DataUtils.queryInt(Contact.CONTENT_URI, new String[]{"_id"}, "userId=?", cv.getAsString("userId"));
            if ((id) > 0) {
                Uri noticeUri = ContentUris.appendId(Uri.parse(BaseApplication.PROVIDER_PREFIX + tablename).
                        buildUpon(), id).build();
                resolver.notifyChange(noticeUri, null);
            }

        } else {
            id = super.baseUpdateNotifyChange(tablename, uri, cv, selection, selectionArgs);
        }

        return id;


    }

}
