package com.seu.magicfilter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;

/**
 * Stand-in of the camera-filter library's preview view (not served by any registry): a plain
 * SurfaceView the camera engine stand-in shows the camera preview on, without filters. It tells its
 * listener of taps, drags and the end of a drag.
 */
public class MagicCameraView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * a(e) a tap, a(down, e) a drag from down to e, d_() the drag let go.
     */
    public interface a_2 {
        void a(MotionEvent e);

        void a(MotionEvent down, MotionEvent e);

        void d_();
    }

    private a_2 listener;
    private MotionEvent down;
    private boolean dragging;
    private final int touchSlop;

    public MagicCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        getHolder().addCallback(this);
    }

    public void setMagicViewListener(a_2 listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = MotionEvent.obtain(event);
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging || Math.abs(event.getX() - down.getX()) > touchSlop
                        || Math.abs(event.getY() - down.getY()) > touchSlop) {
                    dragging = true;
                    listener.a(down, event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    listener.d_();
                } else {
                    listener.a(event);
                }
                break;
        }
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        com.seu.magicfilter.a.a_2.setSurface(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        com.seu.magicfilter.a.a_2.setSurface(null);
    }
}
