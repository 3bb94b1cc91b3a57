/*
 * Checks the settings screen under Robolectric, with two cameras registered and the back camera
 * given picture and video sizes in its parameters. The tests read the sizes stored in default
 * shared preferences under back_ and front_ keys, open the resolution picker for a result and feed
 * that result back, and click the device-info row with no gimbal connected. setUp runs before each
 * test and tearDown after it, so the static a_2 values and the link that connect opens do not
 * carry over from one test to the next.
 */
package www.promobile.stabilizer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.seu.magicfilter.a.a_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import www.promobile.stabilizer.GimbalLink;
import www.promobile.stabilizer.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera screen's settings: the stored sizes, the resolution picker and the device-info row. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * One link per test instance; tests that need a connected gimbal call connect, and tearDown
     * closes it whether or not the test connected it.
     */
    private final GimbalLink link = new GimbalLink();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The camera stand-in keeps its camera statically: none open, the back one current.
        a_2.a(true);
        a_2.a = 0;
        // Ids 0 and 1 become the back and front cameras; the tests rely on id 0 being the back
        // one, whose sizes are set next.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        // The back camera's sizes; the camera keeps its parameters for the next open.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The picker test expects these three picture sizes in this order as rows 0 to 2, and the
        // two video sizes as the video picker's two rows.
        parameters.set("picture-size-values", "4000x3000,1920x1080,1280x720");
        parameters.set("video-size-values", "3840x2160,1920x1080");
        camera.setParameters(parameters);
        camera.release();
        // The preferences the tests write the stored sizes into before building the activity, and
        // read back after a pick.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        a_2.a(true);
        a_2.a = 0;
        link.close();
    }

    /**
     * Takes any Activity, since it reads views from both the settings screen and the picker.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredSizesOfTheCurrentCamera() {
        // The front keys hold sizes unlike the back ones, so the second half shows which camera's
        // keys the screen read.
        prefs.edit().putString("back_picture_size", "4000x3000").putString("back_video_size", "1920x1080")
                .putString("front_picture_size", "1280x720").putString("front_video_size", "640x480").apply();
        link.connect();
        SettingActivity back = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("4000x3000", text(back, R.id.tv_pic_reso));
        assertEquals("1920x1080", text(back, R.id.tv_vid_reso));

        // The camera screen switched to the front camera.
        a_2.a = 1;
        SettingActivity front = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("1280x720", text(front, R.id.tv_pic_reso));
        assertEquals("640x480", text(front, R.id.tv_vid_reso));
    }

    @Test
    public void pickerListsTheCameraSizesAndStoresThePickedOne() {
        // The stored picture size 1920x1080 is row 1 of the list, so only row 1's radio button may
        // be checked; the video key is stored so the test can show that a picture pick leaves it
        // alone.
        prefs.edit().putString("back_picture_size", "1920x1080").putString("back_video_size", "1920x1080").apply();
        link.connect();
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();

        settings.findViewById(R.id.ll_pic_reso).performClick();
        // The row starts the picker for a result; the recorded intent is used both to build the
        // picker and to deliver its result back.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(ResolutionActivity.class.getName(), request.getComponent().getClassName());
        // Pausing and stopping the settings screen matches it going into the background while the
        // picker is on top; restart and resume later bring it back so it redraws the row.
        controller.pause().stop();
        ResolutionActivity picker = Robolectric.buildActivity(ResolutionActivity.class, request).setup().get();
        // The description is the Rear string followed by the picture-resolution string, because
        // the back camera is current.
        assertEquals(settings.getString(R.string.Rear) + settings.getString(R.string.picture_resolution), text(picker, R.id.tv_desc));
        ListView sizes = (ListView) picker.findViewById(R.id.lv_reso);
        String[] expected = {"4000x3000", "1920x1080", "1280x720"};
        assertEquals(expected.length, sizes.getCount());
        for (int i = 0; i < expected.length; i++) {
            // A null convertView makes the adapter inflate a fresh row, so each row is checked
            // without depending on what the ListView has laid out.
            android.view.View row = sizes.getAdapter().getView(i, null, sizes);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.tv_reso)).getText().toString());
            // The stored size is the one checked.
            assertEquals(i == 1, ((RadioButton) row.findViewById(R.id.rb_select)).isChecked());
        }
        // Picking row 2, 1280x720, must store it under back_picture_size and finish the picker
        // while back_video_size stays 1920x1080.
        shadowOf(sizes).performItemClick(2);
        assertTrue(picker.isFinishing());
        assertEquals("1280x720", prefs.getString("back_picture_size", null));
        assertEquals("1920x1080", prefs.getString("back_video_size", null));
        // The picker's result code and intent are passed to the settings screen by hand, as if it
        // had returned.
        shadowOf(settings).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.restart().resume();
        assertEquals("1280x720", text(settings, R.id.tv_pic_reso));

        // The video row lists the camera's video sizes.
        settings.findViewById(R.id.ll_vid_reso).performClick();
        request = shadowOf(settings).getNextStartedActivityForResult().intent;
        ResolutionActivity videoPicker = Robolectric.buildActivity(ResolutionActivity.class, request).setup().get();
        // Two rows, the back camera's two video sizes, not the three picture sizes.
        assertEquals(2, ((ListView) videoPicker.findViewById(R.id.lv_reso)).getCount());
    }

    @Test
    public void deviceInfoRowSaysWhenNoDeviceIsConnected() {
        // No connect call here, so no gimbal is connected.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_device_info).performClick();
        // Runs the work queued on the main looper, so the toast has been shown before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.device_not_connect), ShadowToast.getTextOfLatestToast());
        // No screen is started when nothing is connected.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
