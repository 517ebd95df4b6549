package me.ixvera.chatbase.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import me.ixvera.chatbase.BaseApplication;

/**
 * 表名取自 URI 路径的第一段，如 PROVIDER_PREFIX + "Muc"。排序串可带 limit，如 "createAt desc limit 0,20"。
 */
public abstract class DataContentProvider extends ContentProvider {

	protected DataHelper dbHelper;

	public abstract DataHelper getDbHelper();

	@Override
	public boolean onCreate() {
		// Provider 在 Application.onCreate 之前启动，先初始化
		BaseApplication.initApplication(getContext());
		if (BaseApplication.dataHelper == null) {
			BaseApplication.dataHelper = getDbHelper();
		}
		dbHelper = BaseApplication.dataHelper;
		return true;
	}

	protected String tableOf(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cur = dbHelper.getReadableDatabase().query(tableOf(uri), projection, selection, selectionArgs, null,
				null, sortOrder);
		cur.setNotificationUri(getContext().getContentResolver(), uri);
		return cur;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values.remove("TABLE_NAME");
		String table = tableOf(uri);
		long id = dbHelper.getWritableDatabase().insert(table, null, values);
		Uri noticeUri = ContentUris.withAppendedId(Uri.parse(BaseApplication.PROVIDER_PREFIX + table), id);
		getContext().getContentResolver().notifyChange(noticeUri, null);
		return noticeUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = tableOf(uri);
		int count = dbHelper.getWritableDatabase().delete(table, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(Uri.parse(BaseApplication.PROVIDER_PREFIX + table), null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/" + tableOf(uri);
	}

	/**
	 * 子类已写入数据库后调用：只发出变更通知，返回符合条件的行数。
	 */
	public int baseUpdateNotifyChange(String table, Uri uri, ContentValues cv, String selection, String[] selectionArgs) {
		getContext().getContentResolver().notifyChange(uri, null);
		return (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), table, selection, selectionArgs);
	}
}
