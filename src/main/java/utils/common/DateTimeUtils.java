/*
 * Formats millisecond timestamps with shared SimpleDateFormat patterns, and formatFileStamp
 * applies the file-stamp pattern through format.
 */
package utils.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期时间操作相关
 */
public class DateTimeUtils {

	/** 2014-08-08_09:15:32 */
	public static final SimpleDateFormat FORMAT_FULL = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");

	/** _20140808_091532 */
	public static final SimpleDateFormat FORMAT_FILE_STAMP = new SimpleDateFormat("_yyyyMMdd_HHmmss");

	/** 2014-07-05 */
	public static final SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * 按 _yyyyMMdd_HHmmss 格式化时间戳
	 */
	public static String formatFileStamp(long date) {
		return format(date, FORMAT_FILE_STAMP);
	}

	/**
	 * Wraps the epoch milliseconds in a Date and formats it in the formatter's own time zone, so 0
	 * gives the epoch instant in that zone.
	 */
	public static String format(long date, SimpleDateFormat format) {
		return format.format(new Date(date));
	}
}
