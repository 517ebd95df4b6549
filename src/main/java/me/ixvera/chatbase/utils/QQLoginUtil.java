package me.ixvera.chatbase.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Helpers of the QQ login: the user-info call, the avatar picture, messages.
 */
public class QQLoginUtil {
	private static final String TAG = "QQLoginUtil";

	// 登录过程中显示的对话框
	private static Dialog mProgressDialog;

	/**
	 * GETs url and returns the body as text, "" when the call fails.
	 */
	public static String loadTextFromURL(String url) {
		try {
			HttpURLConnection conn = open(url);
			try {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[4096];
				int n;
				while ((n = in.read(b)) != -1) {
					buf.write(b, 0, n);
				}
				in.close();
				return buf.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.e(TAG, "loadTextFromURL " + url + ": " + e);
			return "";
		}
	}

	/**
	 * The picture at url, or null when it cannot be fetched or decoded.
	 */
	public static Bitmap getbitmap(String url) {
		try {
			HttpURLConnection conn = open(url);
			try {
				InputStream in = conn.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			Log.e(TAG, "getbitmap " + url + ": " + e);
			return null;
		}
	}

	public static void toastMessage(final Activity activity, final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void dismissDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		return conn;
	}
}
