/*
 * A square SurfaceView joystick in which touches move a knob over a circular base. A background
 * thread redraws both and reports the knob's distance and angle from the centre to an optional
 * JoystickEvent. surfaceCreated sizes the base from the width and starts the thread, and
 * surfaceDestroyed ends its loop. A touch inside the base puts the knob under the finger, one
 * outside pins it to the rim in the finger's direction, and release recentres it.
 */
package www.promobile.stabilizer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class ViewJoystick extends SurfaceView implements SurfaceHolder.Callback, Runnable
{
	private SurfaceHolder holder;
	private Thread thread;
	/**
	 * Set by touches and by surfaceCreated and cleared by the loop before it draws, so a change
	 * made during a draw triggers another pass.
	 */
	private volatile boolean dirty = false;
	private Canvas canvas;
	private Paint paint;
	private int baseX = 100, baseY = 100;
	private int baseRadius = 50;
	private float knobX = 100, knobY = 100;
	private float knobRadius = 20;
	private volatile boolean running;

	JoystickEvent listener = null;

	public static class JoystickEvent
	{
		public void onMove(float length, float angle)
		{
		}
	}

	public void setJoystickEvent(JoystickEvent listener)
	{
		this.listener = listener;
	}

	public ViewJoystick(Context context)
	{
		super(context);
		Log.v("JoystickView", "MySurfaceView");
		setKeepScreenOn(true);
		holder = getHolder();
		holder.addCallback(this);
		paint = new Paint();
		paint.setAntiAlias(true);
		setFocusable(true);
		setFocusableInTouchMode(true);// 可触摸
	}

	public ViewJoystick(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Log.v("JoystickView", "MySurfaceView");
		setKeepScreenOn(true);
		holder = getHolder();
		holder.addCallback(this);
		paint = new Paint();
		paint.setAntiAlias(true);
		setFocusable(true);
		setFocusableInTouchMode(true);// 可触摸
	}

	public ViewJoystick(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		Log.v("JoystickView", "MySurfaceView");
		setKeepScreenOn(true);
		holder = getHolder();
		holder.addCallback(this);
		paint = new Paint();
		paint.setAntiAlias(true);
		setFocusable(true);
		setFocusableInTouchMode(true);// 可触摸
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.v("JoystickView", "surfaceChanged");

	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		baseX = getWidth() / 2;
		// baseY is taken from the width too, which matches the height because onMeasure makes the
		// view square. Example: width 400 gives centre (200, 200) and base radius 200.
		baseY = getWidth() / 2;
		baseRadius = (baseX < baseY) ? baseX : baseY;
		knobX = baseX;
		knobY = baseY;
		knobRadius = 80;

		thread = new Thread(this);
		running = true;
		dirty = true;
		thread.start();// 线程开始工作

	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		running = false;
		Log.v("JoystickView", "surfaceDestroyed");
	}

	/**
	 * 获取摇杆的偏移角度
	 * 
	 * @param X1
	 *            摇杆基座中心点X
	 * @param Y1
	 *            摇杆基座中心点Y
	 * @param X2
	 *            触屏event X
	 * @param Y2
	 *            触屏event Y
	 * @return 摇杆与中心点的角度（调用 Math.toDegrees(a) 可转换为。。。）
	 */
	public double calculateAngle(float X1, float Y1, float X2, float Y2)
	{
		double angle = 0;
		float ratio = 0;
		// Find angle based on deltaX, deltaY, and arc cosine.
		float deltaX = (X2 - X1); // Change in X coordinates

		// The angle is the acos of deltaX over the distance, in 0..π, negated when the point is
		// above the centre. Example: centre (0, 0), point (0, -10): acos(0) = π/2, negated to
		// -π/2, straight up.
		ratio = deltaX / (float) Math.sqrt(Math.pow(deltaX, 2) + Math.pow(Y1 - Y2, 2));
		angle = (float) Math.acos(ratio);
		if (Y2 < Y1)
		{
			angle = -angle;// 和屏幕坐标系上下左右一致的角度
		}

		return angle;
	}

	public void drawJoystick()
	{
		// Drawing errors are printed and swallowed; the finally posts the canvas only when
		// lockCanvas returned one.
		try
		{
			// 取得画布
			canvas = holder.lockCanvas();
			// 清屏
			canvas.drawColor(Color.WHITE);
			// 设置基座颜色
			paint.setColor(0xFF607D8B);
			// 绘制基座
			canvas.drawCircle(baseX, baseY, baseRadius, paint);
			// 设置摇杆颜色
			paint.setColor(0xFFFFFFFF);
			// 绘制摇杆
			canvas.drawCircle(knobX, knobY, knobRadius, paint);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// 全部绘制完成后，释放画布并显示
				if (canvas != null)
					holder.unlockCanvasAndPost(canvas);
			}
			catch (Exception e)
			{
			}
		}
	}

	public void moveKnob(float baseX, float baseY, float baseRadius, double angle)
	{
		// 计算摇杆圆心坐标
		knobX = (float) (baseRadius * Math.cos(angle)) + baseX;
		// Puts the knob on the circle of the given radius at the given angle; angle 0 gives (baseX
		// + radius, baseY).
		knobY = (float) (baseRadius * Math.sin(angle)) + baseY;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// 设置此View为正方形，即高度和宽度都以宽度为准
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// 当触屏区域不在活动范围内
			if (Math.sqrt(Math.pow((baseX - (int) event.getX()), 2) + Math.pow((baseY - (int) event.getY()), 2)) >= baseRadius)
			{
				double angle = calculateAngle(baseX, baseY, event.getX(), event.getY());
				moveKnob(baseX, baseY, baseRadius, angle);
			}
			else
			{// 如果小球中心点小于活动区域
				knobX = (int) event.getX();
				knobY = (int) event.getY();
			}
		}

		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			knobX = baseX;
			knobY = baseY;
		}
		// Set for every action; returning true keeps the rest of the gesture coming to this view.
		dirty = true;
		return true;
	}

	@Override
	public void run()
	{
		// Polls the flag about every 2 ms until running is cleared.
		while (running)
		{
			if (dirty)
			{
				dirty = false;
				drawJoystick();

				if (listener != null)
				{
					float length;
					float angle;
					length = (float) Math
							.sqrt((baseX - knobX) * (baseX - knobX) + (baseY - knobY) * (baseY - knobY));
					angle = (float) calculateAngle(baseX, baseY, knobX, knobY);
					// Near the centre the angle is forced to 0, because calculateAngle divides by
					// a distance close to zero and gives NaN at exactly zero.
					if (length < 0.1)
					{
						angle = 0;
					}

					// Called on the drawing thread, not the UI thread.
					listener.onMove(length, angle);
				}
			}

			try
			{
				Thread.sleep(2);
			}
			catch (Exception ex)
			{
			}

		}
	}
}
