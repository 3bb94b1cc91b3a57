package utils.date;

import java.util.Calendar;

/**
 * These patterns are public, non-final fields, so a change by any caller affects every user.
 * Milliseconds take three digits (SSS), so 5 ms shows as ".005" and stamps keep one length.
 */
public class DateFormats {

	/** yyyy */
	public static String FORMAT_YEAR = "yyyy";

	/** 格式化具体时间；如HH:mm */
	public static String FORMAT_HOUR_MINUTE = "HH:mm";
	/** 格式化月份和日期 */
	public static String FORMAT_MONTH_DAY_TIME = "MM-dd HH:mm";
	/** 格式化具体日期 */
	public static String FORMAT_DATE = "yyyy-MM-dd";
	/** 格式化日期和分 */
	public static String FORMAT_DATE_MINUTE = "yyyy-MM-dd HH:mm";
	/** 格式化完整日期和具体时间 */
	public static String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	/** 格式化完整日期和具体时间; 精确到毫秒 */
	public static String FORMAT_DATE_TIME_MILLIS = "yyyy-MM-dd HH:mm:ss.SSS";
	/** 紧凑格式，精确到毫秒 */
	public static String FORMAT_COMPACT_MILLIS = "yyyyMMddHHmmssSSS";

	/** 中文格式化具体日期 */
	public static String FORMAT_CN_DATE = "yyyy年MM月dd日";
	/** 中文格式化具体日期和小时 */
	public static String FORMAT_CN_DATE_HOUR = "yyyy年MM月dd日 HH时";
	/** 中文格式化具体日期和分钟 */
	public static String FORMAT_CN_DATE_MINUTE = "yyyy年MM月dd日 HH时mm分";
	/** 中文格式化具体日期和秒 */
	public static String FORMAT_CN_DATE_SECOND = "yyyy年MM月dd日  HH时mm分ss秒";
	/** 中文格式化具体日期和秒 /毫秒 */
	public static String FORMAT_CN_DATE_MILLIS = "yyyy年MM月dd日  HH时mm分ss秒SSS毫秒";

	public static Calendar calendar = null;

	/**
	 * A player's time label: 7 gives 00:07 and 75 gives 01:15.
	 */
	public static String formatClock(int second) {
		return String.format("%02d:%02d", second / 60, second % 60);
	}

	/**
	 * 格式化时长
	 * 
	 * @param second
	 *            时长(秒)
	 * @return xx小时 xx分 xx秒
	 */
	public static String formatDuration(int second) {
		// Example: 3725 gives 1小时 2分 5秒. Negative input gives negative parts, because integer
		// division truncates.
		int hour = 0;
		int minute = 0;
		hour = second / 3600;
		minute = (second - hour * 3600) / 60;
		second = second - hour * 3600 - minute * 60;
		// Also writes h:m:s to standard output on every call.
		System.out.println(hour + ":" + minute + ":" + second);
		return hour + "小时 " + minute + "分 " + second + "秒";
	}

}
