/*
 * Draws a square icon with a line of text under it and fades in a tinted copy of both as iconAlpha
 * goes from 0 to 1. onMeasure fits the icon square into the height left above the text and centres
 * it. onDraw turns iconAlpha into a 0–255 alpha and draws the plain icon. It then paints a tinted
 * rectangle, masked to the icon's shape, into an offscreen bitmap, draws the grey and the tinted
 * text, and lays that bitmap over the icon. setIconAlpha redraws from any thread, and the alpha is
 * kept across state save and restore.
 */
package www.promobile.stabilizer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import www.promobile.stabilizer.R;

public class ChangeColorIconWithTextView extends View {

  /**
   * Blend fraction of the tint, expected from 0 to 1; onDraw converts it to a paint alpha.
   */
  private float iconAlpha;
  private int textSize;
  private int iconColor;
  private String text;
  private Paint textPaint;
  private Paint maskPaint;
  private Bitmap iconBitmap;
  /**
   * Offscreen buffer the size of the view; setupTargetBitmap makes it anew, with its canvas and
   * mask paint, on every draw.
   */
  private Bitmap targetBitmap;
  private Canvas targetCanvas;
  private Rect iconRect = new Rect(0, 0, 0, 0), textBounds = new Rect();

  public ChangeColorIconWithTextView(Context context) {
    super(context);
    iconAlpha = 0f;
    iconColor = 0xFF45C01A;
    text = "微信";
    textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, getResources().getDisplayMetrics());
    // Made in code there is no icon attribute: an empty icon is drawn, and the paint is set up as
    // the layout constructor does.
    iconBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    textPaint = new Paint();
    textPaint.setTextSize(textSize);
    textPaint.setColor(0xFF555555);
    textPaint.getTextBounds(text, 0, text.length(), textBounds);
  }

  public ChangeColorIconWithTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    iconAlpha = 0f;
    iconColor = 0xFF45C01A;
    text = "微信";
    textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, getResources().getDisplayMetrics());
    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ChangeColorIconView);
    int n = ta.getIndexCount();
    // getIndexCount and getIndex visit only the attributes actually given, so the defaults set
    // above stay for the rest.
    for (int i = 0; i < n; i++) {
      int attr = ta.getIndex(i);
      switch (attr) {
        case R.styleable.ChangeColorIconView_tab_icon:
          // The tab_icon drawable must be a BitmapDrawable, as the cast throws ClassCastException
          // for other drawable types.
          BitmapDrawable drawable = (BitmapDrawable) ta.getDrawable(attr);
          iconBitmap = drawable.getBitmap();
          break;
        case R.styleable.ChangeColorIconView_tab_color:
          iconColor = ta.getColor(attr, 0x45C01A);
          break;
        case R.styleable.ChangeColorIconView_tab_text:
          text = ta.getString(attr);
          break;
        case R.styleable.ChangeColorIconView_tab_text_size:
          float defaultDimen = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());
          textSize = (int) ta.getDimension(attr, defaultDimen);
          break;
        default:
          break;
      }
    }
    //Recycle the TypedArray
    ta.recycle();
    textPaint = new Paint();
    textPaint.setTextSize(textSize);
    textPaint.setColor(0xFF555555);
    // textBounds is measured only in the constructors, with the text and size set above. onMeasure
    // and both text draws reuse it.
    textPaint.getTextBounds(text, 0, text.length(), textBounds);
  }

  /**
   * invalidate is used on the main thread; from other threads postInvalidate queues the redraw
   * there instead.
   */
  private void invalidateView() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      invalidate();
    } else {
      postInvalidate();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    //取宽高中较小的值来确保图标全部显示出来
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Icon side is the smaller of the inner width and the inner height left after the text.
    // Example: measured 100x120, no padding, text height 20 gives min(100, 100) = 100.
    int iconWidth = Math.min(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(),
     getMeasuredHeight() - getPaddingTop() - getPaddingBottom() - textBounds.height());
    //确定图标的绘制区域
    int left = getMeasuredWidth() / 2 - iconWidth / 2;
    // Centres the icon in the area above the text band; with the example above, left = 50 - 50 = 0
    // and top = (120 - 20) / 2 - 50 = 0. Padding affects only the size, not these offsets.
    int top = (getMeasuredHeight() - textBounds.height()) / 2 - iconWidth / 2;
    //注意，传入的是RECT，所以宽、高同时都要加left、top值
    iconRect.set(left, top, left + iconWidth, top + iconWidth);
  }

  /**
   * 在状态改变的时候被调用
   */
  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // A Bundle here is the one built by onSaveInstanceState, so the keys must match those used
    // there; the inner view state is handed on to super.
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      iconAlpha = bundle.getFloat("state_alpha");
      Parcelable savedState = bundle.getParcelable("instance_state");
      super.onRestoreInstanceState(savedState);
    } else {
      super.onRestoreInstanceState(state);
    }
  }

  /**
   * 在状态改变的时候被调用
   */
  @Override
  protected Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    Parcelable parcelable = super.onSaveInstanceState();
    bundle.putParcelable("instance_state", parcelable);
    bundle.putFloat("state_alpha", iconAlpha);
    return bundle;
  }

  /**
   * 设置透明度
   * @param alpha 透明度值
   */
  public void setIconAlpha(float alpha) {
    this.iconAlpha = alpha;
    //Important,invalidate
    invalidateView();
  }

  private void drawBaseText(Canvas c, int alpha) {
    textPaint.setTextSize(textSize);
    // setAlpha overrides this grey's alpha. The base text fades out as the tinted text fades in,
    // and the two alphas add up to 255. Example: alpha 100 gives a base alpha of 155.
    textPaint.setColor(0xFF555555);
    textPaint.setAlpha(255 - alpha);
    // x centres the text under the icon; y is the baseline, one text height below the icon's
    // bottom.
    c.drawText(text,
     iconRect.left + iconRect.width() / 2 - textBounds.width() / 2,
     iconRect.bottom + textBounds.height(),//基准线，即baseLine
     textPaint);
  }

  private void drawActiveText(Canvas c, int alpha) {
    textPaint.setColor(iconColor);
    // setAlpha after setColor replaces the alpha byte of iconColor with the blend alpha.
    textPaint.setAlpha(alpha);
    c.drawText(text,
     iconRect.left + iconRect.width() / 2 - textBounds.width() / 2,
     iconRect.bottom + textBounds.height(),//基准线，即baseLine
     textPaint);
  }

  private void setupTargetBitmap(int alpha) {
    // Relies on the measured size and on iconRect, so onMeasure must have run; the new bitmap
    // starts fully transparent, so colour ends up only inside the masked icon shape.
    targetBitmap = Bitmap.createBitmap(getMeasuredWidth(), getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    targetCanvas = new Canvas(targetBitmap);
    maskPaint = new Paint();
    maskPaint.setColor(iconColor);//设置图标颜色
    maskPaint.setAntiAlias(true);//设置抗锯齿
    maskPaint.setDither(true);//设置颜色抖动
    maskPaint.setAlpha(alpha);//设置透明度
    //先画一个图标一样大的矩形
    targetCanvas.drawRect(iconRect, maskPaint);
    //设置xfermode
    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    //只有将不透明度设置为最大，才能达到真正的dst效果
    maskPaint.setAlpha(255);
    //画透明度为1的图标,这样就成了一个图标形状的矩形
    targetCanvas.drawBitmap(iconBitmap, null, iconRect, maskPaint);
  }

  /**
   * 绘制过程
   * 1、先在内存中绘制好一个不透明的Icon
   * 2、将该内存中的targetBitmap显示到Canvas上
   */
  @Override
  protected void onDraw(Canvas canvas) {
    // Math.ceil rounds up: iconAlpha 0 gives 0, 0.5 gives ceil(127.5) = 128, and 1 gives 255.
    int alpha = (int) Math.ceil(255f * iconAlpha);
    // The plain icon is drawn first at full opacity; the tinted buffer later covers it in
    // proportion to alpha.
    canvas.drawBitmap(iconBitmap, null, iconRect, null);

    //准备好画图标的画布
    setupTargetBitmap(alpha);
    drawBaseText(canvas, alpha);
    // Both texts go down before the tinted buffer is pasted, and that buffer holds colour only
    // inside iconRect.
    drawActiveText(canvas, alpha);
    //将画好的图标贴在真正的画布上
    canvas.drawBitmap(targetBitmap, 0f, 0f, null);
  }
}
