package utils.common;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {

	/**
	 * One Toast shared by the bottom variant, so new text replaces the visible message instead of
	 * queuing another. It holds the context from its first creation.
	 */
	private static Toast toast;

	public static boolean enabled = true;

	private static Toast getToast(Context context) {
		if(toast == null) {
			// The placeholder text is always overwritten by setText before show.
			toast = Toast.makeText(context, "我是Toast", Toast.LENGTH_SHORT);
		}
		return toast;
	}

	/**
	 * 提示 Toast
	 * 
	 * @param context
	 * @param res应用资源对应的id
	 */
	public static void showToast(Context context, int res) {

		// The resource overload creates a fresh short toast, not the shared one.
		showToast(context, context.getResources().getText(res), Toast.LENGTH_SHORT);
	}

	/**
	 * 在底部提示 Toast
	 * 
	 * @param context
	 * @param text
	 */
	public static void showToast(Context context, CharSequence text) {
			// This path ignores enabled; only the three-argument overload checks it.
			showBottomToast(context, text);
	}

	/**
	 * 提示 Toast
	 * 
	 * @param context
	 * @param text
	 * @param duration
	 *            {@link Toast#LENGTH_SHORT},{@link Toast#LENGTH_LONG}
	 */
	public static void showToast(Context context, CharSequence text, int duration) {
		if (enabled) {
			Toast.makeText(context, text, duration).show();
		}
	}

	private static void showBottomToast(Context context, CharSequence text) {
		Toast toast = getToast(context);
		toast.setText(text);
	
		// Places the toast 100 pixels above the bottom edge.
		toast.setGravity(Gravity.BOTTOM, 0, 100);
		
		toast.show();
	}

}
