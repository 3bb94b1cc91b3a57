package www.promobile.stabilizer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import utils.common.DateTimeUtils;
import utils.hash.Md5Utils;
import www.promobile.stabilizer.activity.MainActivity;
import www.promobile.stabilizer.device.MediaProviderStandIn;
import www.promobile.stabilizer.version.MediaFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.promobile.stabilizer.GimbalLink.idle;

/**
 * A run of the library: photos and videos made in MediaFiles' folder under the names the camera
 * gives them, the media-provider stand-in in place, and MainActivity started as MainActivityTest
 * starts it. close() in @After.
 */
public class MediaRun {

    public final GimbalLink link = new GimbalLink().serviceForBinding();
    public final File folder;
    public ActivityController<MainActivity> main;

    public MediaRun() {
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        folder = new File(MediaFiles.getMagicCameraDirectory());
    }

    /** A photo as the camera names it, taken at "yyyyMMdd HHmmss": a real 64x48 JPEG. */
    public String photo(String taken) throws IOException {
        File file = new File(name(taken, ".jpg"));
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = image.getGraphics();
        paint.setColor(Color.ORANGE);
        paint.fillRect(0, 0, 64, 48);
        // ImageIO.write returns false when no writer takes the format, so a missing JPEG writer
        // fails here instead of leaving no file.
        assertTrue(ImageIO.write(image, "jpg", file));
        return file.getPath();
    }

    /** A video as the camera names it: a real MP4 box structure (ftyp, moov with a 12 s mvhd, mdat). */
    public String video(String taken) throws IOException {
        File file = new File(name(taken, ".mp4"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Each box size counts its own 8-byte header. ftyp is 8 + 4 (brand isom) + 4 (minor
        // version 512) + 4 (compatible brand isom) = 20.
        out.writeInt(20);
        out.writeBytes("ftypisom");
        out.writeInt(512);
        out.writeBytes("isom");
        // moov is 8 plus its one child, mvhd, of 108: header 8, version and flags 4, creation and
        // modification times 4 each, timescale 4, duration 4, rate 4, volume 2, reserved 10,
        // matrix 36, pre-defined 24, next track id 4.
        out.writeInt(116);
        out.writeBytes("moov");
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        // A timescale of 1000 units per second and a duration of 12000 units give 12 s.
        out.writeInt(1000);
        out.writeInt(12000);
        // Rate 1.0 in 16.16 fixed point, then volume 1.0 in 8.8.
        out.writeInt(0x00010000);
        out.writeShort(0x0100);
        out.write(new byte[10]);
        // The identity matrix: the first eight values are 16.16 and the last is 2.30, so
        // 0x40000000 is 1.0.
        int[] unity = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int value : unity) {
            out.writeInt(value);
        }
        out.write(new byte[24]);
        // Next track id 1, then an empty mdat of just its 8 header bytes.
        out.writeInt(1);
        out.writeInt(8);
        out.writeBytes("mdat");
        FileOutputStream stream = new FileOutputStream(file);
        stream.write(bytes.toByteArray());
        stream.close();
        return file.getPath();
    }

    /** The path MediaFiles.createMediaFilePath gives a file made at that time. */
    private String name(String taken, String ext) {
        try {
            long time = new SimpleDateFormat("yyyyMMdd HHmmss").parse(taken).getTime();
            // The hash part is the first seven characters of md5 of the millisecond time as
            // decimal text. Since taken has whole seconds, two files made at the same second get
            // the same name.
            return folder.getPath() + File.separator + "JCR" + DateTimeUtils.formatFileStamp(time) + "_"
                    + Md5Utils.md5(String.valueOf(time)).substring(0, 7) + ext;
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }

    public MainActivity startMain() {
        main = GimbalLink.launchMain();
        return main.get();
    }

    public void tab(int id) {
        main.get().findViewById(id).performClick();
        idle();
    }

    /**
     * Taps the tile at position in the grid of a library page of MainActivity (started when it is
     * not yet) and follows into the screen the tap opens.
     */
    public <T extends Activity> ActivityController<T> openFromPage(int tab, int grid, int position, Class<T> cls) {
        MainActivity activity = main == null ? startMain() : main.get();
        tab(tab);
        GridView tiles = (GridView) activity.findViewById(grid);
        // getChildAt counts visible children, so it matches position only while the grid shows its
        // first item at the top.
        tiles.performItemClick(tiles.getChildAt(position), position, position);
        // Pausing before and stopping after matches the tapped page going to the background while
        // the new screen comes up.
        main.pause();
        ActivityController<T> opened = follow(activity, cls);
        main.stop();
        return opened;
    }

    /** The activity `from` started next, which must be of class cls, built with its intent. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the new activity through create, start and resume, with the intent it was
        // started with.
        ActivityController<T> started = Robolectric.buildActivity(cls, intent).setup();
        idle();
        return started;
    }

    /** An app that takes videos sent to it, as the share chooser needs one. */
    public void appTakesVideos() throws IntentFilter.MalformedMimeTypeException {
        ComponentName sharer = new ComponentName("org.example.share", "org.example.share.Send");
        IntentFilter takesVideos = new IntentFilter(Intent.ACTION_SEND);
        takesVideos.addCategory(Intent.CATEGORY_DEFAULT);
        takesVideos.addDataType("video/*");
        shadowOf(link.service.getPackageManager()).addActivityIfNotPresent(sharer);
        shadowOf(link.service.getPackageManager()).addIntentFilterForActivity(sharer, takesVideos);
    }

    /** Presses the screen's share button: the intent to send, from the chooser it opened. */
    public static Intent share(Activity screen) {
        screen.findViewById(R.id.share_item).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertNotNull("no chooser", chooser);
        // The chooser wraps the real send intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The name of the file an intent to send hands on. */
    public static String sentFile(Intent send) {
        return ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment();
    }

    /** Presses the screen's delete button and answers the question with that button. */
    public static void delete(Activity screen, int button) {
        screen.findViewById(R.id.delete_item).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The threads of the Timers that a step starts (a Timer runs its tasks on a "Timer-N" thread). */
    public static Set<Thread> timersStartedBy(Runnable step) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        step.run();
        Set<Thread> started = new HashSet<>();
        // Only threads still alive after step show up, so a timer that already ended is not found,
        // and at least one must be found.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
                started.add(thread);
            }
        }
        assertFalse("no timer started", started.isEmpty());
        return started;
    }

    public void close() {
        // The link is closed first, which waits for the app's threads to end. listFiles gives null
        // when the folder does not exist.
        link.close();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}
