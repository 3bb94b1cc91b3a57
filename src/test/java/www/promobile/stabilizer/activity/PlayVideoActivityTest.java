/*
 * Tests open PlayVideoActivity from a cell of MainActivity's Videos grid through MediaRun, then
 * drive play, pause, seek, share and delete on the shadowed VideoView. Only videos reach the grid,
 * newest first, and the tapped video's path reaches the player in the "path" extra. The playback
 * length comes from the shadow's duration, VIDEO_MS, and the seek bar's maximum must match it
 * before any time label is checked.
 */
package www.promobile.stabilizer.activity;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Set;

import www.promobile.stabilizer.MediaRun;
import www.promobile.stabilizer.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.promobile.stabilizer.GimbalLink.await;
import static www.promobile.stabilizer.GimbalLink.idle;

/**
 * The video player, opened by a tap on the Videos page of MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoActivityTest {

    /** Length of the videos, as the player reports it. */
    private static final int VIDEO_MS = 12000;

    /**
     * A new MediaRun is made for each test instance and closed in tearDown.
     */
    private final MediaRun run = new MediaRun();
    private ActivityController<PlayVideoActivity> player;

    @After
    public void tearDown() {
        run.close();
    }

    private PlayVideoActivity open(int position) {
        // The controller is kept so that the last test can take the player through destroy.
        player = run.openFromPage(R.id.tab_video, R.id.grid_view_video, position, PlayVideoActivity.class);
        return player.get();
    }

    @Test
    public void videosPageListsVideosAndTheTappedOnePlaysPausesAndSeeks() throws Exception {
        String older = run.video("20240501 120001");
        // The photo dated between the two videos must not appear in the Videos grid.
        run.photo("20240501 120005");
        String newer = run.video("20240501 120009");
        MainActivity main = run.startMain();
        run.tab(R.id.tab_video);
        GridView grid = (GridView) main.findViewById(R.id.grid_view_video);
        assertEquals(2, grid.getAdapter().getCount());
        // Newest first: the 120009 video is item 0 and the 120001 video is item 1.
        assertEquals(newer, grid.getAdapter().getItem(0));
        assertEquals(older, grid.getAdapter().getItem(1));

        PlayVideoActivity activity = open(1);
        assertEquals(older, activity.getIntent().getStringExtra("path"));
        // Grid position 1 opens at the same position, 1, in the player's pager.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vp_preview)).getCurrentItem());
        VideoView video = (VideoView) activity.findViewById(R.id.videoView_show);
        View play = activity.findViewById(R.id.button_play);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.progressBar_loading);
        TextView time = (TextView) activity.findViewById(R.id.textView_count_down);
        assertEquals(older, shadowOf(video).getVideoPath());
        shadowOf(video).setDuration(VIDEO_MS);

        play.performClick();
        assertEquals(View.VISIBLE, video.getVisibility());
        assertTrue(video.isPlaying());
        // Idling inside the wait lets the player's queued updates set the bar's maximum.
        await(() -> {
            idle();
            return bar.getMax() == VIDEO_MS;
        });
        // Just started, the label reads 00:00.
        assertEquals("00:00", time.getText().toString());

        play.performClick();
        idle();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());

        // Paused, the bar seeks the video and the label follows.
        bar.setProgress(5000);
        assertEquals(5000, video.getCurrentPosition());
        // 5000 ms is shown as whole seconds in mm:ss form, which gives 00:05.
        assertEquals("00:05", time.getText().toString());

        // Played again, it goes on from there.
        play.performClick();
        assertTrue(video.isPlaying());
        assertEquals(5000, video.getCurrentPosition());
        play.performClick();
        assertFalse(video.isPlaying());
    }

    @Test
    public void shareSendsTheVideoAndDeleteRemovesItTheLastClosingThePlayer() throws Exception {
        // The videos are created newer first, but by timestamp position 1 is the 120001 video.
        String newer = run.video("20240501 120009");
        String older = run.video("20240501 120001");
        run.appTakesVideos();
        PlayVideoActivity activity = open(1);
        assertEquals(new File(older).getName(), MediaRun.sentFile(MediaRun.share(activity)));

        // The negative button keeps the file.
        MediaRun.delete(activity, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(older).exists());

        // The last of the two goes; the player moves to the other one.
        MediaRun.delete(activity, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(older).exists());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.vp_preview)).getAdapter().getCount());
        assertEquals(new File(newer).getName(), MediaRun.sentFile(MediaRun.share(activity)));
        assertFalse(activity.isFinishing());

        MediaRun.delete(activity, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(newer).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingThePlayerWhileAVideoPlaysEndsItsTimer() throws Exception {
        run.video("20240501 120001");
        PlayVideoActivity activity = open(0);
        // Only the threads started while play is pressed are recorded. After back and destroy,
        // each of them must end.
        Set<Thread> timers = MediaRun.timersStartedBy(() -> activity.findViewById(R.id.button_play).performClick());
        activity.onBackPressed();
        player.pause().stop().destroy();
        await(() -> timers.stream().noneMatch(Thread::isAlive));
    }
}
