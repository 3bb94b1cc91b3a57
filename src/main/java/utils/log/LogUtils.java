/*
 * Sends error messages to the Android log while the static enabled flag is true.
 */
package utils.log;

import android.util.Log;

/**
 * 日志操作相关
 */
public class LogUtils {

	public static boolean enabled = true;

	public static void error(String tag, String text) {
		if (enabled) {
			Log.e(tag, text);
		}
	}

}
