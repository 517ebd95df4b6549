/*
 * Image view that clips its drawing to a rounded rectangle the size of the view, then does the
 * normal image drawing inside it. The path and rectangle are reused across draws.
 */
package me.ixvera.chatbase.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角头像：按控件大小裁成圆角矩形后再画图片。
 */
public class RoundCornerAvatar extends ImageView {

	private final Path clip = new Path();
	private final RectF rect = new RectF();

	public RoundCornerAvatar(Context context) {
		super(context);
	}

	public RoundCornerAvatar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundCornerAvatar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// A zero size has nothing to clip, so the image is drawn unclipped.
		if (w == 0 || h == 0) {
			super.onDraw(canvas);
			return;
		}
		// 圆角半径为短边的五分之一
		float r = Math.min(w, h) / 5f;
		clip.reset();
		rect.set(0, 0, w, h);
		// For a 60 x 40 view, the corners use radius 8.
		clip.addRoundRect(rect, r, r, Path.Direction.CW);
		// Saving and then restoring to the count keeps the clip from affecting later drawing on
		// the shared canvas.
		int save = canvas.save();
		canvas.clipPath(clip);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
