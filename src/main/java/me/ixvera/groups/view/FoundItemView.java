/*
 * Lays out one tile of the two-column discovery grid and fills it with a name, a background image
 * and an icon. Tile size and margins come from half the screen width, and the wider margin is on
 * the outer side facing the screen edge. Both images are decoded from local files that
 * HttpUtil.urlToFile maps from their URLs. A failure in either image is printed and leaves that
 * image unset, and it does not stop the other image from loading.
 */
package me.ixvera.groups.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.groups.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EViewGroup(R.layout.found_grideview_item)
public class FoundItemView extends LinearLayout
{
	protected static final String TAG = "Founditem";
	@ViewById
	TextView describe;
	@ViewById
	LinearLayout founditem;
	@ViewById
	ImageView icon;
	GridView gridView;
	String prefectureNum;

	public FoundItemView(Context context)
	{
		super(context);
	}

	public FoundItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@SuppressWarnings("deprecation")
	public void buildView(String num, String name, String bgUrl, String iconUrl, GridView gridView, int leftOrRigjt)
	{
		this.gridView = gridView;

		// layoutParams
		int w = BaseApplication.screenWidth / 2;
		// Worked example: with screenWidth 1080, w is 540, so the tile is 491 by 270 pixels.
		// Integer division truncates 49140/100 to 491.
		LayoutParams layoutParams = new LayoutParams(w * 91 / 100, w / 2);
		// Even positions are the left column: with w 540 the outer left margin is 32 and the inner
		// right margin is 16. Odd positions mirror this.
		if (leftOrRigjt % 2 == 0)// 左
		{
			layoutParams.leftMargin = w * 6 / 100;
			layoutParams.rightMargin = w * 3 / 100;
		}
		else
		// 右
		{
			layoutParams.leftMargin = w * 3 / 100;
			layoutParams.rightMargin = w * 6 / 100;
		}
		// The bottom margin uses the same 6% as the outer margins, which spaces the rows evenly.
		layoutParams.bottomMargin = w * 6 / 100;
		founditem.setLayoutParams(layoutParams);

		prefectureNum = num;

		describe.setText(name);
		describe.setTextColor(Color.WHITE);
		try
		{
			InputStream is = new FileInputStream(HttpUtil.urlToFile(bgUrl, true));
			Bitmap Bmap = BitmapFactory.decodeStream(is);
			founditem.setBackgroundDrawable(new BitmapDrawable(Bmap));
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			InputStream is = new FileInputStream(HttpUtil.urlToFile(iconUrl, true));
			Bitmap Bmap = BitmapFactory.decodeStream(is);
			icon.setImageBitmap(Bmap);
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
