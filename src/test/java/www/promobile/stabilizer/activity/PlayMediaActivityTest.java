/*
 * Robolectric tests reach the album the way a user does. They grant permissions, connect the
 * simulated gimbal from MainActivity, follow into CameraNewActivity, and tap its album thumbnail.
 * MediaRun provides the link, the media folder, and helpers that create dated photos and videos,
 * follow started activities, and answer the share and delete dialogs; it is closed after each
 * test. camera() sets up camera info and stored preferences before MainActivity starts, so every
 * album step goes through it first.
 */
package www.promobile.stabilizer.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.util.Set;

import www.promobile.stabilizer.MediaRun;
import www.promobile.stabilizer.R;
import www.promobile.stabilizer.services.DeviceManageService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.promobile.stabilizer.GimbalLink.await;
import static www.promobile.stabilizer.GimbalLink.idle;
import static www.promobile.stabilizer.GimbalLink.waitFor;

/**
 * The album of photos and videos, opened from the camera screen's album thumbnail; the camera
 * screen is reached from MainActivity by connecting the gimbal.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMediaActivityTest {

    /**
     * A new MediaRun is made for each test instance and closed in tearDown.
     */
    private final MediaRun run = new MediaRun();

    @After
    public void tearDown() {
        run.close();
    }

    /** Connects the gimbal from the Device page, as a person does, and follows into the camera. */
    private CameraNewActivity camera() {
        run.link.grantEverything();
        // The phone's two cameras.
        Camera.CameraInfo back = new Camera.CameraInfo();
        // Camera 0 faces back at 90 degrees, and camera 1 faces front at 270 degrees.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // The sizes the camera screen stored on an earlier start.
        PreferenceManager.getDefaultSharedPreferences(run.link.service).edit()
                .putString("back_picture_size", "640x480").putString("back_video_size", "640x480")
                .putString("front_picture_size", "640x480").putString("front_video_size", "640x480")
                .putString("focus_mode", "auto").putString("flash_mode", "off").commit();
        MainActivity main = run.startMain();
        main.findViewById(R.id.section_label).performClick();
        Intent request = shadowOf(main).getNextStartedActivity();
        // Main is paused and stopped while the list covers it. It is restarted only after the
        // list's result has been handed back.
        run.main.pause().stop();
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, request).setup();
        run.link.gimbal.advertise();
        idle();
        shadowOf((ListView) list.get().findViewById(R.id.lv_devices)).performItemClick(0);
        shadowOf(main).receiveResult(request, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        run.main.restart().resume();
        // Idling inside the wait lets the main-thread work queued by the connection run between
        // checks. The wait ends once the service is connected and main has started an activity.
        await(() -> {
            idle();
            return DeviceManageService.isConnected() && shadowOf(main).peekNextStartedActivity() != null;
        });
        // Main is paused before the camera is built and stopped after it, which is the order
        // Android uses when one activity opens over another.
        run.main.pause();
        CameraNewActivity camera = MediaRun.follow(main, CameraNewActivity.class).get();
        run.main.stop();
        return camera;
    }

    @Test
    public void albumShowsPhotosAndVideosNewestFirstAndSharesAndDeletes() throws Exception {
        // The names are timestamps, and the album orders newest first: index 0 is the 120007
        // photo, index 1 the 120004 video, and index 2 the 120001 photo.
        String photo = run.photo("20240501 120001");
        String video = run.video("20240501 120004");
        String newest = run.photo("20240501 120007");
        run.appTakesVideos();

        CameraNewActivity camera = camera();
        camera.findViewById(R.id.album_preview).performClick();
        PlayMediaActivity album = MediaRun.follow(camera, PlayMediaActivity.class).get();
        ViewPager pager = (ViewPager) album.findViewById(R.id.vp_preview);
        View play = album.findViewById(R.id.button_play);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // The play button is shown only on a video page.
        assertEquals(View.GONE, play.getVisibility());
        Intent send = MediaRun.share(album);
        assertEquals("image/*", send.getType());
        assertEquals(new File(newest).getName(), MediaRun.sentFile(send));

        // Passing false turns the page at once, with no smooth scroll left running.
        pager.setCurrentItem(1, false);
        assertEquals(View.VISIBLE, play.getVisibility());
        send = MediaRun.share(album);
        assertEquals("video/*", send.getType());
        assertEquals(new File(video).getName(), MediaRun.sentFile(send));

        pager.setCurrentItem(2, false);
        // The page being deleted is index 2, the last one, and the deletion is confirmed with the
        // positive button.
        MediaRun.delete(album, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(photo).exists());
        // Two pages are left, so the album stays open and is not finishing.
        assertEquals(2, pager.getAdapter().getCount());
        assertFalse(album.isFinishing());
        // The album moved back to the video, the last one left.
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(new File(video).getName(), MediaRun.sentFile(MediaRun.share(album)));
    }

    /** Opens the album from the camera screen's thumbnail. */
    private ActivityController<PlayMediaActivity> album() {
        CameraNewActivity camera = camera();
        camera.findViewById(R.id.album_preview).performClick();
        return MediaRun.follow(camera, PlayMediaActivity.class);
    }

    @Test
    public void albumOpensOnTheNewestBesideAPhotoNamedOtherwise() throws Exception {
        run.photo("20240501 120001");
        // The renamed photo has no timestamp in its name. The album still counts it and opens on
        // the dated video, which is the newest.
        assertTrue(new File(run.photo("20240501 115900")).renameTo(new File(run.folder, "DSC_0001.jpg")));
        run.video("20240501 120004");
        PlayMediaActivity album = album().get();
        assertEquals(3, ((ViewPager) album.findViewById(R.id.vp_preview)).getAdapter().getCount());
        // The video, the newest, is on screen.
        assertEquals(View.VISIBLE, album.findViewById(R.id.button_play).getVisibility());
    }

    @Test
    public void aTapOnTheSeekBarWhileTheVideoPlaysSeeksThere() throws Exception {
        run.video("20240501 120004");
        PlayMediaActivity album = album().get();
        VideoView video = (VideoView) album.findViewById(R.id.videoView_show);
        SeekBar bar = (SeekBar) album.findViewById(R.id.progressBar_loading);
        // The shadow reports a length of 12000 ms, and the bar's maximum must match it before the
        // tap.
        shadowOf(video).setDuration(12000);
        album.findViewById(R.id.button_play).performClick();
        waitFor(() -> bar.getMax() == 12000 && bar.getWidth() > 0);

        // A tap at three quarters of the bar's width aims near 9000 of 12000. With the bar's
        // padding the test requires only more than 6000.
        float x = bar.getWidth() * 3 / 4f, y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        int tapped = bar.getProgress();
        assertTrue(tapped > 6000);
        // After idling, the video is still playing, and both the video and the bar sit at the
        // tapped position.
        idle();
        assertTrue(video.isPlaying());
        assertEquals(tapped, video.getCurrentPosition());
        assertEquals(tapped, bar.getProgress());
    }

    @Test
    public void closingTheAlbumWhileTheVideoPlaysEndsItsTimer() throws Exception {
        run.video("20240501 120004");
        ActivityController<PlayMediaActivity> album = album();
        // Only the threads started while play is pressed are recorded. After back and destroy,
        // each of them must end.
        Set<Thread> timers = MediaRun.timersStartedBy(() -> album.get().findViewById(R.id.button_play).performClick());
        album.get().onBackPressed();
        album.pause().stop().destroy();
        await(() -> timers.stream().noneMatch(Thread::isAlive));
    }
}
