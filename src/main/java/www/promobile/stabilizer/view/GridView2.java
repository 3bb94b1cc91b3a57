/*
 * Draws a white rule-of-thirds grid of two horizontal and two vertical lines, sized from the
 * screen dimensions read when the view is created rather than from the view's own size.
 */
package www.promobile.stabilizer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import utils.common.ScreenUtils;

/**
 * camera's grid view.
 */

public class GridView2 extends View
{
	int viewWidth = ScreenUtils.getScreenWidth();
	int viewHeight = ScreenUtils.getScreenHeight();
	Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GridView2(Context context)
	{
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		gridPaint.setColor(Color.WHITE);
		// Each four values are one line's x0, y0, x1, y1; integer division puts the horizontal
		// lines at 640 and 1280 for a height of 1920.
		float[] gridLine = new float[] { 0, viewHeight / 3, viewWidth, viewHeight / 3, 0, viewHeight * 2 / 3,
				viewWidth, viewHeight * 2 / 3, viewWidth / 3, 0, viewWidth / 3, viewHeight, viewWidth * 2 / 3, 0,
				viewWidth * 2 / 3, viewHeight };
		gridPaint.setStrokeWidth(1);
		canvas.drawLines(gridLine, gridPaint);
	}
}
