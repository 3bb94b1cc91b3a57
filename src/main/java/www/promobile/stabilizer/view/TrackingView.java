/*
 * Draws a white outline box over a tracked object, converting a tracking rectangle from frame
 * coordinates into view coordinates. updateTracking turns the rect into box edges, mirrors top and
 * bottom for the front camera, then calls invalidate. onDraw scales the stored edges by the screen
 * width divided by a_2.g().b. On the first update it also saves the edges and schedules a check
 * that hides the view if the box has not moved.
 */
package www.promobile.stabilizer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.jcr.objecttracking.ObjectTracking;
import com.seu.magicfilter.a.a_2;

import utils.common.ScreenUtils;

public class TrackingView extends View {

    Canvas canvas;
    int top, left, bottom, right;
    private boolean firstFrame = true;
    /**
     * Edges captured on the first update; the delayed check in scheduleHide compares the live
     * edges against them.
     */
    int savedTop, savedLeft, savedBottom, savedRight;

    public TrackingView(Context context) {
        super(context);
    }

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
 {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
    }

    private void scheduleHide(){
        // A Handler created this way uses the calling thread's Looper, so this must run on a
        // thread that has one, such as the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //没有发生位置改变时hide
                if (savedLeft == left && savedTop == top && savedRight == right && savedBottom == bottom) {
                    setVisibility(View.GONE);
                }
            }
        }, 2000);
    }

    //TrackingView 位置需按PreviewFrame缩放，并且 image帧有rotation需要考虑
    public void updateTracking(ObjectTracking.a_2 rect, boolean isFront) {
        // Horizontal view coordinates come from the rect's y axis because the frame is rotated;
        // e.g. a_2.g().b of 720, rect.b (y) 100 and rect.d (height) 50 give left 570, right 620.
        left = a_2.g().b - rect.b - rect.d;
        right = a_2.g().b - rect.b;
        //前置相机的相片是镜像的，所以这里的top也要做镜像变换
        if (a_2.a != Camera.CameraInfo.CAMERA_FACING_BACK && isFront) {
            // Mirrors within the frame's height. For example, a_2.g().a of 1280, rect.a 200 and
            // rect.c 100 give top 980 and bottom 1080.
            top = a_2.g().a - rect.a - rect.c;
            bottom = a_2.g().a - rect.a;
            Log.d("TrackingView", "top:" + top);
        }else {
            top = rect.a;
            bottom = rect.a + rect.c;
        }
        invalidate();

        //remember the first position and hide later if it has not moved
        if (firstFrame) {
            firstFrame = false;
            savedLeft = left;
            savedTop = top;
            savedRight = right;
            savedBottom = bottom;

            scheduleHide();
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.canvas = canvas;
        //需要实时获取压缩比率
        float mScaleResH = (float)ScreenUtils.getScreenWidth()/(float) a_2.g().b;
        // Both axes use the horizontal factor, which keeps the box's aspect ratio. For example, a
        // screen width of 1080 over a_2.g().b of 720 gives 1.5, so a left of 570 is drawn at 855.
        float mScaleResV = mScaleResH;
        canvas.drawRect(left*mScaleResH, top*mScaleResV, right*mScaleResH, bottom*mScaleResV, paint);
    }
}
