/*
 * Draws one light stroked circle, 47.62dp in radius, centred on the point last passed to
 * setPosition, which also redraws it. The view starts GONE, so a caller must make it visible.
 */
package www.promobile.stabilizer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import utils.display.DensityUtils;

public class RingView extends View {

	private Paint ringPaint;
	private float posX, posY;
	private Context context;

	public RingView(Context c) {
		super(c);
		context = c;
		initPaint();
		setVisibility(View.GONE);
	}

	private void initPaint() {
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setColor(Color.parseColor("#fafafa"));
		ringPaint.setStyle(Paint.Style.STROKE);
		// Stroke width of 1dp, converted to pixels for this display.
		ringPaint.setStrokeWidth(DensityUtils.dpToPx(context, 1f));
	}

	private void drawRing(Canvas canvas, float x, float y) {
		canvas.drawCircle(x, y, DensityUtils.dpToPx(context, 47.62f), ringPaint);
	}

	public void setPosition(float x, float y) {
		this.posX = x;
		this.posY = y;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawRing(canvas, posX, posY);
	}
}
