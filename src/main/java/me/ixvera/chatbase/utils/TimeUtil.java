package me.ixvera.chatbase.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TimeUtil {
	private static final long ONE_HOUR = 60 * 60 * 1000L;

	// 以当前时间命名文件
	public static String getFileName() {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/**
	 * Time of a message: "HH:mm" today, "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm".
	 */
	public static String formatTime(long time) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		String pattern;
		if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
			pattern = "yyyy-MM-dd HH:mm";
		} else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
			pattern = "MM-dd HH:mm";
		} else {
			pattern = "HH:mm";
		}
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	/**
	 * Whether an hour has passed since time (ms); 0 (never) counts as passed.
	 */
	public static boolean isOverOneHour(Long time) {
		if (time == null || time == 0) {
			return true;
		}
		return System.currentTimeMillis() - time >= ONE_HOUR;
	}
}
