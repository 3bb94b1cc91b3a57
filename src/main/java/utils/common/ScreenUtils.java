/*
 * Reads screen metrics from the system display metrics: the width and height in pixels, the
 * shorter of the two, and the status bar height looked up by its resource name.
 */
package utils.common;

import android.content.Context;
import android.content.res.Resources;

/**
 * 屏幕尺寸相关
 */
public class ScreenUtils {

	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/**
	 * 屏幕短边，用于正方形对话框
	 */
	public static int getScreenSize() {
		return Math.min(getScreenWidth(), getScreenHeight());
	}

	public static int getStatusBarHeight(Context context) {
		Resources res = context.getResources();
		int id = res.getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 when no such dimen exists, so the height is then reported as 0.
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
}
