package www.promobile.stabilizer.view;

import android.view.MotionEvent;

/**
 * Detects the rotation gesture corresponding to a rotation of fingers on a touch screen.
 */
public class RotateGestureDetector {
    /**
     * A listener to listen for the rotation gesture.
     */
    public interface RotationListener {

    /**
     * @param rotationDegrees the rotation (expressed in degrees) compared to the last event
     * @param focusX the focal point X of the rotation
     * @param focusY the focal point Y of the rotation
     */
    void onRotate(float rotationDegrees, float focusX, float focusY);
    }

    private RotateGestureDetector.RotationListener mListener;
    private float currentSlope;
    private float lastSlope;
    private float x1;
    private float x2;
    private float y1;
    private float y2;

    /**
     * Creates a RotateGestureDetector
     *
     * @param listener the listener invoked for all the callbacks
     */
    public RotateGestureDetector(RotateGestureDetector.RotationListener listener) {
        mListener = listener;
    }

    /**
     * A vertical pair gives ±Infinity, and atan maps that to ±90°. Coinciding points give NaN.
     */
    private float computeSlope(MotionEvent event) {
        // to compute the slope we need to store up the coordinates
        x1 = event.getX(0);
        y1 = event.getY(0);
        x2 = event.getX(1);
        y2 = event.getY(1);
        return (y2 - y1) / (x2 - x1);
    }

    public void handleEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // A change in pointers resets the reference slope, so the next move is measured from
            // the new pair.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerCount() != 2) {
                    return;
                }
                lastSlope = computeSlope(event);
                break;
            case MotionEvent.ACTION_MOVE: {
                // Needs at least two pointers; with more, only the first two are used.
                if (event.getPointerCount() <= 1) {
                    return;
                }
                currentSlope = computeSlope(event);
                // atan spans only ±90°, so crossing vertical jumps by nearly 180°. Example: slope
                // 10 to -10 is 84.3° to -84.3°, a change of -168.6, which the 120° check drops.
                double degrees = Math.toDegrees(Math.atan(currentSlope))
                                 - Math.toDegrees(Math.atan(lastSlope));
                // ignore jumps larger than 120 degrees between two events
                if (Math.abs(degrees) <= 120) {
                    mListener.onRotate((float) degrees, (x2 + x1) / 2, (y2 + y1) / 2);
                }
                // Updated even when the event was dropped, so the next change is measured from
                // here.
                lastSlope = currentSlope;
                break;
            }
            default:
                break;
        }
    }
}
