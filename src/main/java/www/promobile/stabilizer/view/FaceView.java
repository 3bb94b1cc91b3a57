/*
 * Draws a stroked green rectangle around each Camera.Face passed to setFaces and then lets
 * ImageView draw its own image on top. A matrix rebuilt on each draw maps the camera driver's
 * -1000..1000 face coordinates onto the view. setIsMirror picks a horizontal flip, which takes
 * effect on the next redraw because it does not invalidate. Each face's landmarks, rectangle and
 * score are also logged.
 */
package www.promobile.stabilizer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import www.promobile.stabilizer.R;

@SuppressLint("AppCompatCustomView")
public class FaceView extends ImageView {
	private Context context;
	private Paint facePaint;
	private Matrix faceMatrix = new Matrix();
	private Camera.Face[] faces;
	private RectF faceRect = new RectF();
	private Drawable overlayDrawable = null;
	boolean mirror = false;
	private int mirrorMode;

	public FaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
		this.context = context;
		overlayDrawable = getResources().getDrawable(R.drawable.icon);
	}

	private void initPaint() {
		facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int color = Color.rgb(98, 212, 68);
		facePaint.setColor(color);
		facePaint.setStyle(Paint.Style.STROKE);
		facePaint.setStrokeWidth(5);
		facePaint.setAlpha(180);
	}

	/**
	 * Order is flip, rotate, scale, shift. Example: view 1000x2000, rotation 90, no flip: driver
	 * point (1000, 0) rotates to (0, 1000), scales to (0, 1000) and shifts to (500, 2000), the
	 * centre of the bottom edge.
	 */
	private void configureMatrix(final Matrix matrix, boolean mirror, int displayOrientation, int viewWidth,
			int viewHeight)
	{
		// Need mirror for front camera
		matrix.setScale(mirror ? -1 : 1, 1);
		// This is the value for android.hardware.Camera.setDisplayOrientation.
		matrix.postRotate(displayOrientation);
		// Camera driver coordinates range from (-1000, 1000).
		// UI coordinates range from (0, width-1) and (0, height-1).
		matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
		matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no faces nothing is drawn, not even the ImageView content, since super.onDraw is
		// skipped.
		if (faces == null || faces.length < 1) {
			return;
		}

		mirror = false;
		// Only mode 1 mirrors; any other value leaves mirror false.
		if (mirrorMode == 0) {
			mirror = false;
		} else if (mirrorMode == 1) {
			mirror = true;
		}

		configureMatrix(faceMatrix, mirror, 90, getWidth(), getHeight());

		canvas.save();
		faceMatrix.postRotate(0);
		canvas.rotate(0);
		for (int i = 0, nums = faces.length; i < nums; i++) {
			// 遍历检测到的人脸
			faceRect.set(faces[i].rect);
			// mapRect turns the rotated rectangle into its axis-aligned bounds in view pixels.
			faceMatrix.mapRect(faceRect);
			// Draw the detected face using the supplied paint
			overlayDrawable.setBounds(Math.round(faceRect.left), Math.round(faceRect.top), Math.round(faceRect.right),
					Math.round(faceRect.bottom));
			canvas.drawRect(faceRect, facePaint);

			Camera.Face face = faces[i];
			String output = "";

			// 左眼坐标
			output += face.leftEye + "--";
			// 右眼坐标
			output += face.rightEye + "---";
			// 嘴部坐标
			output += face.mouth + "---";
			// 面部区域
			output += face.rect.toShortString() + "---";
			// 识别精度
			output += face.score + "--";

			Log.e("---", output);
		}
		canvas.restore();

		// Drawn after restore, so the ImageView's image lies over the face rectangles.
		super.onDraw(canvas);
	}

	public void setFaces(Camera.Face[] faces) {
		this.faces = faces;
		invalidate();
	}

	public void setIsMirror(int mirrorMode) {
		this.mirrorMode = mirrorMode;
	}
}
