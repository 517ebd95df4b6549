package me.ixvera.chatbase;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Default handler for uncaught exceptions: logs the crash, keeps it as a file in the cache folder
 * and hands it on to the handler that was installed before. It never ends the process itself.
 */
public class CrashHandler implements UncaughtExceptionHandler {
	public static final String TAG = "CrashHandler";

	private static final CrashHandler INSTANCE = new CrashHandler();

	private UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		mContext = context;
		UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second init must not make the handler its own predecessor.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "未捕获的异常 thread=" + thread.getName(), ex);
		saveCrashInfo(thread, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) {
		try {
			File file = BaseApplication.getCacheFile("crash-" + System.currentTimeMillis() + ".log");
			PrintWriter pw = new PrintWriter(new FileWriter(file));
			pw.println("package=" + (mContext != null ? mContext.getPackageName() : ""));
			pw.println("thread=" + thread.getName());
			ex.printStackTrace(pw);
			pw.close();
		} catch (Exception e) {
			Log.e(TAG, "保存错误日志失败", e);
		}
	}
}
