package me.ixvera.chatbase.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class UIUtil {

	/**
	 * Sets up a title bar: the left button (shown or hidden, its background picture and text),
	 * the title text and the right button likewise. A picture of 0 or an empty text leaves that
	 * part as the layout has it.
	 */
	public static void updateTitle(TextView left, boolean leftShow, int leftRes, String leftText,
			TextView title, String titleText, TextView right, boolean rightShow, int rightRes,
			String rightText) {
		setTitleButton(left, leftShow, leftRes, leftText);
		if (title != null) {
			title.setText(titleText);
		}
		setTitleButton(right, rightShow, rightRes, rightText);
	}

	private static void setTitleButton(TextView button, boolean show, int res, String text) {
		if (button == null) {
			return;
		}
		button.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		if (res != 0) {
			button.setBackgroundResource(res);
		}
		if (text != null && text.length() > 0) {
			button.setText(text);
		}
	}

	/**
	 * Lets the view drop its picture, so a reused row does not hold the previous one. The bitmap
	 * itself is not recycled: ImageLoader may still show it elsewhere. Callers may be on a
	 * background thread, so the view is changed on the main thread.
	 */
	public static void recycle(final ImageView imageView) {
		if (imageView == null) {
			return;
		}
		if (Looper.myLooper() == Looper.getMainLooper()) {
			imageView.setImageDrawable(null);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					imageView.setImageDrawable(null);
				}
			});
		}
	}
}
