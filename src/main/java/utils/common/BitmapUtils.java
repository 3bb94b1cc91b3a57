package utils.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtils {
	/**
	 * 将Bitmap矩阵转换.
	 * 
	 * @param bitmap
	 *            要转换的Bitmap
	 * @param flag
	 *            1 垂直翻转 ； 2 水平翻转 ;3 角度旋转
	 * @param degrees
	 *            旋转的角度
	 * @return 返回转换后的Bitmap
	 */
	public static Bitmap transformBitmap(Bitmap bitmap, int flag, int degrees) {
		// flag 1 flips vertically, 2 flips horizontally and 3 rotates by degrees. Any other flag
		// applies no transform.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		if (flag == 1) {
			matrix.postScale(1, -1);
		} else if (flag == 2) {
			matrix.postScale(-1, 1);
		} else if (flag == 3) {
			matrix.postRotate(degrees);
		}

		// Passing true filters the pixels, which smooths rotated or flipped output.
		Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		return bitmap2;
	}
}
