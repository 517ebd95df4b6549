/*
 * Two-state switch view drawn entirely in onDraw from one boolean. A click flips the state,
 * redraws and reports 1 or 0 to the listener. setStatus changes the state without calling the
 * listener, so code can show a stored value silently.
 */
package me.ixvera.chatbase.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮：点击在开、关两种状态间切换。开为1，关为0。
 */
public class SwichButton extends View implements View.OnClickListener {

	public interface OnSwitchChangedListener {
		/**
		 * @param status 1 开；0 关
		 */
		void onSwitchChanged(SwichButton view, int status);
	}

	private boolean status = false;
	private OnSwitchChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SwichButton(Context context) {
		super(context);
		init();
	}

	public SwichButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwichButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setClickable(true);
		setOnClickListener(this);
	}

	public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * 只改变显示的状态，不回调监听。
	 */
	public void setStatus(boolean on) {
		status = on;
		invalidate();
	}

	@Override
	public void onClick(View v) {
		status = !status;
		invalidate();
		if (listener != null) {
			listener.onSwitchChanged(this, status ? 1 : 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The view asks for 56 x 28 dp, which is 112 x 56 px at density 2, but resolveSize lets an
		// exact or smaller parent spec win.
		int w = resolveSize((int) (56 * density), widthMeasureSpec);
		int h = resolveSize((int) (28 * density), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		// Half the height serves as the corner radius of the track and as the thumb's center
		// offset, so the track ends are semicircles.
		float r = h / 2f;
		// 底色：开为绿色，关为灰色
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(status ? Color.rgb(0x3C, 0xB3, 0x71) : Color.rgb(0xBB, 0xBB, 0xBB));
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		// 文字：开在左，关在右
		paint.setColor(Color.WHITE);
		paint.setTextSize(h * 0.45f);
		paint.setTextAlign(Paint.Align.CENTER);
		// The baseline is shifted by half of ascent plus descent so that the glyphs sit centered
		// vertically.
		float ty = h / 2f - (paint.descent() + paint.ascent()) / 2f;
		if (status) {
			// The label is centered in the end cap opposite the thumb.
			canvas.drawText("开", r, ty, paint);
		} else {
			canvas.drawText("关", w - r, ty, paint);
		}
		// 滑块：开在右，关在左
		float cx = status ? w - r : r;
		// The thumb uses the same white paint and is 3 px smaller than the cap, so a rim of track
		// color stays visible.
		canvas.drawCircle(cx, r, r - 3, paint);
	}
}
