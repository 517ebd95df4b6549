package me.ixvera.chatbase.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.ixvera.chatbase.BaseApplication;

/**
 * 数据库：每个类一张表，表名为类名；每个 public 非 static 字段一列（String TEXT，int/long INTEGER），
 * 另加 _id 主键。DataKeyVal 与 Friends 两张表总是建立。升级时删表重建。
 */
public class DataHelper extends SQLiteOpenHelper {
	private static final String TAG = "DataHelper";
	private static final String DB_NAME = "chatbase.db";

	private Class<?>[] tables;

	public DataHelper(int version, Class<?>... tables) {
		super(BaseApplication.context, DB_NAME, null, version);
		this.tables = new Class<?>[tables.length + 2];
		System.arraycopy(tables, 0, this.tables, 0, tables.length);
		this.tables[tables.length] = DataKeyVal.class;
		this.tables[tables.length + 1] = Friends.class;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> c : tables) {
			StringBuilder sql = new StringBuilder("create table ").append(c.getSimpleName())
					.append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
			for (Field f : columns(c)) {
				sql.append(", ").append(f.getName()).append(f.getType() == String.class ? " TEXT" : " INTEGER");
			}
			sql.append(")");
			Log.i(TAG, sql.toString());
			db.execSQL(sql.toString());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Class<?> c : tables) {
			db.execSQL("drop table if exists " + c.getSimpleName());
		}
		onCreate(db);
	}

	// 列：public 非 static 的 String/int/long 字段（_id 除外）
	static List<Field> columns(Class<?> c) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : c.getFields()) {
			Class<?> t = f.getType();
			if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("_id")
					&& (t == String.class || t == int.class || t == long.class)) {
				list.add(f);
			}
		}
		return list;
	}

	static ContentValues toValues(Object o) {
		ContentValues cv = new ContentValues();
		try {
			for (Field f : columns(o.getClass())) {
				Object v = f.get(o);
				if (v == null) {
					cv.putNull(f.getName());
				} else if (v instanceof String) {
					cv.put(f.getName(), (String) v);
				} else if (v instanceof Integer) {
					cv.put(f.getName(), (Integer) v);
				} else {
					cv.put(f.getName(), (Long) v);
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return cv;
	}

	// 把游标当前行的各列填入对象的同名字段
	static void fill(Object o, Cursor cur) {
		try {
			for (int i = 0; i < cur.getColumnCount(); i++) {
				Field f;
				try {
					f = o.getClass().getField(cur.getColumnName(i));
				} catch (NoSuchFieldException e) {
					continue;
				}
				Class<?> t = f.getType();
				if (t == String.class) {
					f.set(o, cur.getString(i));
				} else if (t == int.class) {
					f.setInt(o, cur.getInt(i));
				} else if (t == long.class) {
					f.setLong(o, cur.getLong(i));
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> T fromCursor(Class<T> c, Cursor cur) {
		try {
			T o = c.newInstance();
			fill(o, cur);
			return o;
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean isKeyVal(Field f) {
		int m = f.getModifiers();
		return Modifier.isStatic(m) && !Modifier.isFinal(m);
	}

	/**
	 * 从 DataKeyVal 表载入类的 static 非 final 字段（按字段名）。应用尚未初始化时什么也不做。
	 */
	public static void loadKeyVal(Class<?> c) {
		if (BaseApplication.context == null) {
			Log.w(TAG, "loadKeyVal: application not ready, " + c.getName());
			return;
		}
		Cursor cur = BaseApplication.context.getContentResolver().query(DataKeyVal.CONTENT_URI, null, null, null, null);
		if (cur == null) {
			return;
		}
		try {
			while (cur.moveToNext()) {
				DataKeyVal kv = fromCursor(DataKeyVal.class, cur);
				Field f;
				try {
					f = c.getField(kv.key);
				} catch (NoSuchFieldException e) {
					continue;
				}
				if (!isKeyVal(f) || kv.val == null) {
					continue;
				}
				Class<?> t = f.getType();
				if (t == String.class) {
					f.set(null, kv.val);
				} else if (t == int.class) {
					f.setInt(null, Integer.parseInt(kv.val));
				} else if (t == long.class) {
					f.setLong(null, Long.parseLong(kv.val));
				}
			}
		} catch (IllegalAccessException e) {
			Log.e(TAG, "loadKeyVal", e);
		} finally {
			cur.close();
		}
	}

	/**
	 * 把类的 static 非 final 字段写入 DataKeyVal 表：值变了的行才更新，null 值删除该行。
	 */
	public static void saveKeyVal(Class<?> c) {
		if (BaseApplication.context == null) {
			Log.w(TAG, "saveKeyVal: application not ready, " + c.getName());
			return;
		}
		ContentResolver cr = BaseApplication.context.getContentResolver();
		HashMap<String, DataKeyVal> saved = new HashMap<String, DataKeyVal>();
		Cursor cur = cr.query(DataKeyVal.CONTENT_URI, null, null, null, null);
		if (cur != null) {
			while (cur.moveToNext()) {
				DataKeyVal kv = fromCursor(DataKeyVal.class, cur);
				saved.put(kv.key, kv);
			}
			cur.close();
		}
		try {
			for (Field f : c.getFields()) {
				if (!isKeyVal(f)) {
					continue;
				}
				Object v = f.get(null);
				DataKeyVal kv = saved.get(f.getName());
				if (v == null) {
					if (kv != null) {
						kv.delete();
					}
				} else if (kv == null) {
					kv = new DataKeyVal();
					kv.key = f.getName();
					kv.val = String.valueOf(v);
					kv.insert();
				} else if (!String.valueOf(v).equals(kv.val)) {
					kv.val = String.valueOf(v);
					kv.update();
				}
			}
		} catch (IllegalAccessException e) {
			Log.e(TAG, "saveKeyVal", e);
		}
	}

	public static void removeAllKeyVal() {
		if (BaseApplication.context == null) {
			return;
		}
		BaseApplication.context.getContentResolver().delete(DataKeyVal.CONTENT_URI, null, null);
	}
}
