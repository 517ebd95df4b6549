/*
 * Stand-in for androidannotations-api 3.0.1's HasViews, declared with the generic findViewById of
 * Android 8.0 and later (View's is final there), so that the X_ views and activities compile against
 * android-all 15. Its erasure is the library's own, so the library's classes use it unchanged.
 */
package org.androidannotations.api.view;

import android.view.View;

public interface HasViews {
	<T extends View> T findViewById(int id);
}
