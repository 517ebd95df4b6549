package me.ixvera.chatbase.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.R;

public class ImageUtil {

	/**
	 * Heads are read from the disc cache and not kept in memory: an avatar upload rewrites the
	 * cached file, and a memory copy would keep showing the old picture.
	 */
	private static final DisplayImageOptions HeadOptions = new DisplayImageOptions.Builder()
			.showImageOnFail(R.drawable.io_fail)
			.cacheInMemory(false)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

	/**
	 * Shows userId's head in imageView. lv: the list holding the row, if any; ImageLoader already
	 * keeps a reused row's view on its newest picture, so nothing more is done with it.
	 */
	public static void displayHead(String userId, ImageView imageView, ListView lv) {
		String url = Consts.getUserHead(userId);
		ImageLoader loader = ImageLoader.getInstance();
		// A copy kept by another display of the same URL would be older than the file.
		MemoryCacheUtil.removeFromCache(url, loader.getMemoryCache());
		loader.displayImage(url, imageView, HeadOptions);
	}

	/**
	 * Shows a room picture (an http URL or an assets:// picture) scaled to the view. lv as in
	 * displayHead.
	 */
	public static void displayBigImage(String url, ImageView imageView, ListView lv) {
		ImageLoader.getInstance().displayImage(url, imageView, Consts.BigDefaultOptions);
	}
}
