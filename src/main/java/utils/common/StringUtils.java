/*
 * Treats null and a zero-length string alike as empty; a string of spaces is not empty.
 */
package utils.common;

public class StringUtils {

	/**
	 * null 或长度为0
	 */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
