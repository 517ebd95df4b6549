/*
 * Finds face codes in message text with a regex and shows each as an inline picture. A matched
 * code's index in codes picks the drawable at the same index in icons. An ImageSpan over the
 * code's characters then draws the picture in place of the text.
 */
package me.ixvera.chatbase;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情：消息文字里的表情码（如"[f01]"）换成表情图片。
 */
public class FaceIcon {

	/**
	 * codes and icons are parallel arrays and FACE matches only f01 to f08, so adding a face means
	 * changing all three.
	 */
	public static final String[] codes = new String[] { "[f01]", "[f02]",
			"[f03]", "[f04]", "[f05]", "[f06]", "[f07]", "[f08]" };

	public static final int[] icons = new int[] { R.drawable.face_f01,
			R.drawable.face_f02, R.drawable.face_f03, R.drawable.face_f04,
			R.drawable.face_f05, R.drawable.face_f06, R.drawable.face_f07,
			R.drawable.face_f08 };

	private static final Pattern FACE = Pattern.compile("\\[f0[1-8]\\]");

	public static SpannableString convertNormalStringToSpannableString(
			Context context, String text) {
		// A null text yields an empty SpannableString instead of failing.
		if (text == null) {
			text = "";
		}
		SpannableString ss = new SpannableString(text);
		// 表情图片与文字一样高，约20dp
		int size = (int) (20 * context.getResources().getDisplayMetrics().density);
		Matcher m = FACE.matcher(text);
		while (m.find()) {
			String code = m.group();
			// A code that FACE matches but codes lacks is left as plain text.
			for (int i = 0; i < codes.length; i++) {
				if (codes[i].equals(code)) {
					Drawable d = context.getResources().getDrawable(icons[i]);
					d.setBounds(0, 0, size, size);
					ss.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM),
							m.start(), m.end(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					break;
				}
			}
		}
		return ss;
	}
}
