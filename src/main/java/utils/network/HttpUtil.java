/*
 * Builds a query string from a map in its iteration order. Each value is URL-encoded as UTF-8, so
 * {"q": "a b"} gives "q=a+b". A null map gives an empty string.
 */
package utils.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtil {

	/**
	 * 拼接为 key1=value1&amp;key2=value2，值按UTF-8编码；参数为空时返回空串
	 */
	public static String joinParasWithEncodedValue(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			try {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					// Keys are appended unencoded, and a null value leaves "key=" with nothing
					// after it.
					sb.append(entry.getKey()).append('=');
					if (entry.getValue() != null) {
						sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}
				}
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so the checked exception is rethrown
				// unchecked.
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		return sb.toString();
	}
}
