package com.dalvinex.fototiger.library.util;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Sizes of the default display, in pixels. Works with any Context, the application's included.
 */
public class DisplayUtility {

	public static Point getDisplaySize(Context context) {
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Point size = new Point();
		windowManager.getDefaultDisplay().getSize(size);
		return size;
	}

	public static int getSmallestDisplaySide(Context context) {
		Point size = getDisplaySize(context);
		return Math.min(size.x, size.y);
	}
}
