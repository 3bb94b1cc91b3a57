/*
 * Robolectric tests drive MainActivity as a user would: tapping tabs, pressing the connect
 * buttons, picking the advertised gimbal in DeviceListActivity, and checking the service state and
 * the frames the simulated gimbal records. Each test gets its own GimbalLink, which is closed
 * after the test. start() must run first, because it sets the controller that the device-list
 * helper pauses while the list is in front and restarts afterwards. The connection completes
 * asynchronously, so the tests rely on the link's await, idle and waitFor helpers instead of
 * checking at once.
 */
package www.promobile.stabilizer.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import www.promobile.stabilizer.GimbalLink;
import www.promobile.stabilizer.R;
import www.promobile.stabilizer.fragment.DeviceFragment;
import www.promobile.stabilizer.services.DeviceManageService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.promobile.stabilizer.GimbalLink.await;
import static www.promobile.stabilizer.GimbalLink.idle;
import static www.promobile.stabilizer.GimbalLink.waitFor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new test instance for each test method, so every test starts with a fresh
     * link; tearDown closes it.
     */
    private final GimbalLink link = new GimbalLink().serviceForBinding();
    /**
     * Set by start(); the device-list helper pauses and restarts this controller, so start() has
     * to have run before it.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // This runs after every test, whether it passed or failed, so no link outlives the test
        // that created it.
        link.close();
    }

    private MainActivity start() {
        // The controller is kept for later lifecycle steps, and the launched activity is returned.
        controller = GimbalLink.launchMain();
        return controller.get();
    }

    /** Picks the gimbal in the device list that the activity opened, and hands its result back. */
    private void pickGimbalFromDeviceList(Activity from) {
        chooseInDeviceList(from, false);
    }

    /** Picks the gimbal, or the remote control, in the device list that the activity opened. */
    private void chooseInDeviceList(Activity from, boolean remoteControl) {
        // This takes the request the activity started for a result off the queue, so a later call
        // sees the next request, not this one.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        // The caller is paused and stopped while the list covers it, as Android does for a covered
        // activity; it comes back through restart().resume() at the end.
        controller.pause().stop();
        assertEquals(DeviceListActivity.class.getName(), request.getComponent().getClassName());
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, request).setup();
        // The gimbal advertises only after the list is set up, and idle() lets the list take it
        // in; the count check then expects exactly that one row.
        link.gimbal.advertise();
        idle();
        ListView devices = (ListView) list.get().findViewById(R.id.lv_devices);
        assertEquals(1, devices.getCount());
        // Both the remote-control button and a tap on the row must finish the list; the choice
        // decides what the caller starts once it receives the result.
        if (remoteControl) {
            list.get().findViewById(R.id.btn_remote_control).performClick();
        } else {
            shadowOf(devices).performItemClick(0);
        }
        assertTrue(list.get().isFinishing());
        // The list's result code and intent are handed back against the original request, as
        // onActivityResult would receive them.
        shadowOf(from).receiveResult(request, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        controller.restart().resume();
    }

    /** Pushes the Gimbal page's joystick up and waits for its first speed frame on the link. */
    private www.promobile.stabilizer.view.ViewJoystick pushJoystick(Activity activity) {
        www.promobile.stabilizer.view.ViewJoystick joystick =
                (www.promobile.stabilizer.view.ViewJoystick) activity.findViewById(R.id.view_joystick);
        // With no real layout, the joystick is given a 400 by 400 square whose centre is (200,
        // 200), so the touch at (200, 100) is 100 pixels straight above the centre, which pushes
        // the stick up.
        joystick.layout(0, 0, 400, 400);
        // The surface callback is called by hand, because no window creates a surface in this
        // test.
        joystick.surfaceCreated(joystick.getHolder());
        joystick.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 200, 100, 0));
        // This returns only after at least one frame with command 12 has arrived; callers compare
        // counts of these frames later.
        await(() -> !link.gimbal.framesWithCmd(12).isEmpty());
        return joystick;
    }

    @Test
    public void startsOnTheDevicePageWithItsTabs() {
        MainActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        // There are five pages, and the first fragment is the Device page.
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof DeviceFragment);
        Button connect = (Button) activity.findViewById(R.id.section_label);
        assertEquals(activity.getString(R.string.connect_device), connect.getText().toString());
        // The activity binds the service when it starts, and exactly one bound connection is
        // expected.
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        assertNotNull(DeviceManageService.getInstance());

        activity.findViewById(R.id.tab_video).performClick();
        // The video tab maps to the third page, which is index 2.
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTabNotChosenHasAGreyLabel() {
        // Drawn as the start draws the screen: frames stay still, so the library pages'
        // pull-to-refresh does not run.
        ShadowChoreographer.setPaused(true);
        View photos = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.tab_photo);
        // Lets 50 ms of main-looper time pass so that layout finishes before the tab is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // The bitmap is the size of the tab, so every pixel that is counted belongs to the tab.
        Bitmap drawn = Bitmap.createBitmap(photos.getWidth(), photos.getHeight(), Bitmap.Config.ARGB_8888);
        photos.draw(new Canvas(drawn));
        // Only exact ARGB matches count: at least one opaque 0xFF555555 pixel must appear, and no
        // pixel may be pure opaque white. A blended edge pixel matches neither.
        int grey = 0, white = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                grey += drawn.getPixel(x, y) == 0xFF555555 ? 1 : 0;
                white += drawn.getPixel(x, y) == 0xFFFFFFFF ? 1 : 0;
            }
        }
        assertTrue(grey > 0);
        assertEquals(0, white);
    }

    @Test
    public void connectFindsTheGimbalAndItsFirstReportOpensTheCamera() {
        link.grantEverything();
        MainActivity activity = start();
        Button connect = (Button) activity.findViewById(R.id.section_label);
        connect.performClick();
        pickGimbalFromDeviceList(activity);
        // The service connects first and the button label changes after it, so each is waited for
        // in turn.
        waitFor(() -> DeviceManageService.isConnected());
        waitFor(() -> "STABILIZER-01".equals(connect.getText().toString()));
        // peek leaves the intent on the queue so the loop can check it again. The call after the
        // wait removes it, so the second press's start is the next one returned.
        waitFor(() -> {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            return started != null && started.getComponent().getClassName().equals(CameraNewActivity.class.getName());
        });
        shadowOf(activity).getNextStartedActivity();

        // Pressed again while connected to a gimbal, it opens the camera screen again; the camera
        // screen holds the disconnect.
        connect.performClick();
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraNewActivity.class.getName(), again.getComponent().getClassName());

        // Shown again after the Gimbal page, the Device page follows the link's status again.
        activity.findViewById(R.id.tab_setting).performClick();
        activity.findViewById(R.id.tab_device).performClick();
        // The disconnect goes through the service, not the page, which shows that the Device page
        // shown again still follows the link's status.
        DeviceManageService.getInstance().disconnect();
        waitFor(() -> activity.getString(R.string.connect_device).equals(connect.getText().toString()));
    }

    @Test
    public void connectAsksForWhatIsMissingFirst() {
        MainActivity activity = start();
        Button connect = (Button) activity.findViewById(R.id.section_label);

        // No location permission: it is asked for, and a refusal says so and asks again.
        connect.performClick();
        DeviceFragment device = (DeviceFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The result is delivered straight to the fragment with request code 2, because
        // Robolectric shows no permission dialog.
        device.onRequestPermissionsResult(2, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED, android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.location_permission_not_granted),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // Permissions granted but Bluetooth off: the system is asked to turn it on.
        link.grantEverything();
        // With Bluetooth off, the press ends in the system's enable request, started for a result.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        connect.performClick();
        assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Bluetooth on but location off: the location settings dialog is shown.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Only the GPS provider is turned off here.
        shadowOf(activity.getSystemService(android.location.LocationManager.class))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        connect.performClick();
        // The latest dialog must actually be showing, not only built.
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A 360 by 640 dp screen gives a known size for the check that every control is fully visible.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void gimbalPageConnectsSendsItsCommandsAndDisconnects() {
        link.grantEverything();
        MainActivity activity = start();
        activity.findViewById(R.id.tab_setting).performClick();
        idle();
        // Every control of the page is on screen.
        for (int id : new int[] {R.id.button_save_joint_angle, R.id.button_save_gyro_bias,
                R.id.button_save_acc_bias, R.id.seekBar_acc_roll_change}) {
            View control = activity.findViewById(id);
            Rect shown = new Rect();
            // getGlobalVisibleRect returns false for a view entirely off screen, and equal heights
            // mean no part of the control is clipped.
            assertTrue(control.getGlobalVisibleRect(shown));
            assertEquals(control.getHeight(), shown.height());
        }
        Button connect = (Button) activity.findViewById(R.id.button_connect_ble);
        connect.performClick();
        pickGimbalFromDeviceList(activity);
        waitFor(() -> DeviceManageService.isConnected());
        // On this page the button reads "Connected to: " followed by the device name.
        waitFor(() -> "Connected to: STABILIZER-01".equals(connect.getText().toString()));

        // The three save buttons and the seek bar each send one frame with command 15, and the
        // wait expects exactly four, in the order they were pressed.
        activity.findViewById(R.id.button_save_joint_angle).performClick();
        activity.findViewById(R.id.button_save_gyro_bias).performClick();
        activity.findViewById(R.id.button_save_acc_bias).performClick();
        ((SeekBar) activity.findViewById(R.id.seekBar_acc_roll_change)).setProgress(80);
        await(() -> link.gimbal.framesWithCmd(15).size() == 4);
        // The save buttons send 1, 2 and 4 in payload byte 0, and the seek bar set to 80 arrives
        // as 30 in payload byte 5.
        assertEquals(1, link.gimbal.framesWithCmd(15).get(0).payload[0]);
        assertEquals(2, link.gimbal.framesWithCmd(15).get(1).payload[0]);
        assertEquals(4, link.gimbal.framesWithCmd(15).get(2).payload[0]);
        assertEquals(30, link.gimbal.framesWithCmd(15).get(3).payload[5]);

        www.promobile.stabilizer.view.ViewJoystick joystick = pushJoystick(activity);
        // The surface is destroyed before the disconnect, as happens when the page leaves the
        // screen.
        joystick.surfaceDestroyed(joystick.getHolder());

        // Pressed while connected, the same button disconnects.
        connect.performClick();
        waitFor(() -> !DeviceManageService.isConnected());
        waitFor(() -> activity.getString(R.string.connect_device).equals(connect.getText().toString()));
        connect.performClick();
        // Choosing the remote control starts RemoteControlActivity from the main screen instead of
        // connecting.
        chooseInDeviceList(activity, true);
        assertEquals(RemoteControlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aClosedMainScreenNeitherSteersTheGimbalNorFollowsItsLink() throws InterruptedException {
        link.grantEverything();
        MainActivity activity = start();
        activity.findViewById(R.id.tab_setting).performClick();
        idle();
        activity.findViewById(R.id.button_connect_ble).performClick();
        pickGimbalFromDeviceList(activity);
        waitFor(() -> DeviceManageService.isConnected());
        www.promobile.stabilizer.view.ViewJoystick joystick = pushJoystick(activity);

        // The stick still held, the user goes back to the Device page and closes the screen.
        activity.findViewById(R.id.tab_device).performClick();
        // No ACTION_UP was ever sent, so the stick is still held when the screen is destroyed.
        idle();
        joystick.surfaceDestroyed(joystick.getHolder());
        controller.pause().stop().destroy();
        // The first pause lets frames already on their way arrive. The count must then stay the
        // same for 500 ms, which shows that nothing keeps sending after destroy.
        Thread.sleep(300);
        int sent = link.gimbal.framesWithCmd(12).size();
        Thread.sleep(500);
        assertEquals(sent, link.gimbal.framesWithCmd(12).size());
        // The link then drops, with no page left to show it.
        DeviceManageService.getInstance().disconnect();
        // isConnected reads false right after the disconnect call, without any waiting.
        assertFalse(DeviceManageService.isConnected());
    }

    @Test
    public void meMenuOpensAboutAndHelpAndClearsTheCache() throws IOException {
        MainActivity activity = start();
        activity.findViewById(R.id.tab_me).performClick();
        idle();
        // A 4096-byte file makes the cache non-empty, so clearing it has something to remove.
        File junk = new File(activity.getCacheDir(), "junk.bin");
        FileOutputStream out = new FileOutputStream(junk);
        out.write(new byte[4096]);
        out.close();
        RecyclerView menu = findMenu(activity);
        // An explicit measure and layout make the first three rows exist as children that can be
        // clicked.
        menu.measure(0, 0);
        menu.layout(0, 0, 1000, 1000);

        menu.getChildAt(0).performClick();
        assertEquals(VersionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.getChildAt(1).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu.getChildAt(2).performClick();
        // The third row empties the cache directory, and its size label then reads "0.0Byte".
        assertEquals(0, activity.getCacheDir().listFiles().length);
        TextView size = (TextView) menu.getChildAt(2).findViewById(R.id.tv_cache_size);
        assertEquals("0.0Byte", size.getText().toString());
    }

    private static RecyclerView findMenu(MainActivity activity) {
        // The Me page fragment's root view is the RecyclerView itself. If no MenuFragment is
        // attached, the test fails.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainActivity.MenuFragment) {
                return (RecyclerView) f.getView();
            }
        }
        throw new AssertionError("no Me page");
    }
}
