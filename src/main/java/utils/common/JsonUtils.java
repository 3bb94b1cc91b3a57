/*
 * Reads a string field from JSON text or from a JSONObject. It falls back to a caller default and
 * prints parse errors only while logEnabled is true.
 */
package utils.common;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public static boolean logEnabled = true;

	/**
	 * 从Json字符串中解析改参，该方法会从String构造JSONObject对象再解析，请尽量在已有JSONObject对象的前提下，使用重载方法。
	 * 
	 * @see #getStringFromJson(JSONObject, String, String)
	 */
	public static String getStringFromJson(String jsonString, String fieldName,
			String defaultValue) {
		if (!StringUtils.isEmpty(jsonString)) {
			try {
				// The text overload parses and then delegates, so malformed text and a missing
				// field both end in defaultValue.
				return getStringFromJson(new JSONObject(jsonString), fieldName,
						defaultValue);
			} catch (JSONException e) {
				if (logEnabled) {
					e.printStackTrace();
				}
			}
		}

		return defaultValue;
	}

	/**
	 * 从Json对象中根据特定的Field值获取String对象
	 * 
	 * @param fieldName
	 * @return
	 */
	public static String getStringFromJson(JSONObject json, String fieldName,
			String defaultValue) {
		if (json != null && !StringUtils.isEmpty(fieldName)) {
			try {
				// getString throws for an absent key, which lands in the catch and yields
				// defaultValue.
				return json.getString(fieldName);
			} catch (JSONException e) {
				if (logEnabled) {
					e.printStackTrace();
				}
			}
		}

		return defaultValue;
	}
}
