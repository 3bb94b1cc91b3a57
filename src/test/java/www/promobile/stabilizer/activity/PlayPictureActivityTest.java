/*
 * Tests open PlayPictureActivity from a chosen cell of MainActivity's Photos grid and drive its
 * ViewPager with synthetic touch streams. The touch helpers share eventTime: each gesture first
 * moves it ahead by 1000 ms, so no gesture's events overlap the previous one, and offsets within a
 * gesture set the timing of taps and moves. onScreen finds the PhotoView whose left edge matches
 * the pager's scroll. values exposes the image matrix so that scale and translation can be
 * compared.
 */
package www.promobile.stabilizer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import www.promobile.stabilizer.MediaRun;
import www.promobile.stabilizer.R;
import www.promobile.stabilizer.version.MediaFiles;
import www.promobile.stabilizer.view.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static www.promobile.stabilizer.GimbalLink.await;
import static www.promobile.stabilizer.GimbalLink.idle;

/**
 * The photo viewer, opened by a tap on the Photos page of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayPictureActivityTest {

    private final MediaRun run = new MediaRun();
    /**
     * Set by open(), together with pager, the viewer's preview pager.
     */
    private ActivityController<PlayPictureActivity> viewer;
    private ViewPager pager;
    /**
     * The down time of the current gesture; every event in the gesture is timed relative to it.
     */
    private long eventTime = 1000;

    @After
    public void tearDown() {
        run.close();
    }

    private void open(int position) {
        viewer = run.openFromPage(R.id.tab_photo, R.id.grid_view_pic, position, PlayPictureActivity.class);
        pager = (ViewPager) viewer.get().findViewById(R.id.vp_preview);
    }

    /** The page on screen (no settling scroll is left running by these tests). */
    private PhotoView onScreen() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A child whose left edge equals the pager's scroll offset is the page on screen. This
            // holds only once scrolling has settled.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (PhotoView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page on screen");
    }

    private void touch(int action, float x, long time) {
        // Every event keeps the gesture's down time, and the offset only moves the event time
        // forward, so MotionEvent sees one continuous gesture; y is always 200.
        pager.dispatchTouchEvent(MotionEvent.obtain(eventTime, eventTime + time, action, x, 200, 0));
    }

    private void doubleTap(float x) {
        // Two taps 120 ms apart, each held for 20 ms, fall within Android's double-tap timeout.
        eventTime += 1000;
        touch(MotionEvent.ACTION_DOWN, x, 0);
        touch(MotionEvent.ACTION_UP, x, 20);
        touch(MotionEvent.ACTION_DOWN, x, 120);
        touch(MotionEvent.ACTION_UP, x, 140);
        idle();
    }

    /** A slow drag from fromX to toX, so the pager settles by distance, not by fling. */
    private void drag(float fromX, float toX) {
        eventTime += 1000;
        touch(MotionEvent.ACTION_DOWN, fromX, 0);
        for (int i = 1; i <= 20; i++) {
            // There are twenty moves, 100 ms apart, each covering a twentieth of the way; from 300
            // to 100 the steps are 290, 280 and so on down to 100. A still move and the lift
            // follow, so the release velocity is near zero.
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 20, i * 100);
        }
        touch(MotionEvent.ACTION_MOVE, toX, 2200);
        touch(MotionEvent.ACTION_UP, toX, 2300);
        idle();
    }

    private static float[] values(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    @Test
    public void opensAtTheTappedPhotoZoomsAndSwipesToTheNext() throws Exception {
        run.photo("20240501 120001");
        String middle = run.photo("20240501 120004");
        run.photo("20240501 120007");
        open(1);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(middle, MediaFiles.photoPaths.get(pager.getCurrentItem()));
        PhotoView photo = onScreen();
        await(() -> {
            idle();
            return photo.getDrawable() != null;
        });

        // A double tap zooms to twice the size around the tap; the zoomed photo now takes a drag
        // itself and the pager stays on it.
        float fitted = values(photo.getImageMatrix())[Matrix.MSCALE_X];
        // At its fitted size the photo cannot scroll sideways, so drags go to the pager.
        assertFalse(photo.canScrollHorizontally(1));
        doubleTap(160);
        // The X scale must be exactly double the fitted value, within 0.001.
        assertEquals(2 * fitted, values(photo.getImageMatrix())[Matrix.MSCALE_X], 0.001f);
        assertTrue(photo.canScrollHorizontally(1));
        float left = values(photo.getImageMatrix())[Matrix.MTRANS_X];
        drag(250, 150);
        assertEquals(1, pager.getCurrentItem());
        // The leftward drag moved the zoomed image left, and the pager stayed on the same page.
        assertTrue(values(photo.getImageMatrix())[Matrix.MTRANS_X] < left);

        // Double-tapped back to its fitted size, a drag across the screen turns to the next photo
        // (a drag of one whole page, which leaves the pager no scroll to settle).
        doubleTap(160);
        assertEquals(fitted, values(photo.getImageMatrix())[Matrix.MSCALE_X], 0.001f);
        // The pager starts moving only after the paging slop is crossed, so adding the slop leaves
        // exactly one page width of travel.
        int slop = ViewConfiguration.get(viewer.get()).getScaledPagingTouchSlop();
        drag(300, 300 - pager.getWidth() - slop);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void shareOpensTheChooserWithThePhotoOnScreen() throws Exception {
        run.photo("20240501 120001");
        String newest = run.photo("20240501 120007");
        open(0);
        // At position 0 the viewer shows the newest photo, the 120007 one.
        Intent send = MediaRun.share(viewer.get());
        assertEquals("image/*", send.getType());
        assertEquals(new File(newest).getName(), MediaRun.sentFile(send));
    }

    @Test
    public void deleteAsksFirstThenRemovesFileAndPageAndTheLastClosesTheViewer() throws Exception {
        // The photos are created newest first, but the viewer still orders them by timestamp, so
        // position 1 is the 120001 photo.
        String newest = run.photo("20240501 120007");
        String oldest = run.photo("20240501 120001");
        open(1);

        // The negative button keeps both the file and its page.
        MediaRun.delete(viewer.get(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(oldest).exists());
        assertEquals(2, pager.getAdapter().getCount());

        // The last page goes: the file, its page, and the viewer moves to the one left.
        MediaRun.delete(viewer.get(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(oldest).exists());
        // A success toast follows a confirmed deletion.
        assertEquals(viewer.get().getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertFalse(viewer.get().isFinishing());

        MediaRun.delete(viewer.get(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(newest).exists());
        assertTrue(viewer.get().isFinishing());

        // Back on the Photos page, nothing is left.
        viewer.pause().stop().destroy();
        // Main is restarted so the Photos page is shown again, and its grid must now be empty.
        run.main.restart().resume();
        idle();
        assertEquals(0, ((GridView) run.main.get().findViewById(R.id.grid_view_pic)).getAdapter().getCount());
    }
}
