/*
 * Measures, formats and clears directory contents on disk. getFolderSize walks a tree adding file
 * lengths, and formatSize turns the byte count into a two-decimal unit string; getFormattedSize
 * chains the two. clearCache empties the app cache directory through the recursive deleteContents,
 * which leaves the cache directory itself in place.
 */
package utils.common;

import android.content.Context;

import java.io.File;
import java.math.BigDecimal;

public class FileUtils {
	/**
	 * 递归求取目录文件大小
	 * 
	 * @param f
	 * @return
	 */
	public static long getFolderSize(File f) {
		long size = 0;
		try {
			// If f is not a readable directory, listFiles returns null and the resulting exception
			// is caught, so that level adds 0 to the total.
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					size = size + getFolderSize(files[i]);
				} else {
					size = size + files[i].length();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * 格式化单位
	 * 
	 * @param size
	 * @return
	 */
	public static String formatSize(double size) {
		double kiloByte = size / 1024;
		if (kiloByte < 1) {
			// Values under 1024 keep the raw double, so 500 gives "500.0Byte", while 1536 reaches
			// the KB branch as 1.5 and prints "1.50KB".
			return size + "Byte";
		}
		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			return new BigDecimal(Double.toString(kiloByte))
					.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
					+ "KB";
		}
		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			return new BigDecimal(Double.toString(megaByte))
					.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
					+ "MB";
		}
		double teraBytes = gigaByte / 1024;
		if (teraBytes < 1) {
			return new BigDecimal(Double.toString(gigaByte))
					.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
					+ "GB";
		}
		return new BigDecimal(teraBytes).setScale(2, BigDecimal.ROUND_HALF_UP)
				.toPlainString()
				+ "TB";
	}

	/**
	 * 清空应用程序缓存
	 * 
	 * @param context
	 */
	public static void clearCache(final Context context) {
		deleteContents(context.getCacheDir());
	}

	/**
	 * 获取指定缓存目录文件大小
	 * 
	 * @param f
	 * @return
	 */
	public static String getFormattedSize(File f) {
		return formatSize(getFolderSize(f));
	}

	/**
	 * 递归删除目录下的所有文件及子目录下所有文件
	 * 
	 * @param dir
	 *            将要删除的文件目录
	 */
	private static void deleteContents(File dir) {
		if (dir != null && dir.exists() && dir.isDirectory()) {
			File[] files = dir.listFiles();
			// 递归删除目录中的子目录下
			for (File file : files) {
				if (file.isDirectory())
					deleteContents(file);
				// Subdirectories are emptied first because File.delete removes a directory only
				// when it is empty.
				file.delete();
			}
		}
	}

}
