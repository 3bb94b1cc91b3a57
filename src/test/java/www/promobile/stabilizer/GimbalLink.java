package www.promobile.stabilizer;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import www.promobile.stabilizer.control.HeartbeatManager;
import www.promobile.stabilizer.device.GimbalStandIn;
import www.promobile.stabilizer.g.ByteCodec.StabilizerHeader;
import www.promobile.stabilizer.services.DeviceManageService;
import www.promobile.stabilizer.version.VersionManager;

import static org.junit.Assert.assertTrue;

/**
 * A test's gimbal in range and the app's link service, created as Android creates it. close()
 * disconnects and clears the app's singletons, so the next test starts from a fresh start.
 */
public class GimbalLink {
    public static final String ADDRESS = "00:11:22:33:44:55";

    public final GimbalStandIn gimbal = new GimbalStandIn(ADDRESS, "STABILIZER-01");
    public final List<StabilizerHeader> reports = new CopyOnWriteArrayList<StabilizerHeader>();
    public DeviceManageService service;

    public GimbalLink() {
        HeartbeatManager.getInstance().setListener(reports::add);
    }

    public GimbalLink startService() {
        service = Robolectric.buildService(DeviceManageService.class).create().get();
        return this;
    }

    public GimbalLink connect() {
        if (service == null) {
            startService();
        }
        assertTrue(service.connect(ADDRESS));
        await(DeviceManageService::isConnected);
        return this;
    }

    public void close() {
        DeviceManageService running = DeviceManageService.getInstance();
        if (running != null) {
            if (DeviceManageService.isConnected()) {
                running.disconnect();
                await(() -> !DeviceManageService.isConnected());
            }
            running.onDestroy();
        }
        gimbal.shutdown();
        ReflectionHelpers.setStaticField(DeviceManageService.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DeviceManageService.class, "ble_device_connect_state", "Ble device disconnected.");
        DeviceManageService.setStatusListener(new DeviceManageService.StatusListener());
        ReflectionHelpers.setStaticField(VersionManager.class, "instance", null);
    }

    /** Waits up to ten seconds, as the link's threads run in real time. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
