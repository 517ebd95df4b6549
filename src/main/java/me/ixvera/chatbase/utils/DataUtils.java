package me.ixvera.chatbase.utils;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.LinkedList;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.data.BaseData;
import me.ixvera.chatbase.data.DataHelper;
import me.ixvera.chatbase.data.DataKeyVal;

public class DataUtils {

	/**
	 * 按条件列出一张表的行；where 为 null 或 "" 时取全部。不会返回 null。
	 */
	public static <T> LinkedList<T> list(Class<T> c, String order, String where, String... args) {
		LinkedList<T> list = new LinkedList<T>();
		Cursor cur = BaseApplication.context.getContentResolver().query(BaseData.uriOf(c), null,
				where == null || where.trim().length() == 0 ? null : where, args.length == 0 ? null : args, order);
		if (cur != null) {
			while (cur.moveToNext()) {
				list.add(DataHelper.fromCursor(c, cur));
			}
			cur.close();
		}
		return list;
	}

	// 第一行，没有时返回 null
	public static <T> T query(Class<T> c, String where, String... args) {
		return query(c, BaseData.uriOf(c), null, where, args, null);
	}

	public static <T> T query(Class<T> c, Uri uri, String[] projection, String where, String[] args, String order) {
		T o = null;
		Cursor cur = BaseApplication.context.getContentResolver().query(uri, projection, where, args, order);
		if (cur != null) {
			if (cur.moveToFirst()) {
				o = DataHelper.fromCursor(c, cur);
			}
			cur.close();
		}
		return o;
	}

	// 第一行第一列的整数，没有时为 0
	public static int queryInt(Uri uri, String[] projection, String where, String... args) {
		int val = 0;
		Cursor cur = BaseApplication.context.getContentResolver().query(uri, projection, where, args, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				val = cur.getInt(0);
			}
			cur.close();
		}
		return val;
	}

	public static long simpleQueryForLong(String sql) {
		return DatabaseUtils.longForQuery(db(), sql, null);
	}

	// 直接执行 SQL（不发变更通知）
	public static void exec(String sql, Object... args) {
		db().execSQL(sql, args);
	}

	private static SQLiteDatabase db() {
		if (BaseApplication.dataHelper == null) {
			// 先让 ContentProvider 启动，它会建立 dataHelper
			BaseApplication.context.getContentResolver().getType(DataKeyVal.CONTENT_URI);
		}
		return BaseApplication.dataHelper.getWritableDatabase();
	}
}
