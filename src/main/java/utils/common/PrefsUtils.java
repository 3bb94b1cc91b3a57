/*
 * Stores and reads typed values in the default SharedPreferences. putPreference picks the typed
 * putter from the value's runtime class and saves through EditorCompat, which prefers apply and
 * falls back to the blocking commit. getPreference uses the default's runtime class to choose the
 * matching getter.
 */
package utils.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
public class PrefsUtils {

	private static class EditorCompat {
		/**
		 * Looked up once, when EditorCompat is first used; it is null when the Editor class has no
		 * apply method.
		 */
		private static final Method APPLY_METHOD = findApplyMethod();

		private static Method findApplyMethod() {
			try {
				Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
				return cls.getMethod("apply");
			} catch (NoSuchMethodException unused) {
				// fall through
			}
			return null;
		}

		public static void apply(SharedPreferences.Editor editor) {
			try {
				if (APPLY_METHOD != null) {
					APPLY_METHOD.invoke(editor);
					return;
				}
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
			// Reached when apply is absent or its reflective call throws, so the edit is still
			// written.
			editor.commit();
		}
	}

	/**
	 * 按类型保存本地数据
	 */
	public static void putPreference(Context context, String key, Object object) {
		SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(context)
				.edit();
		if (object instanceof String) {
			sp.putString(key, (String) object);
		} else if (object instanceof Integer) {
			sp.putInt(key, (Integer) object);
		} else if (object instanceof Boolean) {
			sp.putBoolean(key, (Boolean) object);
		} else if (object instanceof Float) {
			sp.putFloat(key, (Float) object);
		} else if (object instanceof Long) {
			sp.putLong(key, (Long) object);
		} else {
			// Any other type, such as a Double, is stored as its toString text.
			sp.putString(key, object.toString());
		}
		EditorCompat.apply(sp);
	}

	/**
	 * 根据类型获取本地保存数据
	 */
	public static Object getPreference(Context context, String key, Object value) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (value instanceof String) {
			value = sp.getString(key, (String) value);
		} else if (value instanceof Integer) {
			value = sp.getInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			value = sp.getBoolean(key, (Boolean) value);
		} else if (value instanceof Float) {
			value = sp.getFloat(key, (Float) value);
		} else if (value instanceof Long) {
			value = sp.getLong(key, (Long) value);
		} else {
			// A null default, or a default of an unlisted type, returns null without reading the
			// store, so a Double default of 1.5 gives null.
			value = null;
		}
		return value;
	}
}
