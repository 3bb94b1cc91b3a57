/*
 * Sets up and tears down the app's Bluetooth link for Robolectric tests against a GimbalStandIn. A
 * test builds a GimbalLink, may call serviceForBinding and grantEverything, then calls connect,
 * and must call close at the end. close waits for the app's version check and background threads
 * to finish, disconnects, destroys the service and resets the shared singletons. The static await,
 * waitFor and idle helpers poll conditions in real time and can run the main looper meanwhile,
 * since the link's threads do not follow Robolectric's clock.
 */
package www.promobile.stabilizer;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import www.promobile.stabilizer.activity.MainActivity;
import www.promobile.stabilizer.control.HeartbeatManager;
import www.promobile.stabilizer.device.GimbalStandIn;
import www.promobile.stabilizer.g.ByteCodec.StabilizerHeader;
import www.promobile.stabilizer.services.CommService;
import www.promobile.stabilizer.services.DeviceManageService;
import www.promobile.stabilizer.version.VersionManager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A test's gimbal in range and the app's link service, created as Android creates it. close()
 * disconnects and clears the app's singletons, so the next test starts from a fresh start.
 */
public class GimbalLink {
    public static final String ADDRESS = "00:11:22:33:44:55";

    public final GimbalStandIn gimbal = new GimbalStandIn(ADDRESS, "STABILIZER-01");
    /**
     * Heartbeats the app reports, in order; the list allows adding while a test iterates it.
     */
    public final List<StabilizerHeader> reports = new CopyOnWriteArrayList<StabilizerHeader>();
    public DeviceManageService service;
    /**
     * Taken when the link is built, before the constructor body runs; appThreads ignores every
     * thread in it.
     */
    private final Set<Thread> earlierThreads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());

    public GimbalLink() {
        HeartbeatManager.getInstance().setListener(reports::add);
    }

    public GimbalLink startService() {
        // create() runs the service's onCreate, as the system would on start.
        service = Robolectric.buildService(DeviceManageService.class).create().get();
        return this;
    }

    /** Creates the service and hands its binder to the next bindService, as the system does. */
    public GimbalLink serviceForBinding() {
        startService();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DeviceManageService.class);
        // The next bindService for this component receives this binder, so the app works with the
        // same service instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        return this;
    }

    /** What a person has on: Bluetooth, location, and every permission granted. */
    public GimbalLink grantEverything() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        return this;
    }

    public GimbalLink connect() {
        if (service == null) {
            startService();
        }
        // connect must accept the address at once; the link itself comes up on other threads,
        // hence the wait.
        assertTrue(service.connect(ADDRESS));
        await(DeviceManageService::isConnected);
        return this;
    }

    public void close() {
        DeviceManageService running = DeviceManageService.getInstance();
        if (running != null) {
            if (DeviceManageService.isConnected()) {
                // The app's own version check runs on after a connect; let it end first, so that no
                // thread of this test talks on the next test's link.
                await(() -> gimbal.quietMillis() > 700);
                running.disconnect();
                await(() -> !DeviceManageService.isConnected());
            }
            // Runs even when no link was up, so every test's service is torn down.
            running.onDestroy();
        }
        // The app's threads and queued requests outlive the link: a version check still running
        // would get its replies from the next test's gimbal. So the test ends only when all of
        // them have ended.
        await(60000, () -> appThreads().isEmpty() && (CommService.getInstance() == null
                || ReflectionHelpers.getField(CommService.getInstance(), "pendingHead") == null));
        gimbal.shutdown();
        // A fresh listener and a null VersionManager instance leave none of this test's state in
        // the static fields the next test sees.
        DeviceManageService.setStatusListener(new DeviceManageService.StatusListener());
        ReflectionHelpers.setStaticField(VersionManager.class, "instance", null);
    }

    /**
     * Threads started since this link was made that run the app's code, the one poll thread of
     * CommService aside. A joystick sender is ended here, as the app ends it only once the Gimbal
     * page's view is destroyed, and a test leaves that page up.
     */
    private List<Thread> appThreads() {
        List<Thread> threads = new ArrayList<Thread>();
        // The poll thread is left out of the wait.
        Object pollThread = CommService.getInstance() == null ? null
                : ReflectionHelpers.getField(CommService.getInstance(), "pollThread");
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (earlierThreads.contains(thread.getKey()) || thread.getKey() == pollThread) {
                continue;
            }
            if (thread.getKey().getClass().getSimpleName().equals("JoystickSender")) {
                // Stops the sender by clearing running on the object it belongs to.
                ReflectionHelpers.setField(ReflectionHelpers.getField(thread.getKey(), "this$1"), "running", false);
            }
            // A thread counts when any frame on its stack is in the app's package; a thread idle
            // in library code only does not.
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("www.promobile.stabilizer.")) {
                    threads.add(thread.getKey());
                    break;
                }
            }
        }
        return threads;
    }

    /**
     * Used by waitFor, whose check runs after each idle().
     */
    public interface Condition {
        boolean holds();
    }

    /**
     * Launches the app's launcher. Frames run at once and do not move the clock, which stays
     * still: the library pages' pull-to-refresh scrolls only as the clock moves, so a scroll
     * started under Robolectric's idle() would never end.
     */
    public static ActivityController<MainActivity> launchMain() {
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs what setup posted before the controller is returned.
        idle();
        return main;
    }

    /** Runs what the app has posted to the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits as await does, running what the app posts to the main thread meanwhile. */
    public static void waitFor(Condition condition) {
        // idle() runs inside the check, so each 20 ms poll first drains the main looper.
        await(() -> {
            idle();
            return condition.holds();
        });
    }

    /** Waits up to ten seconds, as the link's threads run in real time. */
    public static void await(BooleanSupplier condition) {
        await(10000, condition);
    }

    public static void await(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds returns without
        // sleeping. A false one fails with "timed out" after about millis, and an interrupt
        // becomes an AssertionError.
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
