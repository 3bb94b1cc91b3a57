package www.promobile.stabilizer.services;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import www.promobile.stabilizer.GimbalLink;
import www.promobile.stabilizer.R;
import www.promobile.stabilizer.activity.RemoteControlActivity;
import www.promobile.stabilizer.bean.DeviceInfo;
import www.promobile.stabilizer.control.HeartbeatManager;
import www.promobile.stabilizer.control.ParamQuery;
import www.promobile.stabilizer.device.GimbalStandIn;
import www.promobile.stabilizer.g.ByteCodec;
import www.promobile.stabilizer.g.PacketCodec;
import www.promobile.stabilizer.version.VersionManager;
import www.promobile.stabilizer.view.ViewJoystick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.promobile.stabilizer.GimbalLink.await;

@RunWith(RobolectricTestRunner.class)
public class GimbalLinkTest {

    /**
     * JUnit builds a new test object, and so a new link, for every test; tearDown closes it even
     * after a failed test.
     */
    private final GimbalLink link = new GimbalLink();

    @After
    public void tearDown() {
        link.close();
    }

    @Test
    public void connectStartsHeartbeatAndPassesStatusReports() {
        link.gimbal.pitch = -120;
        link.gimbal.battery = 42;
        link.gimbal.model = 8;
        link.connect();

        await(() -> !link.reports.isEmpty());
        ByteCodec.StabilizerHeader first = link.reports.get(0);
        assertEquals(-120, (int) first.pitch);
        assertEquals(42, first.battery);
        assertEquals(8, first.model);
        // A button pressed on a running link shows in the next report. The app drops a report
        // that comes while the heartbeat swaps its report handler, as the link's first may.
        link.gimbal.press(0);
        await(() -> link.reports.get(link.reports.size() - 1).shutterPressed);
        // The heartbeat goes to the Bluetooth module, and each report is acked with ids swapped.
        await(() -> !link.gimbal.framesWithCmd(20).isEmpty());
        // 6 is the last of GimbalStandIn.UNITS, the unit the version test below finds named as the
        // Bluetooth module.
        assertEquals(6, link.gimbal.framesWithCmd(20).get(0).receiverId);
        await(() -> !link.gimbal.framesWithCmd(19).isEmpty());
        PacketCodec.Packet ack = link.gimbal.framesWithCmd(19).get(0);
        assertEquals(1, ack.responseFlag);
        assertEquals(1, ack.receiverId);
    }

    @Test
    public void heartbeatRestartedAtOnceStillBeatsOnceASecond() {
        link.connect();
        await(() -> !link.gimbal.framesWithCmd(20).isEmpty());
        // As an upgrade that ends quickly does: the heartbeat stops and starts again.
        HeartbeatManager.getInstance().stop();
        HeartbeatManager.getInstance().start();
        // The first 1.5 s let the restart settle; at one beat a second, the 4 s window holds 4 or
        // 5 beats depending on where it falls, while two beat loops left running would give about
        // 8 and fail.
        sleep(1500);
        int before = link.gimbal.framesWithCmd(20).size();
        sleep(4000);
        int beats = link.gimbal.framesWithCmd(20).size() - before;
        assertTrue("heartbeats in 4 s: " + beats, beats <= 5);
    }

    @Test
    public void aServiceCreatedAgainAfterItsDestroyConnects() {
        // As Android does when the last screen unbinds the service and a new one binds it.
        link.connect();
        link.service.onDestroy();
        // No assertion follows: the test passes when this connect() completes without throwing.
        link.startService().connect();
    }

    @Test
    public void paramQueryReadsAndWritesAParameter() {
        link.gimbal.params.put(GimbalStandIn.PARAM_ROLL_OFFSET, new byte[] {7});
        link.connect();

        ByteCodec.PayloadMessage read = ParamQuery.queryParam(1, GimbalStandIn.PARAM_ROLL_OFFSET);
        assertEquals(0, read.kind);
        assertEquals(7, read.payload[0]);

        ByteCodec.PayloadMessage written = ParamQuery.sendParam(1, GimbalStandIn.PARAM_ROLL_OFFSET, new byte[] {-3});
        assertEquals(0, written.kind);
        assertEquals(-3, link.gimbal.params.get(GimbalStandIn.PARAM_ROLL_OFFSET)[0]);
    }

    @Test
    public void paramQueryThatGetsNoReplyGivesNoAnswer() {
        link.connect();
        // This first answer proves the link works, so the null below comes from the disconnect
        // alone.
        assertEquals(0, ParamQuery.queryParam(1, GimbalStandIn.PARAM_ROLL_OFFSET).kind);
        link.service.disconnect();
        await(() -> !DeviceManageService.isConnected());
        // Nothing answers while the link is down, so the read times out.
        assertNull(ParamQuery.queryParam(1, GimbalStandIn.PARAM_ROLL_OFFSET));
    }

    @Test
    public void versionCheckOnConnectFillsTheFiveUnits() {
        link.gimbal.units.get(6).version = 0x02030405;
        link.connect();
        Application app = RuntimeEnvironment.getApplication();
        VersionManager.getInstance().init(app);

        await(() -> {
            for (DeviceInfo info : VersionManager.getInstance().getDevices()) {
                if (info.getDeviceSoftVersion() == 0) {
                    return false;
                }
            }
            return true;
        });
        int[] ids = GimbalStandIn.UNITS;
        // The app's list must follow UNITS in order, so index 4 is unit 6.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(link.gimbal.units.get(ids[i]).version,
                    VersionManager.getInstance().getDevices().get(i).getDeviceSoftVersion());
        }
        assertEquals(app.getString(R.string.bluetooth), VersionManager.getInstance().getDevices().get(4).getDeviceName());
        assertEquals("STAB:0001", VersionManager.getInstance().getDevices().get(0).getDeviceFactory());
    }

    @Test
    public void joystickSendsSpeedFramesAgainAfterPauseAndResume() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        link.connect();
        ActivityController<RemoteControlActivity> controller =
                Robolectric.buildActivity(RemoteControlActivity.class).setup();
        ViewJoystick joystick = (ViewJoystick) controller.get().findViewById(R.id.view_joystick);
        // A 400 by 400 layout puts the centre at (200, 200), so the touch at (300, 200) is 100 px
        // right of it and 0 px off vertically.
        joystick.layout(0, 0, 400, 400);
        joystick.surfaceCreated(joystick.getHolder());
        joystick.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));

        // The stick at 100 px right of centre: ConfigPacket(0, -y, x, 1) carries x in bytes 5-6.
        await(() -> {
            for (PacketCodec.Packet speed : link.gimbal.framesWithCmd(12)) {
                // Speed frames go to unit 1; payload[5] is the low byte of x, which is 100 here.
                if (speed.receiverId == 1 && speed.payload[5] == 100) {
                    return true;
                }
            }
            return false;
        });

        controller.pause();
        // The pause lets frames already under way arrive before the count; the wait after resume
        // then proves speed frames start again.
        sleep(300);
        int beforeResume = link.gimbal.framesWithCmd(12).size();
        controller.resume();
        await(() -> link.gimbal.framesWithCmd(12).size() > beforeResume);
        joystick.surfaceDestroyed(joystick.getHolder());
        controller.pause();
    }

    /**
     * An interrupt becomes an AssertionError, so callers declare no checked exception and an
     * interrupted wait fails the test.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
