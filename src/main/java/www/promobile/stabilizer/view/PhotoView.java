/*
 * Shows a picture through two matrices: baseMatrix fits the drawable into the view, gestureMatrix
 * carries zoom, turn and drag on top of that fit, and applyMatrix draws their product. Touches go
 * to a scale detector, a rotate detector and a plain gesture detector. Each callback changes
 * gestureMatrix, then fixBounds pulls the result back inside the view and applyMatrix redraws.
 * initView must run before a drawable or a size arrives, because updateBaseMatrix does nothing
 * while gestures are off, and loadSettings sets the limits the callbacks read.
 * canScrollHorizontally reads the same combined rect to decide whether a swipe belongs to the
 * pager.
 */
package www.promobile.stabilizer.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image page that can be pinched to zoom, turned with two fingers, dragged while zoomed and
 * double-tapped to zoom in or back. While the picture is not zoomed past an edge, horizontal
 * swipes are left to the enclosing ViewPager.
 */
public class PhotoView extends ImageView {

    /**
     * Fits the picture into the view (centred, whole picture visible).
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * Zoom, turn and drag applied on top of baseMatrix.
     */
    private final Matrix gestureMatrix = new Matrix();
    /**
     * Scratch matrix rebuilt from baseMatrix and then gestureMatrix each time it is used;
     * getDisplayRect and applyMatrix both overwrite it.
     */
    private final Matrix drawMatrix = new Matrix();
    /**
     * Reused as the result of getDisplayRect, so a caller must read it before the next call.
     */
    private final RectF displayRect = new RectF();

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private RotateGestureDetector rotateDetector;

    private boolean gesturesEnabled;
    private boolean rotateEnabled;
    /**
     * These are 0 until loadSettings runs. With maxScale at 0 the clamp in onScale always yields
     * 1, so pinching does nothing.
     */
    private float maxScale;
    private float doubleTapScale;
    /**
     * Zoom of gestureMatrix, 1 when the picture just fits.
     */
    private float scale = 1f;

    public PhotoView(Context context) {
        super(context);
    }

    /**
     * Turns the gestures on. The picture is drawn through a matrix from here on.
     */
    public void initView() {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom is kept between the fitted size and maxScale.
                float target = Math.max(1f, Math.min(maxScale, scale * detector.getScaleFactor()));
                // Only the change from the current zoom is applied, since gestureMatrix already
                // holds scale. Example: at scale 2.5 a pinch factor of 1.6 would give 4, which is
                // clamped to 3, so factor is 1.2.
                float factor = target / scale;
                scale = target;
                gestureMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixBounds();
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous position minus the current one, so
                // negating them moves the picture with the finger.
                gestureMatrix.postTranslate(-distanceX, -distanceY);
                fixBounds();
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A zoomed picture goes back to its fitted size, otherwise it zooms in around the
                // tap. Either way a turn is undone.
                gestureMatrix.reset();
                // The choice rests on scale alone: a picture that was only turned counts as not
                // zoomed, so it is zoomed in.
                if (scale > 1f) {
                    scale = 1f;
                } else {
                    scale = doubleTapScale;
                    gestureMatrix.postScale(doubleTapScale, doubleTapScale, e.getX(), e.getY());
                }
                fixBounds();
                applyMatrix();
                return true;
            }
        });
        rotateDetector = new RotateGestureDetector(new RotateGestureDetector.RotationListener() {
            @Override
            public void onRotate(float rotationDegrees, float focusX, float focusY) {
                // With rotateEnabled false the detector still sees the events, but nothing
                // changes. A turn leaves scale as it is, and fixBounds then works on the bounding
                // box of the turned picture.
                if (rotateEnabled) {
                    gestureMatrix.postRotate(rotationDegrees, focusX, focusY);
                    fixBounds();
                    applyMatrix();
                }
            }
        });
        // Set last. Until here, onTouchEvent hands touches to ImageView, and updateBaseMatrix and
        // canScrollHorizontally do nothing.
        gesturesEnabled = true;
    }

    /**
     * Default limits: pinch up to 3x, double tap to 2x, two-finger turn on.
     */
    public void loadSettings() {
        maxScale = 3f;
        doubleTapScale = 2f;
        rotateEnabled = true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable refits the picture and drops any zoom or turn.
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!gesturesEnabled) {
            return super.onTouchEvent(event);
        }
        // A second finger starts a pinch or turn, which the pager must not take for a swipe.
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Every event goes to all three detectors, so a pinch and a turn can act at once.
        // Returning true keeps the rest of each gesture coming to this view.
        scaleDetector.onTouchEvent(event);
        rotateDetector.handleEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * The pager asks this before it takes a horizontal drag: the picture keeps the drag only while
     * it reaches past the view edge on that side.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = getDisplayRect();
        if (!gesturesEnabled || rect == null) {
            return false;
        }
        if (direction < 0) {
            // Half a pixel of slack absorbs float rounding: with rect.left at -0.3 the picture
            // counts as flush, and the pager gets the swipe.
            return rect.left < -0.5f;
        }
        return rect.right > getWidth() + 0.5f;
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        if (!gesturesEnabled || drawable == null || drawable.getIntrinsicWidth() <= 0
                || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // CENTER scales uniformly to fit and then centres. Example: a 2000x1000 picture in a
        // 1000x1000 view is scaled by 0.5 to 1000x500 and moved down by 250.
        baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        // A new picture or size starts unzoomed.
        gestureMatrix.reset();
        scale = 1f;
        applyMatrix();
    }

    /**
     * Where the picture is drawn, in view coordinates; null without a picture.
     */
    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        // The gesture transforms follow the base fit, so their focus points and offsets are in
        // view coordinates.
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(gestureMatrix);
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawMatrix.mapRect(displayRect);
        return displayRect;
    }

    /**
     * Centres the picture on an axis where it is smaller than the view, and otherwise keeps its
     * edges from coming inside the view.
     */
    private void fixBounds() {
        RectF rect = getDisplayRect();
        if (rect == null) {
            return;
        }
        float dx = 0;
        float dy = 0;
        // Example for a view 1000 wide: a picture 800 wide at left 50 gets dx 50, which centres it
        // at 100. A picture 2000 wide at left 30 gets dx -30, so its left edge meets the view's.
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        // Only a translation is added, so zoom and turn stay as the gesture left them.
        gestureMatrix.postTranslate(dx, dy);
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(gestureMatrix);
        setImageMatrix(drawMatrix);
    }
}
