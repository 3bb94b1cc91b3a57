/*
 * Drives CameraNewActivity end to end under Robolectric. setUp registers two phone cameras and an
 * accelerometer and connects the gimbal; open() then starts the activity and fires the preview's
 * surface callbacks. Each test clicks views, calls camera listeners or presses GimbalStandIn
 * buttons through the shared GimbalLink, then checks the camera, the album folder, stored
 * preferences and the packets the gimbal received. Shadow classes picked per test through @Config
 * record recorders, slow the shutter or copy camera parameters. Gimbal replies and some timers
 * arrive asynchronously, so those checks use waitFor or await instead of a single idle().
 */
package www.promobile.stabilizer.activity;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Range;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seu.magicfilter.widget.MagicCameraView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import www.promobile.stabilizer.GimbalLink;
import www.promobile.stabilizer.R;
import www.promobile.stabilizer.device.GimbalStandIn;
import www.promobile.stabilizer.dialog.camera.CameraVideoFragment;
import www.promobile.stabilizer.g.ByteCodec;
import www.promobile.stabilizer.g.PacketCodec;
import www.promobile.stabilizer.view.FaceView;
import www.promobile.stabilizer.view.GridView2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.promobile.stabilizer.GimbalLink.await;
import static www.promobile.stabilizer.GimbalLink.idle;
import static www.promobile.stabilizer.GimbalLink.waitFor;

