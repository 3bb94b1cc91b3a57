/*
 * Drives the upgrade screen end to end against a FirmwareServer, started once for the class, and a
 * gimbal reached through GimbalLink whose units record every frame sent to them and take their new
 * versions as an upgrade completes. Each test first has the release files written again, then
 * opens the screen through the settings' device-info row and waits on list rows, toasts and
 * dialogs while moving the main looper on. Results are checked from the gimbal's recorded frames,
 * from the downloaded files in the app's files folder and from the latest dialog.
 * SlowProgressDialog delays every progress dialog, so download progress can arrive before its
 * dialog exists.
 */
package www.promobile.stabilizer.activity;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import www.promobile.stabilizer.FirmwareServer;
import www.promobile.stabilizer.GimbalLink;
import www.promobile.stabilizer.R;
import www.promobile.stabilizer.device.GimbalStandIn;
import www.promobile.stabilizer.g.PacketCodec;
import www.promobile.stabilizer.services.DeviceManageService;
import www.promobile.stabilizer.version.VersionManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static www.promobile.stabilizer.FirmwareServer.NEW_VERSIONS;
import static www.promobile.stabilizer.FirmwareServer.UNITS;
import static www.promobile.stabilizer.GimbalLink.await;

/** The upgrade screen, reached from the settings' device-info row, with the firmware server up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp", shadows = UpgradeActivityTest.SlowProgressDialog.class)
public class UpgradeActivityTest {

    /**
     * A progress dialog that is slow to build, as on a slow phone: it is done only once the FTP
     * server has had a command since it began (at most 1.5 s) and 0.3 s more, so a download that starts before
     * the dialog exists reports its progress first.
     */
    @Implements(ProgressDialog.class)
    public static class SlowProgressDialog extends ShadowProgressDialog {
        /**
         * The ProgressDialog being built; the real constructor is run on it once the wait is over.
         */
        @RealObject
        private ProgressDialog dialog;

        @Implementation
        protected void __constructor__(Context context) throws InterruptedException {
            long start = System.currentTimeMillis();
            // Keeps looping while the server's quiet time is longer than the time spent here, that
            // is until the server has had a command since this constructor began, or until 1.5 s
            // have passed; a server quiet for 10 s keeps the loop going until the next command or
            // the cap.
            while (server.quietMillis() > System.currentTimeMillis() - start
                    && System.currentTimeMillis() - start < 1500) {
                // The wait holds up the thread that builds the dialog.
                Thread.yield();
            }
            // Then the session's login and first progress report.
            Thread.sleep(300);
            // The shadow's __constructor__ takes the place of the real one, so without this call
            // the dialog would never be constructed.
            Shadow.invokeConstructor(ProgressDialog.class, dialog, ClassParameter.from(Context.class, context));
        }
    }

    /**
     * Static, so one server runs for every test in the class; startServer and stopServer bound its
     * life.
     */
    private static FirmwareServer server;
    private final GimbalLink link = new GimbalLink();
    private UpgradeActivity activity;
    /**
     * Set by openUpgradeScreen; the tests use rows 0 to 4 as the units and row 5 as the row
     * holding the upgrade-all and stability-check buttons.
     */
    private ListView list;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new FirmwareServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void restoreRelease() throws Exception {
        // Tests delete files or make the server refuse them, so the release is written again
        // before each test.
        server.writeFiles();
    }

    @After
    public void tearDown() {
        link.close();
    }

    /** The screen has no library page, so the clock may move: its waits are posted 1 s ahead. */
    private static void waitFor(GimbalLink.Condition condition) {
        // Each try moves the main looper on by 100 ms, so delayed posts come due, and await tries
        // the condition again until it holds.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.holds();
        });
    }

    private void openUpgradeScreen() {
        // Defaults: the version check is expected to succeed and the list to show six children,
        // the five unit rows and the button row.
        openUpgradeScreen(R.string.version_get_success);
    }

    private void openUpgradeScreen(final int toast) {
        openUpgradeScreen(toast, 6);
    }

    /** Opens it as a person does and waits for the list's first rows and its toast. */
    private void openUpgradeScreen(final int toast, final int rows) {
        Application app = RuntimeEnvironment.getApplication();
        // What the device page does: the unit list is made while disconnected, and the version
        // check starts once the gimbal is connected.
        VersionManager.getInstance().prepareDevices(app);
        link.connect();
        VersionManager.getInstance().checkUpdate();

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_device_info).performClick();
        // getNextStartedActivity takes the intent off the recorded queue, so a second call would
        // not return it again.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        activity = Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
        list = (ListView) activity.findViewById(R.id.list_device);
        // getChildCount counts the rows laid out, not the adapter's items, so the screen height
        // decides the number: six at the class's 1000dp height.
        waitFor(() -> toasted(toast) && list.getChildCount() == rows);
    }

    private String text(int row, int id) {
        // getChildAt indexes visible children, so the row must be on screen.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private View state(int row) {
        return list.getChildAt(row).findViewById(R.id.textView_imu_state);
    }

    private boolean toasted(int resId) {
        // Only the latest toast is compared, so an earlier toast stops counting once another has
        // been shown.
        return activity.getString(resId).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * A frame counts only when it is addressed to that unit and its responseFlag is 0; frames with
     * any other flag are skipped.
     */
    private boolean sentTo(int unit, int cmd) {
        for (PacketCodec.Packet p : link.gimbal.framesWithCmd(cmd)) {
            if (p.receiverId == unit && p.responseFlag == 0) {
                return true;
            }
        }
        return false;
    }

    /** cmd 4 (link test and state) through 9 reached the unit, and its new image is in use. */
    private void assertUpgraded(int row) {
        // UNITS and NEW_VERSIONS share the row index, so a row gives both the unit it shows and
        // the version that unit must end with.
        int unit = UNITS[row];
        for (int cmd = 4; cmd <= 9; cmd++) {
            assertTrue("cmd " + cmd + " to unit " + unit, sentTo(unit, cmd));
        }
        assertEquals(NEW_VERSIONS[row], link.gimbal.units.get(unit).version);
    }

    private void assertDownloaded() throws Exception {
        for (int unit : UNITS) {
            // The local file is named by the unit in two hex digits, so unit 4 gives
            // firmware_04.enc, and it must match the server's copy byte for byte.
            File local = new File(activity.getFilesDir(), String.format("firmware_%02x.enc", unit));
            assertArrayEquals(Files.readAllBytes(server.file(unit).toPath()), Files.readAllBytes(local.toPath()));
        }
    }

    private void waitForRestartTip() {
        // Waits for a showing support AlertDialog, which the progress dialogs shown before it are
        // not.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.update_ble_tip), message.getText().toString());
        // By the time the tip shows, the device has been disconnected.
        assertFalse(DeviceManageService.isConnected());
    }

    @Test
    public void listsTheUnitsWithTheirVersionsAndTheNewOnes() {
        openUpgradeScreen();
        String[] names = {activity.getString(R.string.main_controller), activity.getString(R.string.motor1),
                activity.getString(R.string.motor2), activity.getString(R.string.motor3), activity.getString(R.string.bluetooth)};
        String[] installed = {"1.0.0.1", "1.0.0.2", "1.0.0.3", "1.0.0.4", "1.0.0.6"};
        // Only the controller and the Bluetooth module are checked against firmware.cfg; a motor's
        // new version is the one it has.
        String[] offered = {"1.1.0.1", "1.0.0.2", "1.0.0.3", "1.0.0.4", "1.1.0.6"};
        for (int row = 0; row < 5; row++) {
            assertEquals(names[row], text(row, R.id.textView_imu_title));
            assertEquals(installed[row], text(row, R.id.textView_imu_ver_value));
            assertEquals(offered[row], text(row, R.id.textView_new_value));
            assertEquals("1.0.0.0", text(row, R.id.textView_boot_value));
            // The state view shows only on the two rows offered a newer version, the controller
            // and the Bluetooth module.
            assertEquals(row == 0 || row == 4 ? View.VISIBLE : View.GONE, state(row).getVisibility());
        }
        assertEquals("STAB:0001", text(0, R.id.textView_man_value));
    }

    @Test
    @Config(qualifiers = "w400dp-h320dp")
    public void rowsScrolledBackIntoViewOfferAnUpgradeOnlyForUnitsWithOne() {
        // At 320dp high only four rows fit, so four children are awaited instead of six.
        openUpgradeScreen(R.string.version_get_success, 4);
        // Down to the buttons and back, so the list binds rows to the views it recycles.
        list.scrollListBy(1000);
        list.scrollListBy(-1000);
        assertEquals(0, list.getFirstVisiblePosition());
        for (int row = 0; row < 4; row++) {
            // Only row 0 may show its state view; a recycled view must not keep the state of the
            // row it showed before.
            assertEquals("row " + row, row == 0 ? View.VISIBLE : View.GONE, state(row).getVisibility());
        }
    }

    @Test
    public void offlineTheListShowsAtOnceAndItIsReloadedWhenTheNetworkComesBack() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the version check cannot reach the server, so the screen is
        // expected to toast network_tip and still list the units.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openUpgradeScreen(R.string.network_tip);
        // Waits until the comparison is done and the gimbal has been quiet for more than 700 ms,
        // so the count taken next has settled.
        waitFor(() -> VersionManager.getInstance().isCompared() && link.gimbal.quietMillis() > 700);
        // Link queries, cmd 4, sent to unit 1 so far; the reload must add more.
        int queries = queriesTo(1);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Changing the shadow's network sends nothing by itself, so the test sends the broadcast
        // the screen listens for.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> toasted(R.string.version_get_success) && state(0).getVisibility() == View.VISIBLE);
        assertTrue(queriesTo(1) > queries);
        assertEquals("1.1.0.1", text(0, R.id.textView_new_value));
    }

    @Test
    public void theFirstPressOfUpgradeAllDownloadsAndUpgradesEachUnit() throws Exception {
        openUpgradeScreen();
        // Child 5 is the row after the five units, the one holding the buttons.
        Button all = (Button) list.getChildAt(5).findViewById(R.id.button_upgrade_all);
        all.performClick();
        // The download dialog is the latest dialog right after the click, since
        // SlowProgressDialog's constructor returns only once the dialog is built.
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.download_hold_on), shadowOf(download).getMessage().toString());
        waitFor(() -> toasted(R.string.download_finished));
        // Progress must end at 100 even though progress reports may have come before the dialog
        // existed.
        assertEquals(100, download.getProgress());
        assertDownloaded();

        // A new dialog takes the download dialog's place for the upgrade stage.
        waitFor(() -> ShadowDialog.getLatestDialog() != download);
        ProgressDialog upgrade = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.upgrade_hold_on), shadowOf(upgrade).getMessage().toString());
        // Waits on unit 1 and unit 6, the only units offered a newer version.
        waitFor(() -> link.gimbal.units.get(1).version == NEW_VERSIONS[0]);
        waitFor(() -> link.gimbal.units.get(6).version == NEW_VERSIONS[4]);
        waitForRestartTip();
        assertEquals(100, upgrade.getProgress());
        assertFalse(upgrade.isShowing());
        assertUpgraded(0);
        assertUpgraded(4);
        for (int motor = 2; motor <= 4; motor++) {
            // The motors, units 2 to 4, were offered nothing newer, so no cmd 5 frame went to
            // them.
            assertFalse(sentTo(motor, 5));
        }
        // The queue ends last: it gives the button back and restarts the heartbeat.
        waitFor(() -> activity.getString(R.string.upgrade_all_hint).equals(all.getText().toString()));
    }

    @Test
    public void aUnitsRowUpgradesThatUnitAlone() throws Exception {
        openUpgradeScreen();
        // Clicking the Bluetooth row's state view starts an upgrade of that unit alone.
        state(4).performClick();
        waitFor(() -> toasted(R.string.download_finished));
        assertDownloaded();
        // The message is checked because the download dialog is also a ProgressDialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && activity.getString(R.string.upgrade_hold_on).equals(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
        ProgressDialog upgrade = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> link.gimbal.units.get(6).version == NEW_VERSIONS[4]);
        waitForRestartTip();
        assertEquals(100, upgrade.getProgress());
        assertUpgraded(4);
        for (int unit = 1; unit <= 4; unit++) {
            assertFalse(sentTo(unit, 5));
        }
        // The controller keeps the version it had before.
        assertEquals(0x01000001, link.gimbal.units.get(1).version);
    }

    @Test
    public void afterAUnitFailedTheNextUpgradeAllUpgradesEveryUnit() {
        openUpgradeScreen();
        Button all = (Button) list.getChildAt(5).findViewById(R.id.button_upgrade_all);
        // The controller stops answering, so its link test fails and the run stops there.
        GimbalStandIn.Unit controller = link.gimbal.units.remove(1);
        all.performClick();
        waitFor(() -> toasted(R.string.download_finished));
        waitFor(() -> toasted(R.string.upgrade_error_tip));
        // The controller's row shows the fail string in its state view.
        assertEquals(activity.getString(R.string.fail), ((TextView) state(0)).getText().toString());
        link.gimbal.units.put(1, controller);

        // The second press must run every unit again, not only those left after the failure.
        all.performClick();
        waitFor(() -> link.gimbal.units.get(6).version == NEW_VERSIONS[4]);
        waitForRestartTip();
        assertUpgraded(0);
        assertUpgraded(4);
        waitFor(() -> activity.getString(R.string.upgrade_all_hint).equals(all.getText().toString()));
    }

    @Test
    public void aUnitsRowAfterARefusedUpgradeAllUpgradesThatUnitAlone() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        openUpgradeScreen();
        // The network drops after the list has loaded, so the upgrade-all press is refused with
        // network_tip.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the broadcast's work before the button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(5).findViewById(R.id.button_upgrade_all).performClick();
        assertTrue(toasted(R.string.network_tip));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The reload after the network returns must show the Bluetooth row's state view again.
        waitFor(() -> toasted(R.string.version_get_success) && state(4).getVisibility() == View.VISIBLE);

        state(4).performClick();
        waitFor(() -> toasted(R.string.download_finished));
        waitFor(() -> link.gimbal.units.get(6).version == NEW_VERSIONS[4]);
        waitForRestartTip();
        // Only unit 6 is upgraded, so the refused upgrade-all left no units queued.
        for (int unit = 1; unit <= 4; unit++) {
            assertFalse(sentTo(unit, 5));
        }
    }

    @Test
    public void aFailedDownloadIsReportedAndTheNextPressDownloadsAgain() throws Exception {
        openUpgradeScreen();
        Button all = (Button) list.getChildAt(5).findViewById(R.id.button_upgrade_all);
        // Removes unit 4's file from the server, so its download fails.
        assertTrue(server.file(4).delete());
        all.performClick();
        waitFor(() -> toasted(R.string.download_failed));
        // A failed file leaves no local copy behind.
        assertFalse(new File(activity.getFilesDir(), "firmware_04.enc").exists());
        // The failed file's last tries have ended before it is back on the server.
        await(() -> server.quietMillis() > 500);
        // Every file is written back before the second press.
        server.writeFiles();

        all.performClick();
        waitFor(() -> toasted(R.string.download_finished));
        assertDownloaded();
        // The upgrade that follows ends before the next test.
        waitForRestartTip();
        waitFor(() -> activity.getString(R.string.upgrade_all_hint).equals(all.getText().toString()));
    }

    @Test
    public void aDownloadWhoseFirstTryFailsIsTriedAgainBeforeItIsReported() throws Exception {
        openUpgradeScreen();
        // The server refuses the controller's file once, so the first try fails.
        server.refusals.put("firmware_01.enc", 1);
        // A single row's press still downloads every unit's file, so the controller's refused file
        // is fetched here and assertDownloaded checks all of them.
        state(4).performClick();
        waitFor(() -> toasted(R.string.download_finished));
        assertDownloaded();
        waitForRestartTip();
    }

    @Test
    public void aFirmwareFileTheServerRefusesIsReportedAndNoSessionIsLeftOpen() {
        openUpgradeScreen();
        // Where one refusal was retried, four refusals of the same file must end in a failed
        // download.
        server.refusals.put("firmware_04.enc", 4);
        list.getChildAt(5).findViewById(R.id.button_upgrade_all).performClick();
        waitFor(() -> toasted(R.string.download_failed));
        // Every FTP session must be closed after the failure; await holds until the server counts
        // none.
        await(() -> server.sessions() == 0);
    }

    @Test
    public void stabilityTestRunsItsQueriesAndShowsTheResult() {
        openUpgradeScreen();
        int before = queriesTo(1);
        // The stability check sends link queries, cmd 4, to unit 1 in rounds.
        list.getChildAt(5).findViewById(R.id.button_stable_check).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.start_check), shadowOf(progress).getMessage().toString());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog result = ShadowDialog.getLatestDialog();
        // Every one of the 200 rounds moved the progress on; a resent query adds a frame.
        assertEquals(100, progress.getProgress());
        // At least 200 new queries, one per round, and more where a query was resent.
        assertTrue(queriesTo(1) - before >= 200);
        assertFalse(progress.isShowing());
        TextView message = (TextView) result.findViewById(android.R.id.message);
        // The result must report 100%; the message text is also the assertion's failure text.
        assertTrue(message.getText().toString(), message.getText().toString().contains("100%"));
    }

    /**
     * Counts cmd 4 frames sent to the unit, with the same filter sentTo uses.
     */
    private int queriesTo(int unit) {
        int n = 0;
        List<PacketCodec.Packet> frames = link.gimbal.framesWithCmd(4);
        for (PacketCodec.Packet p : frames) {
            if (p.receiverId == unit && p.responseFlag == 0) {
                n++;
            }
        }
        return n;
    }
}
