/*
 * Converts between dp and pixels using the display density factor; dpToPx rounds to the nearest
 * pixel, so 10.3 dp at density 1.5 gives 15.45, rounded to 15.
 */
package utils.display;

import android.content.Context;

/**
 * dp 与 px 换算
 */
public class DensityUtils {

	public static int dpToPx(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static float pxToDp(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}
}
