/*
 * Maps an object to a ContentProvider row. Fields are converted by DataHelper, and the table URI
 * comes by reflection from the subclass's public static CONTENT_URI. _id ties the object to its
 * row: insert sets it, and update, delete and requery use it.
 */
package me.ixvera.chatbase.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.Serializable;

import me.ixvera.chatbase.BaseApplication;

/**
 * 数据模型的基类：一行数据，经 ContentProvider 读写；表的地址是子类的 CONTENT_URI。
 */
public class BaseData implements Serializable {
	private static final long serialVersionUID = 1L;

	public long _id;

	public static Uri uriOf(Class<?> c) {
		try {
			// getField also finds inherited public fields; a class without CONTENT_URI throws a
			// RuntimeException at its first read or write.
			return (Uri) c.getField("CONTENT_URI").get(null);
		} catch (Exception e) {
			throw new RuntimeException("no CONTENT_URI in " + c.getName(), e);
		}
	}

	protected Uri uri() {
		return uriOf(getClass());
	}

	protected static ContentResolver resolver() {
		return BaseApplication.context.getContentResolver();
	}

	public void insert() {
		Uri u = resolver().insert(uri(), DataHelper.toValues(this));
		_id = ContentUris.parseId(u);
	}

	public void update() {
		update(DataHelper.toValues(this));
	}

	// 只写 cv 中的列；带上 _id，按本行通知
	protected void update(ContentValues cv) {
		// _id is added so the provider receives the row's own id in the values.
		cv.put("_id", _id);
		resolver().update(uri(), cv, "_id=?", new String[] { String.valueOf(_id) });
	}

	// 有 _id 则更新，否则插入
	public void save() {
		// _id 0 means never inserted.
		if (_id > 0) {
			update();
		} else {
			insert();
		}
	}

	public void delete() {
		resolver().delete(uri(), "_id=?", new String[] { String.valueOf(_id) });
	}

	// 按 _id 重新读取本行
	public void requery() {
		Cursor cur = resolver().query(uri(), null, "_id=?", new String[] { String.valueOf(_id) }, null);
		if (cur != null) {
			// If no row matches, the fields stay as they were.
			if (cur.moveToFirst()) {
				DataHelper.fill(this, cur);
			}
			cur.close();
		}
	}
}