/**
 * The camera screen as DeviceFragment opens it, with the gimbal stand-in connected and a phone's
 * back and front cameras. Robolectric's surface view makes no surface, so each test tells the
 * preview view that its surface was created, as the system does once the view is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraNewActivityTest {

    /**
     * The connected gimbal is shared by every step of a test; tests change its model, battery or
     * buttons and read its received frames by command number.
     */
    private final GimbalLink link = new GimbalLink();
    /**
     * Folder where photos and videos are expected; albumFiles() lists it, and the video test
     * checks each output's parent against it.
     */
    private final File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MagicCamera");
    /**
     * Set only by open(); tearDown runs the activity down only when it is non-null.
     */
    private ActivityController<CameraNewActivity> controller;
    private CameraNewActivity activity;
    /**
     * Robolectric's holder for the preview view; nothing else creates or destroys its surface, so
     * tests call its callbacks by hand.
     */
    private ShadowSurfaceView.FakeSurfaceHolder surface;

    /** Robolectric's MediaRecorder, noting each recorder that starts and the output of each that stops. */
    @Implements(MediaRecorder.class)
    public static class Recorders extends ShadowMediaRecorder {
        /**
         * Static, so these lists collect across tests; the video test clears both before it
         * indexes into them.
         */
        static final List<Recorders> started = new ArrayList<>();
        static final List<String> stopped = new ArrayList<>();
        /**
         * Recorded so the slow-motion check can read the capture rate that was asked for.
         */
        double captureRate;

        @Implementation
        protected void setCaptureRate(double fps) {
            captureRate = fps;
        }

        @Implementation
        protected void start() {
            // super runs first so the shadow's state becomes recording before the recorder is
            // noted.
            super.start();
            started.add(this);
        }

        @Implementation
        protected void stop() {
            super.stop();
            // The output path is taken on stop, so stopped.get(i) pairs with started.get(i) when
            // recordings do not overlap.
            stopped.add(getOutputPath());
        }
    }

    /** A camera whose shot takes a few milliseconds, as a phone's does: photos are named by the millisecond. */
    @Implements(Camera.class)
    public static class ShutterCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            try {
                // Two milliseconds between shots give each photo a distinct millisecond name;
                // without the pause a burst of three could reuse a name and the album would hold
                // fewer files.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test rather than letting the shot go on untimed.
                throw new AssertionError(e);
            }
            super.takePicture(shutter, raw, jpeg);
        }
    }

    /** A camera that hands out copies of its parameters, as a phone's does, and takes them back. */
    @Implements(Camera.class)
    public static class CopyingCamera extends ShadowCamera {
        /**
         * The real Camera, needed to build a Parameters object tied to it.
         */
        @RealObject
        private Camera camera;

        @Implementation
        protected Camera.Parameters getParameters() {
            // Builds a fresh Parameters through its non-public constructor and fills it from the
            // stored record, so a change to the returned object reaches the camera only through
            // setParameters.
            Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                    ReflectionHelpers.ClassParameter.from(Camera.class, camera));
            copy.unflatten(kept().flatten());
            return copy;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Values are copied into the stored record instead of replacing it, so later
            // getParameters calls and reopens of the same id see them.
            kept().unflatten(parameters.flatten());
        }

        /** Robolectric's record of this camera's parameters, kept across opens. */
        private Camera.Parameters kept() {
            // ShadowCamera's private static map of parameters by camera id, the record
            // phoneCamera() filled, so copies start from those values.
            Map<Integer, Camera.Parameters> all = ReflectionHelpers.getStaticField(ShadowCamera.class, "cameraParameters");
            int id = ReflectionHelpers.getField(this, "id");
            // An id with no stored entry falls back to the plain shadow's parameters.
            return all.containsKey(id) ? all.get(id) : super.getParameters();
        }
    }

    /**
     * Runs before each test and before open(), so the cameras, sensor and gimbal exist when the
     * activity starts.
     */
    @Before
    public void setUp() {
        // Back camera at id 0 and front camera at id 1, with sensor orientations 90 and 270.
        phoneCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        phoneCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // holdInLandscape() looks up the default accelerometer, so one must be registered before
        // the activity starts.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A gimbal whose menu offers roll adjust and calibration.
        link.gimbal.model = 8;
        // Connected before any test opens the screen, so the activity finds the gimbal already
        // linked.
        link.grantEverything().connect();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is run down in lifecycle order before its surface is destroyed, as
            // happens when the screen goes away.
            controller.pause().stop().destroy();
            for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
                callback.surfaceDestroyed(surface);
            }
        }
        // Static fields of a_2 outlive the activity; they are reset here so one test's state does
        // not reach the next.
        com.seu.magicfilter.a.a_2.a(true);
        com.seu.magicfilter.a.a_2.a = 0;
        // Closed last, once the activity has stopped talking to the gimbal.
        link.close();
    }

    /** A camera as a phone has it: 16:9 preview sizes, full-HD pictures, a preferred video size, face detection, a video profile. */
    private static void phoneCamera(int id, int facing, int orientation) {
        // CameraInfo is registered before Camera.open(id) so that the id exists when it is opened.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        // Keys are set as raw strings, the form Camera.Parameters flattens to; 1280x720 is the
        // only 16:9 preview size offered.
        parameters.set("preview-size-values", "1280x720,640x480,320x240");
        parameters.set("picture-size-values", "4160x3120,1920x1080,1280x720");
        parameters.set("preferred-preview-size-for-video", "1280x720");
        parameters.set("max-num-detected-faces-hw", 4);
        // Set on the open camera and released, so the values stay under this id when the activity
        // opens it.
        camera.setParameters(parameters);
        camera.release();
        // A QUALITY_HIGH profile for this id at 1280x720 and 30 fps.
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, 2, 2, 10000000, 30, 1280, 720, 3, 96000, 44100, 1));
    }

    /**
     * Any change to a camera's stored parameters must come before this call, since the preview is
     * running by the time it returns.
     */
    private CameraNewActivity open() {
        // setup() runs create, start and resume, but the preview starts only once surfaceCreated()
        // fires below.
        controller = Robolectric.buildActivity(CameraNewActivity.class).setup();
        activity = controller.get();
        MagicCameraView view = (MagicCameraView) activity.findViewById(R.id.glsurfaceview_camera);
        // Kept in a field because tearDown and the slow-motion steps fire this holder's callbacks
        // again.
        surface = shadowOf(view).getFakeSurfaceHolder();
        surfaceCreated();
        return activity;
    }

    private void surfaceCreated() {
        // Every registered callback is called, so each listener the view or activity added hears
        // of the surface.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceCreated(surface);
        }
        idle();
    }

    private void click(int id) {
        // performClick runs the listener on the test thread; idle() then lets whatever it posted
        // run before any check.
        activity.findViewById(id).performClick();
        idle();
    }

    private static Camera camera() {
        return com.seu.magicfilter.a.a_2.m();
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private List<File> albumFiles(String extension) {
        List<File> files = new ArrayList<>();
        // listFiles() returns null for a folder not yet created, which yields an empty list.
        File[] all = album.listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.getName().endsWith(extension)) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private static int drawableId(ImageView view) {
        // 0 means no drawable, so a waitFor on a resource id keeps polling until an image is set.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The view of the dialog fragment showing now. */
    private View dialogView(int id) {
        // The first dialog fragment that is showing is used; fragments still held but dismissed
        // are skipped.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return ((DialogFragment) fragment).getDialog().findViewById(id);
            }
        }
        // Fails outright when a click that should have opened a dialog did not.
        throw new AssertionError("no dialog showing");
    }

    private boolean containerHolds(Class<?> type) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
        // Only direct children are checked, so the grid, face and countdown overlays must be added
        // straight into the container.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (type.isInstance(container.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** The phone held on its side, as the gimbal holds it for roll adjust. */
    private void holdInLandscape() {
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // Nearly all of gravity's 9.8 on the x axis means the phone lies on its side; the current
        // timestamp makes it a fresh reading.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {9.8f, 0.5f, 0f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        idle();
    }

    private static int[] target(PacketCodec.Packet packet) {
        // x, then y, as 16-bit values at payload offsets 0 and 2.
        return new int[] {ByteCodec.readShort(packet.payload, 0), ByteCodec.readShort(packet.payload, 2)};
    }

    @Test
    @Config(shadows = ShutterCamera.class)
    public void opensWithThePreviewTakesPhotosIntoTheAlbumAndGoesHome() {
        open();
        Camera camera = camera();
        // open() has already fired surfaceCreated, so preview must be running on the fake holder.
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(surface, shadowOf(camera).getPreviewDisplay());
        // First run: the picture size defaults to 1920x1080, so the preview is the largest 16:9 size.
        assertEquals("1280x720", camera.getParameters().get("preview-size"));
        assertTrue(albumFiles(".jpg").isEmpty());

        // No timer is set on first run, so the photo is written before click() returns.
        click(R.id.take_picture);
        List<File> photos = albumFiles(".jpg");
        assertEquals(1, photos.size());
        // The album thumbnail is loaded from the new photo.
        ImageView albumThumb = (ImageView) activity.findViewById(R.id.album_preview);
        // The thumbnail view's tag holds a request whose model field is the Uri of the file it
        // loaded.
        assertEquals(Uri.fromFile(photos.get(0)), ReflectionHelpers.getField(albumThumb.getTag(), "model"));

        // A burst of three.
        click(R.id.picture_mode);
        click(R.id.take_picture);
        // One earlier photo plus three from the burst.
        assertEquals(4, albumFiles(".jpg").size());

        // Back to single shots, with the settings panel's 3 s timer.
        click(R.id.picture_mode);
        // From burst, two more presses return to single shots, so the button cycles through three
        // modes.
        click(R.id.picture_mode);
        click(R.id.iv_camera_setting);
        dialogView(R.id.bt_delay_2s).performClick();
        // The panel's timer button stores 3 under delay_time, the delay the check below measures.
        assertEquals(3, preferences().getInt("delay_time", -1));
        dialogView(R.id.iv_close).performClick();
        // idle() after closing so the dialog is gone before the shutter is pressed.
        idle();
        long pressed = System.currentTimeMillis();
        click(R.id.take_picture);
        // Right after the press, the countdown text is in the container and no new photo exists
        // yet.
        assertTrue(containerHolds(TextView.class));
        assertEquals(4, albumFiles(".jpg").size());
        // The countdown runs on its own timer thread in real time.
        waitFor(() -> albumFiles(".jpg").size() == 5);
        // 2900 ms rather than 3000 leaves room for timer rounding while still proving the 3 s
        // wait.
        assertTrue(System.currentTimeMillis() - pressed >= 2900);
        // The countdown view is removed once the shot is taken.
        assertFalse(containerHolds(TextView.class));

        click(R.id.album_preview);
        assertEquals(PlayMediaActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click(R.id.return_home);
        // Going home finishes the screen and releases the same camera object captured at the
        // start.
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    @Config(shadows = ShutterCamera.class)
    public void photoPickedInTheModeMenuAfterABurstTakesOneShot() {
        open();
        click(R.id.picture_mode);
        click(R.id.camera_mode);
        ((ListView) activity.findViewById(R.id.lv_camera_mode)).performItemClick(null, 0, 0);
        click(R.id.take_picture);
        // One new file, not three, shows burst mode was left.
        assertEquals(1, albumFiles(".jpg").size());
        assertEquals(R.drawable.icon_danpai, drawableId((ImageView) activity.findViewById(R.id.picture_mode)));
    }

    @Test
    public void aCameraWithoutFullHdPicturesIsGivenAPictureSizeItOffers() {
        Camera back = Camera.open(0);
        // There is no setParameters call here; the plain shadow hands out its stored object, so
        // the change sticks without CopyingCamera.
        back.getParameters().set("picture-size-values", "4000x3000,1280x960");
        back.release();
        open();
        // With no 1920x1080 offered, the first listed size, 4000x3000, is both stored for the back
        // camera and applied.
        assertEquals("4000x3000", preferences().getString("back_picture_size", null));
        assertEquals("4000x3000", camera().getParameters().get("picture-size"));
    }

    /**
     * Runs under CopyingCamera, so each setting must be pushed with setParameters to show, and
     * must be reapplied after the camera reopens.
     */
    @Test
    @Config(shadows = CopyingCamera.class)
    public void settingsPanelChangesTheCameraAndTheStoredChoices() {
        open();
        click(R.id.iv_camera_setting);
        dialogView(R.id.bt_flash_on).performClick();
        dialogView(R.id.bt_hdr_on).performClick();
        dialogView(R.id.bt_gridding_on).performClick();
        dialogView(R.id.bt_face_on).performClick();
        idle();
        Camera camera = camera();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        assertEquals(Camera.Parameters.SCENE_MODE_HDR, camera.getParameters().getSceneMode());
        assertTrue(containerHolds(GridView2.class));
        assertTrue(containerHolds(FaceView.class));
        // mFaceDetectionRunning is a private field of the framework Camera and is read
        // reflectively.
        assertTrue((Boolean) ReflectionHelpers.getField(camera, "mFaceDetectionRunning"));
        SharedPreferences preferences = preferences();
        assertEquals("on", preferences.getString("flash_mode", null));
        assertEquals("hdr", preferences.getString("scene_mode", null));
        assertTrue(preferences.getBoolean("gridding_status", false));
        assertTrue(preferences.getBoolean("face_detect", false));

        // A face the camera finds off centre is followed: its centre goes to the gimbal (cmd 16).
        Camera.Face face = new Camera.Face();
        // Face coordinates use the camera's -1000..1000 space; this rectangle's centre is
        // (300,-200).
        face.rect = new Rect(200, -300, 400, -100);
        face.score = 90;
        // The listener the activity registered, called directly as the camera would.
        Camera.FaceDetectionListener faces = ReflectionHelpers.getField(camera, "mFaceListener");
        faces.onFaceDetection(new Camera.Face[] {face}, camera);
        await(() -> link.gimbal.framesWithCmd(16).size() == 1);
        // x: 300 in the camera's -1000..1000 space, times the 1280x720 preview's 16:9; y: -200.
        int[] target = target(link.gimbal.framesWithCmd(16).get(0));
        // 300 × 16 / 9 = 533.3, truncated to 533, while y stays at -200 unscaled.
        assertEquals(533, target[0]);
        assertEquals(-200, target[1]);
        dialogView(R.id.iv_close).performClick();
        idle();

        // The choices hold when the screen comes back and the camera is opened again.
        controller.pause().resume();
        idle();
        camera = camera();
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera.getParameters().getFlashMode());
        assertEquals(Camera.Parameters.SCENE_MODE_HDR, camera.getParameters().getSceneMode());
        assertEquals("hdr", preferences.getString("scene_mode", null));
        assertTrue((Boolean) ReflectionHelpers.getField(camera, "mFaceDetectionRunning"));

        click(R.id.iv_camera_setting);
        dialogView(R.id.bt_flash_auto).performClick();
        dialogView(R.id.bt_hdr_off).performClick();
        dialogView(R.id.bt_gridding_off).performClick();
        dialogView(R.id.bt_face_off).performClick();
        idle();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());
        // Turning HDR off restores the auto scene mode.
        assertEquals(Camera.Parameters.SCENE_MODE_AUTO, camera.getParameters().getSceneMode());
        assertFalse(containerHolds(GridView2.class));
        assertFalse(containerHolds(FaceView.class));
        assertFalse((Boolean) ReflectionHelpers.getField(camera, "mFaceDetectionRunning"));
        assertEquals("auto", preferences.getString("flash_mode", null));
        assertEquals("auto", preferences.getString("scene_mode", null));
        // Defaults opposite to the expected values, so a missing key fails.
        assertFalse(preferences.getBoolean("gridding_status", true));
        assertFalse(preferences.getBoolean("face_detect", true));
    }

    @Test
    public void filterAndBeautyLevelReachTheEngine() {
        open();
        click(R.id.face_beauty);
        RecyclerView filters = (RecyclerView) activity.findViewById(R.id.filter_listView);
        // Robolectric lays nothing out on its own, so the list is measured and laid out by hand;
        // 2000 px is wide enough for a third child to exist.
        filters.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        filters.layout(0, 0, 2000, 200);
        // The third item, index 2, is the one expected to set BRANNAN.
        filters.getChildAt(2).findViewById(R.id.filter_root).performClick();
        ((SeekBar) activity.findViewById(R.id.seekBar_face)).setProgress(4);
        // Read reflectively to see what the activity handed to its engine.
        Object engine = ReflectionHelpers.getField(activity, "cameraEngine");
        assertEquals(com.seu.magicfilter.c.c.b_2.BRANNAN, ReflectionHelpers.getField(engine, "filter"));
        assertEquals(4, (int) ReflectionHelpers.getField(engine, "beautyLevel"));
    }

    @Test
    @Config(shadows = Recorders.class)
    public void videoTimeLapseAndSlowMotionRecordIntoTheAlbum() {
        // The lists are static, so entries left by another test would shift the indexes used
        // below.
        Recorders.started.clear();
        Recorders.stopped.clear();
        // Camera2 characteristics for the back camera, used only by slow motion; the other modes
        // use the Camera API set up in setUp.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720))
                .addOutputSize(ImageFormat.PRIVATE, new Size(3840, 2160)).build());
        // The highest upper bound among these ranges is 120, the capture rate slow motion is
        // expected to use.
        shadowOf(back).set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[] {new Range<>(15, 30), new Range<>(30, 120), new Range<>(30, 60)});
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
        open();
        TextView recordTime = (TextView) activity.findViewById(R.id.tv_shot_time);
        ListView modes = (ListView) activity.findViewById(R.id.lv_camera_mode);
        click(R.id.camera_mode);
        // Photo, video, time-lapse and slow motion sit at indexes 0 to 3.
        assertEquals(4, modes.getCount());

        // Video, at the camera's preferred video size.
        modes.performItemClick(null, 1, 1);
        click(R.id.take_picture);
        // The first recorder started belongs to this recording.
        Recorders video = Recorders.started.get(0);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, video.getState());
        // 1280x720 matches the preferred-preview-size-for-video set in phoneCamera.
        assertEquals(1280, video.getVideoWidth());
        assertEquals(720, video.getVideoHeight());
        assertEquals(View.VISIBLE, recordTime.getVisibility());
        click(R.id.take_picture);
        // The second press stops that same recorder.
        assertEquals(video.getOutputPath(), Recorders.stopped.get(0));
        File videoFile = new File(video.getOutputPath());
        assertEquals(album, videoFile.getParentFile());
        assertTrue(videoFile.exists());

        // Time-lapse: the recorder is stopped before it is released, so its file is finished.
        modes.performItemClick(null, 2, 2);
        click(R.id.take_picture);
        Recorders timeLapse = Recorders.started.get(1);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, timeLapse.getState());
        click(R.id.take_picture);
        assertEquals(timeLapse.getOutputPath(), Recorders.stopped.get(1));
        assertEquals(album, new File(timeLapse.getOutputPath()).getParentFile());

        // Slow motion: Camera2 in its own view, once the preview's surface is gone with its view.
        modes.performItemClick(null, 3, 3);
        idle();
        // The preview view hides first; Camera2 has not started yet.
        assertEquals(View.GONE, activity.findViewById(R.id.glsurfaceview_camera).getVisibility());
        // Robolectric does not destroy the surface when the view goes GONE, so the test does;
        // Camera2 starts only after that.
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceDestroyed(surface);
        }
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera2_container).getVisibility());
        assertTrue(CameraVideoFragment.getInstance().isResumed());
        click(R.id.take_picture);
        Recorders slowMotion = Recorders.started.get(2);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, slowMotion.getState());
        assertEquals(1280, slowMotion.getVideoWidth());
        // Captured at the camera's highest rate, played at 30 fps.
        assertEquals(120, slowMotion.captureRate, 0);
        // Captured at 120 fps and played at 30 fps, motion runs four times slower.
        assertEquals(30, slowMotion.getVideoFrameRate());
        click(R.id.take_picture);
        assertEquals(slowMotion.getOutputPath(), Recorders.stopped.get(2));
        assertEquals(album, new File(slowMotion.getOutputPath()).getParentFile());

        // Back to photos: the Camera2 camera closes and the preview comes back.
        modes.performItemClick(null, 0, 0);
        idle();
        assertFalse(CameraVideoFragment.getInstance().isAdded());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.glsurfaceview_camera).getVisibility());
        // The preview view is back but needs a new surface before the preview restarts.
        surfaceCreated();
        assertTrue(shadowOf(camera()).isPreviewing());
        // Leaving slow motion started no further recorder.
        assertEquals(3, Recorders.started.size());
    }

    @Test
    public void slowMotionPickedAgainStaysAndTheGimbalsCameraButtonIsRefusedThere() {
        open();
        // The battery icon is set once the gimbal's first report arrives; waiting for it means
        // later presses reach a live link.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.iv_battery)).getDrawable() != null);
        ListView modes = (ListView) activity.findViewById(R.id.lv_camera_mode);
        click(R.id.camera_mode);
        modes.performItemClick(null, 3, 3);
        idle();
        // Picking the selected mode again must not remove the Camera2 fragment.
        modes.performItemClick(null, 3, 3);
        idle();
        assertTrue(CameraVideoFragment.getInstance().isAdded());

        // Button 1, which switches cameras in the camera-switch test, is pressed while in slow
        // motion.
        link.gimbal.press(1);
        TextView tip = (TextView) activity.findViewById(R.id.tv_toast);
        // Stops on either the tip text or a change of a_2.a, so a missed refusal fails at the
        // assertion below rather than by timeout.
        waitFor(() -> "此相机不支持慢动作".equals(tip.getText().toString()) || com.seu.magicfilter.a.a_2.a != 0);
        assertEquals(0, com.seu.magicfilter.a.a_2.a);
    }

    @Test
    public void switchesCamerasAndFollowsTheGimbalsReportsAndButtons() {
        open();
        ImageView battery = (ImageView) activity.findViewById(R.id.iv_battery);
        // The gimbal starts at full battery.
        waitFor(() -> drawableId(battery) == R.drawable.icon_100);
        link.gimbal.battery = 30;
        // A 30% report shows the 40 icon.
        waitFor(() -> drawableId(battery) == R.drawable.icon_40);

        click(R.id.iv_camera_switch);
        assertEquals(1, com.seu.magicfilter.a.a_2.a);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        // The front camera has 1920x1080 stored on first use, like the back camera.
        assertEquals("1920x1080", preferences().getString("front_picture_size", null));

        link.gimbal.press(1);
        // The gimbal's button switches back, and the preview runs again afterwards.
        waitFor(() -> com.seu.magicfilter.a.a_2.a == 0);
        assertTrue(shadowOf(camera()).isPreviewing());

        link.gimbal.press(0);
        // Button 0 takes a photo; it arrives asynchronously, so the test waits for the file.
        waitFor(() -> albumFiles(".jpg").size() == 1);

        // The mode button turns photo into video.
        link.gimbal.press(2);
        ImageView mode = (ImageView) activity.findViewById(R.id.camera_mode);
        // Button 2 changes both the mode icon and the shutter icon.
        waitFor(() -> drawableId(mode) == R.drawable.icon_shexiang);
        assertEquals(R.drawable.icon_luxiang, drawableId((ImageView) activity.findViewById(R.id.take_picture)));
    }

    @Test
    public void gimbalMenuAdjustsTheRollOffsetAndCalibrates() {
        open();
        waitFor(() -> ((ImageView) activity.findViewById(R.id.iv_battery)).getDrawable() != null);
        // Roll adjust is refused while the phone is upright, as the drag test shows, so the phone
        // is turned first.
        holdInLandscape();

        // Auto: the phone's tilt, taken off the gimbal's offset (0), is written as key 4.
        click(R.id.iv_gimbal_setting);
        dialogView(R.id.bt_auto_adjust).performClick();
        idle();
        // The tilt is read back as displayed, so the expected offset uses the same rounding as the
        // screen.
        String tilt = ((TextView) activity.findViewById(R.id.tv_current)).getText().toString();
        int before = link.gimbal.framesWithCmd(17).size();
        activity.findViewById(R.id.bt_confirm).performClick();
        // Offset in tenths of a degree: (0/10 − tilt) × 10, so a tilt shown as 2.9 gives −29.
        assertEquals((byte) ((0 / 10.0 - Double.parseDouble(tilt)) * 10),
                link.gimbal.params.get(GimbalStandIn.PARAM_ROLL_OFFSET)[0]);
        // Confirm also sends exactly one cmd 17 frame.
        assertEquals(before + 1, link.gimbal.framesWithCmd(17).size());
        // Confirm removes the adjust panel from the activity.
        assertNull(activity.findViewById(R.id.tv_current));

        // Manual: each step of the bar is written at once.
        click(R.id.iv_gimbal_setting);
        dialogView(R.id.bt_manual_adjust).performClick();
        idle();
        ((SeekBar) activity.findViewById(R.id.sb_roll_change)).setProgress(140);
        assertEquals(15, link.gimbal.params.get(GimbalStandIn.PARAM_ROLL_OFFSET)[0]);
        assertEquals("1.5°", ((TextView) activity.findViewById(R.id.tv_current)).getText().toString());
        activity.findViewById(R.id.bt_confirm).performClick();
        assertNull(activity.findViewById(R.id.sb_roll_change));

        // Calibration: the stand-in's progress shows until it reports success.
        click(R.id.iv_gimbal_setting);
        dialogView(R.id.bt_calibration).performClick();
        idle();
        // Found by tag because the calibration dialog replaces the menu dialog.
        DialogFragment calibration = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("gimbal calibration");
        ProgressBar progress = (ProgressBar) calibration.getDialog().findViewById(R.id.pb_calibration);
        TextView progressText = (TextView) calibration.getDialog().findViewById(R.id.tv_progress);
        // Progress reports arrive from the gimbal asynchronously; the success toast marks the end.
        waitFor(() -> activity.getString(R.string.device_calibration_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(calibration.isAdded());
        // The bar and text keep the last value reported before success, still readable after
        // dismissal.
        assertEquals(75, progress.getProgress());
        assertEquals("75%", progressText.getText().toString());
    }

    @Test
    public void aCalibrationDialogClosedEarlyStopsAnsweringTheGimbal() throws InterruptedException {
        open();
        waitFor(() -> ((ImageView) activity.findViewById(R.id.iv_battery)).getDrawable() != null);
        holdInLandscape();
        click(R.id.iv_gimbal_setting);
        dialogView(R.id.bt_calibration).performClick();
        idle();
        DialogFragment calibration = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("gimbal calibration");
        // Closed with Back before the gimbal's progress, which goes on up to success, ends.
        calibration.getDialog().onBackPressed();
        idle();
        assertFalse(calibration.isAdded());
        // Count of cmd 22 answers sent before the dialog closed.
        int answered = link.gimbal.framesWithCmd(22).size();
        // A real wait, since the gimbal keeps reporting from its own thread; any answer sent
        // during it would raise the count.
        Thread.sleep(1500);
        assertEquals(answered, link.gimbal.framesWithCmd(22).size());
    }

    /**
     * Drags from (60,62) to (200,282) on the screen over a 1920x1080 preview. The preview shows
     * the frame a quarter turned from the screen's top-left, its 1080 px side across the screen's
     * width; TrackingView draws the picked rectangle where the drag was, and the tracker's
     * rectangle (the still frame keeps it in place) goes to the gimbal as the frame's centre in its
     * -1778..1778 by -1000..1000 space.
     */
    private void dragATarget(int targetX, int targetY) {
        // 1920x1080 is offered first so the preview is full HD; without CopyingCamera the stored
        // object keeps the change.
        Camera back = Camera.open(0);
        back.getParameters().set("preview-size-values", "1920x1080,1280x720");
        back.release();
        open();
        waitFor(() -> ((ImageView) activity.findViewById(R.id.iv_battery)).getDrawable() != null);
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one downTime, forming a single drag from (60,62) to (200,282).
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 62, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 282, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 282, 0));
        idle();
        // The cancel button appears once a target is picked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_cancel_tracking_vertical).getVisibility());
        final float[] drawn = new float[4];
        View overlay = ReflectionHelpers.getField(activity, "trackingOverlay");
        // Keeps only the last drawRect call, which must be the picked rectangle.
        overlay.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                drawn[0] = left;
                drawn[1] = top;
                drawn[2] = right;
                drawn[3] = bottom;
            }
        });
        // Each corner within 1 px of the drag's.
        assertArrayEquals(new float[] {60, 62, 200, 282}, drawn, 1);

        // 1920 × 1080 × 3 / 2 = 3,110,400 bytes, one full-HD frame at 12 bits per pixel; a zeroed
        // frame works because the rectangle stays in place on a still frame.
        byte[] frame = new byte[1920 * 1080 * 3 / 2];
        shadowOf(camera()).invokePreviewCallback(frame);
        shadowOf(camera()).invokePreviewCallback(frame);
        // One cmd 16 frame is expected per preview frame.
        await(() -> link.gimbal.framesWithCmd(16).size() == 2);
        for (PacketCodec.Packet packet : link.gimbal.framesWithCmd(16)) {
            assertEquals(targetX, target(packet)[0]);
            assertEquals(targetY, target(packet)[1]);
        }
    }

    @Test
    public void aDragPicksATargetAndTheTrackersRectanglesGoToTheGimbal() throws InterruptedException {
        // On the 320x470 screen the drag's centre (130,172) is frame pixel (580,641).
        dragATarget(-703, 187);
        // A roll adjust refused because the phone is upright leaves tracking as it was.
        click(R.id.iv_gimbal_setting);
        dialogView(R.id.bt_auto_adjust).performClick();
        idle();
        // Refused because no landscape reading was sent in this test.
        assertEquals(activity.getString(R.string.device_orientation_tip),
                ((TextView) activity.findViewById(R.id.tv_toast)).getText().toString());

        click(R.id.btn_cancel_tracking_vertical);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btn_cancel_tracking_vertical).getVisibility());
        // Once tracking is cancelled, a further frame must send nothing.
        shadowOf(camera()).invokePreviewCallback(new byte[1920 * 1080 * 3 / 2]);
        // Packets leave asynchronously, so a short real wait gives a stray one time to arrive; the
        // count must stay at the two from the drag.
        Thread.sleep(300);
        assertEquals(2, link.gimbal.framesWithCmd(16).size());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void onASixteenByNineScreenTheTargetIsWhereTheDragWas() {
        // The drag's centre (130,172) is frame pixel (516,690).
        dragATarget(-822, 277);
    }
}
