/*
 * Checks the firmware of the connected devices against a release list on an FTP server and
 * downloads firmware files. UpdateDeviceThread queries each device over CommService one at a time.
 * The first reply from device 1 supplies the product and version codes, which start two network
 * threads in turn: one reads the release directory, the next reads the update list. The counted
 * device replies and the update list both call compareVersions, which works only once both have
 * arrived and then marks the devices that need an update. All state lives in one shared instance,
 * and prepareDevices followed by checkUpdate starts a fresh round.
 */
package www.promobile.stabilizer.version;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

import utils.common.JsonUtils;
import utils.common.PrefsUtils;
import utils.date.DateFormats;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.bean.DeviceInfo;
import www.promobile.stabilizer.bean.UpdateInfo;
import www.promobile.stabilizer.g.ByteCodec;
import www.promobile.stabilizer.g.PacketCodec.Packet;
import www.promobile.stabilizer.services.CommService;
import www.promobile.stabilizer.services.DeviceManageService;
import www.promobile.stabilizer.services.FtpFileClient;

/**
 * One shared instance holds the device list, the parsed update list and the round's flags, written
 * by the query thread, the comm callback and the network threads.
 */
public class VersionManager {
    private static VersionManager instance;
    /**
     * Cleared by compareVersions when the controller or bluetooth entry is below the update list's
     * app or bootloader limit and is not in bootloader mode; checkUpdate sets it back to true.
     */
    public boolean allowUpdate = true;

    /**
     * Set by fetchUpdateList after parsing the list, even when parsing yields null; cleared by
     * resetState.
     */
    public boolean updatesLoaded;
    /**
     * Replaced with a new client on every download attempt.
     */
    private FtpFileClient firmwareDownloader;
    private boolean firmwareDone;
    /**
     * Taken from device 1's first successful status reply; while it is null, that reply starts the
     * release-directory fetch. resetState clears it so the next round fetches again.
     */
    private String productCode;
    /**
     * Index 0 is the main controller, 1 to 3 the motors and 4 bluetooth, in the order
     * addDefaultDevices adds them.
     */
    public List<DeviceInfo> deviceInfos;
    /**
     * Read by the same index as deviceInfos, so entry i describes the release for device entry i,
     * and compareVersions needs at least five entries.
     */
    public List<UpdateInfo> updateInfos;
    /**
     * Indexes of the controller or bluetooth entries whose installed version differs from the
     * list's current version.
     */
    public List<Integer> updateIndexes;
    /**
     * Once true, compareVersions returns at once and checkUpdate starts no further query thread
     * until a reset.
     */
    private boolean compared;
    private boolean statusReceived;

    /**
     * Holds the reply of the current queryDeviceStatus call; cleared before each send so a failed
     * query returns null.
     */
    private ByteCodec.SessionInfo deviceStatus;
    /**
     * Read from the config file's releaseversion key and empty when the key is missing; used as
     * the subdirectory for the update list and the firmware files.
     */
    private String releaseDir;
    private String versionCode;

    /**
     * Counts status replies of every result since the last reset; statusReceived is set only when
     * it equals MediaFiles.limit exactly.
     */
    private int responseCount;
    /**
     * Set by prepareDevices and consumed by checkUpdate, which then calls resetState before
     * querying.
     */
    private boolean needReset;

    private ByteCodec.PayloadMessage useRecord;

    /**
     * Creates the one instance lazily under the class lock, so threads that call at the same
     * moment get the same object.
     */
    public static VersionManager getInstance() {
        synchronized (VersionManager.class) {
            if (instance == null) {
                instance = new VersionManager();
            }
            return instance;
        }
    }

    private void fetchReleaseDir(final String webFilename) {
        final FtpFileClient downloader = new FtpFileClient();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try downloading several times in case network condition is not good
                int count = 4;
                // At most four attempts: the loop body runs with count at 4, 3, 2 and 1.
                do {
                    try {
                        Log.d("VersionManager", MediaFiles.firmwareDirPath(productCode, versionCode) + MediaFiles.configFileName(webFilename));
                        // The directory is built from productCode and versionCode, so both must be
                        // set first; queryDeviceStatus sets them before calling this.
                        String json = downloader.readFile(MediaFiles.firmwareDirPath(productCode, versionCode), MediaFiles.configFileName(webFilename));
                        releaseDir = JsonUtils.getStringFromJson(json, "releaseversion", "");
                        Log.d("VersionManager", "getDeviceInfo, dir:" + releaseDir);

                        // fetch the update list from the latest release directory
                        fetchUpdateList(releaseDir + File.separator, "firmware");
                        // Leaves after one success; the list fetch runs on its own thread with its
                        // own retries, so its failures do not repeat this read.
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                } while (--count > 0);
            }
        }).start();
    }

    private void fetchUpdateList(final String dir, final String webFilename) {
        final FtpFileClient downloader = new FtpFileClient();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filename = MediaFiles.configFileName(webFilename);
                // try downloading several times in case network condition is not good
                int count = 4;
                do {
                    try {
                        String json = downloader.readFile(MediaFiles.firmwareFilePath(productCode, versionCode, dir), filename);
                        // The device list is stored under this key as a JSON string, so it is
                        // pulled out first and then parsed by Gson.
                        json = JsonUtils.getStringFromJson(json, "devices_release_01", "");
                        Gson gson = new Gson();
                        updateInfos = gson.fromJson(json, new TypeToken<List<UpdateInfo>>() {
                        }.getType());
                        // Set even when Gson returns null; compareVersions then leaves compared
                        // false, because it works only on a non-null list.
                        updatesLoaded = true;
                        Log.d("VersionManager", "net_compare");
                        // If the device replies are already counted, this call does the
                        // comparison; otherwise the call made by the last counted reply does.
                        compareVersions();
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                } while (--count > 0);
            }
        }).start();
    }

    /**
     * Reads the first int of the reply payload; 0 means either no reply or a recorded time of
     * zero, and the caller skips both.
     */
    private int getUseTime(int deviceId) {
        ByteCodec.PayloadMessage msg = queryUseRecord(deviceId);
        return msg != null ? ByteCodec.readInt(msg.payload, 0) : 0;
    }

    /**
     * Sends command 17 to the device and blocks the calling thread on the semaphore until the comm
     * callback releases it.
     */
    private ByteCodec.PayloadMessage queryUseRecord(int deviceId) {
        final Semaphore done = new Semaphore(0);
        int channel = 0;
        int sendCmd = 17;
        CommService cs = CommService.getInstance();
        Packet packet = new Packet();
        packet.payload = new ByteCodec.KeyedPayload(1, 0, null).toBytes();
        packet.responseFlag = 0;
        packet.cmdId = sendCmd;
        packet.receiverId = deviceId;
        packet.senderId = channel;
        // Cleared first, so a failed query returns null and not an earlier reply.
        useRecord = null;

        cs.sendCommand(packet, new CommService.ResponseCallback() {
            @Override
            public int handle(Packet pack, int result) {
                // Only a result of 1 yields a record; any other result leaves useRecord null.
                if (result == 1) {
                    useRecord = new ByteCodec.PayloadMessage(pack.payload);
                }
                done.release();
                return 0;
            }
        }, 3, 200);
        try {
            done.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return useRecord;
    }

    /**
     * Adds five entries in a fixed order; the indexes 0 and 4 in compareVersions and the id
     * mapping in UpdateDeviceThread depend on it.
     */
    private void addDefaultDevices(Context context) {
        DeviceInfo controller = new DeviceInfo();
        controller.setDeviceName(context.getString(R.string.main_controller));
        DeviceInfo motor1 = new DeviceInfo();
        motor1.setDeviceName(context.getString(R.string.motor1));
        DeviceInfo motor2 = new DeviceInfo();
        motor2.setDeviceName(context.getString(R.string.motor2));
        DeviceInfo motor3 = new DeviceInfo();
        motor3.setDeviceName(context.getString(R.string.motor3));
        DeviceInfo blue = new DeviceInfo();
        blue.setDeviceName(context.getString(R.string.bluetooth));
        deviceInfos.add(controller);
        deviceInfos.add(motor1);
        deviceInfos.add(motor2);
        deviceInfos.add(motor3);
        deviceInfos.add(blue);
    }

    /**
     * Clears the round's flags and the product code, so the next query round compares again and
     * fetches the release data again.
     */
    private void resetState() {
        Log.d(getClass().getSimpleName(), "setcompare");
        compared = false;
        updatesLoaded = false;
        statusReceived = false;
        responseCount = 0;
        productCode = null;
    }

    /**
     * Called both from the comm callback and from the network thread. The compared flag makes it
     * effective once, and both statusReceived and updatesLoaded must be set. Synchronized, so the
     * two calls do not compare at once and the later one sees the flag the other thread set.
     */
    private synchronized void compareVersions() {
        if (compared)
            return;

        Log.d(getClass().getSimpleName(), "getDeviecs: " + statusReceived
                + "   getUpdates: " + updatesLoaded);
        if (!statusReceived || !updatesLoaded) {
            return;
        }
        // With a null list nothing is compared and compared stays false.
        if (updateInfos != null) {
            updateIndexes = new ArrayList<>();
            for (int i = 0; i < deviceInfos.size(); i++) {
                // device's soft_version
                int version = deviceInfos.get(i).getDeviceSoftVersion();
                // The bootloader value is compared by magnitude, so a negative reported value
                // counts as positive.
                int bootloaderVersion = Math.abs(deviceInfos.get(i).getBootloader());
                // only compare if connected
                if (DeviceManageService.isConnected()) {
                    // main controller and bluetooth are checked against the update list
                    if (i == 0 || i == 4) {
                        Log.i("isloader:", "" + deviceInfos.get(i).getIsBootLoader());
                        // List versions are hex strings with a two-character prefix: "0x0105"
                        // loses "0x" and parses as 0x105, which is 261. An entry passes when both
                        // installed versions reach their limits, or when the device is in
                        // bootloader mode.
                        if ((version >= Integer.parseInt(updateInfos.get(i).getLimitappversion().substring(2), 16)
                                && bootloaderVersion >= Integer.parseInt(updateInfos.get(i).getLimitbootloaderversion().substring(2), 16))
                                || deviceInfos.get(i).getIsBootLoader()
                                ) {
                            // Any difference, higher or lower, marks an update.
                            if (version != Integer.parseInt(updateInfos.get(i).getCurrentversion().substring(2), 16)) {
                                // need update
                                deviceInfos.get(i).setUpdate(true);
                                updateIndexes.add(i);
                            }
                            Log.d(getClass().getSimpleName(), "id:" + i + " unlimit" + " current.version:" + version + "  update.version:"
                                    + Integer.parseInt(updateInfos.get(i).getCurrentversion().substring(2), 16) +
                                    "  current.Bootloader:" + bootloaderVersion + "  limit.Bootloader:" + Integer.parseInt(updateInfos.get(i).getLimitbootloaderversion().substring(2), 16));
                        } else {
                            // One entry below its limits blocks updates for the whole round, until
                            // checkUpdate sets the flag again.
                            allowUpdate = false;
                            Log.d(getClass().getSimpleName(), "id:" + i + " limit " + " current.version:" + version + "  update.version:"
                                    + Integer.parseInt(updateInfos.get(i).getCurrentversion().substring(2), 16) +
                                    "  current.Bootloader:" + bootloaderVersion + "  limit.Bootloader:" + Integer.parseInt(updateInfos.get(i).getLimitbootloaderversion().substring(2), 16));
                        }
                        String newVersion = updateInfos.get(i).getCurrentversion();
                        // A null version fails the second test, since "".equals(null) is false; an
                        // empty one fails the first.
                        if (!"".equals(newVersion) && newVersion != null) {
                            Log.d(getClass().getSimpleName(), "new version:" + newVersion);
                            int update_version = Integer.parseInt(newVersion.substring(2), 16);
                            deviceInfos.get(i).setDeviceNewVersion(update_version);
                        }

                    }
                    // motors: the new version is the installed one
                    else {
                        // With the installed version as the new one, motors never show an
                        // available update.
                        deviceInfos.get(i).setDeviceNewVersion(deviceInfos.get(i).getDeviceSoftVersion());
                    }
                }
            }
            // Set even when no entry needed an update, or when nothing was compared because the
            // device was disconnected; this ends the round.
            compared = true;
        }
    }

    /**
     * Sends command 4 to one device and blocks until the callback releases the permit; returns the
     * parsed reply, or null on failure.
     */
    public ByteCodec.SessionInfo queryDeviceStatus(final int deviceId) {
        final Semaphore done = new Semaphore(0);
        int channel = 0;
        int sendCmd = 4;
        CommService cs = CommService.getInstance();
        Packet packet = new Packet();
        packet.payload = null;
        packet.responseFlag = 0;
        packet.cmdId = sendCmd;
        packet.receiverId = deviceId;
        packet.senderId = channel;
        deviceStatus = null;
        cs.sendCommand(packet, new CommService.ResponseCallback() {
            @Override
            public int handle(Packet pack, int result) {
                if (result == 1) {
                    deviceStatus = new ByteCodec.SessionInfo(pack.payload);
                    Log.d("getDeviceStatus", "id = " + deviceId + " :  productcode = " + new String(deviceStatus.productCode)
                            + "  : versioncode = " + new String(deviceStatus.versionCode));
                    // Only device 1's first successful reply in a round sets the codes and starts
                    // fetchReleaseDir, so the release data is fetched once per round.
                    if (productCode == null && deviceId == 1) {
                        productCode = new String(deviceStatus.productCode);
                        versionCode = new String(deviceStatus.versionCode);
                        Log.d("VersionManager", "getDeviceDir");
                        fetchReleaseDir("releaseversion");
                    }
                } else {
                    Log.d("getDeviceStatus", "" + result);
                }
                // Failed replies count too, so a round finishes once every device has answered in
                // any way.
                responseCount++;
                // Because of the equality test, only the reply that reaches the limit triggers the
                // comparison; if the link is down at that moment, statusReceived stays false until
                // a reset.
                if (responseCount == MediaFiles.limit && DeviceManageService.isConnected()) {
                    statusReceived = true;
                    Log.d("VersionManager", "loc_compare");
                    compareVersions();
                }
                // Released after the bookkeeping, so the next query in UpdateDeviceThread starts
                // only after this reply is counted.
                done.release();
                return 0;
            }
        }, 3, 200);
        try {
            done.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return deviceStatus;
    }

    /**
     * Builds a fresh device list and starts a query round; it clears no flags, so once a round is
     * compared, only prepareDevices makes checkUpdate query again.
     */
    public void init(Context context) {
        Log.d(getClass().getSimpleName(), "start");
        deviceInfos = new ArrayList<>();
        addDefaultDevices(context);
        checkUpdate();
    }

    /**
     * Returns once the file is in or all four attempts have failed: the download thread releases
     * its one permit after its last attempt.
     */
    public boolean downloadFirmware(final int deviceId, final Activity activity, final FtpFileClient.ProgressListener listener) {
        final Semaphore done = new Semaphore(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String localFilename = MediaFiles.firmwareFileName(deviceId);
                firmwareDone = false;
                // try downloading several times in case network condition is not good
                int count = 4;
                // This call's own result: the next file's call clears firmwareDone as it starts.
                boolean downloaded = false;
                do {
                    // Checked at the top, so after a success the next pass leaves the loop at
                    // once.
                    if (downloaded)
                        break;
                    firmwareDownloader = new FtpFileClient();
                    try {
                        Log.d("VersionManager", MediaFiles.firmwareFilePath(productCode, versionCode, releaseDir + File.separator));
                        // Saves into the app's files directory under a name derived from deviceId;
                        // the remote path uses releaseDir, so it depends on fetchReleaseDir having
                        // set it.
                        if (firmwareDownloader.downloadFile(MediaFiles.firmwareFilePath(productCode, versionCode, releaseDir + File.separator), MediaFiles.getFilesDirPath(activity.getApplication()), localFilename, listener)) {
                            Thread.sleep(80);
                            firmwareDone = downloaded = true;
                        } else {
                            firmwareDone = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (--count > 0);
                // Released once after the loop, whether or not any attempt worked.
                done.release();
            }
        }).start();
        try {
            done.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return firmwareDone;
    }

    /**
     * Does not block: the queries run on UpdateDeviceThread, and nothing starts when disconnected
     * or when the round is already compared.
     */
    public void checkUpdate() {
        allowUpdate = true;
        Log.d(getClass().getSimpleName(), "update");
        if (needReset) {
            needReset = false;
            resetState();
        }
        if (DeviceManageService.isConnected() && !compared) {
            new UpdateDeviceThread().start();
        }
    }

    public boolean isCompared() {
        return compared;
    }

    public List<DeviceInfo> getDevices() {
        return deviceInfos;
    }

    /**
     * Replaces all three lists and sets needReset, so the next checkUpdate clears the flags and
     * queries again into the new list.
     */
    public void prepareDevices(Context context) {
        needReset = true;
        deviceInfos = new ArrayList<>();
        updateInfos = new ArrayList<>();
        updateIndexes = new ArrayList<>();
        addDefaultDevices(context);
    }

    /**
     * Queries the devices one at a time; each queryDeviceStatus call waits for its reply, so
     * responseCount grows in device order.
     */
    private class UpdateDeviceThread extends Thread {
        @Override
        public void run() {
            Log.d("VersionManager", "UpdateDevice");
            for (int i = 0; i < deviceInfos.size(); i++) {
                // Every entry but the last uses its index plus one, and the last skips an id: with
                // the five default entries the ids are 1, 2, 3, 4 and 6.
                int deviceId = (i == deviceInfos.size() - 1 ? i + 2 : i + 1);
                ByteCodec.SessionInfo info = queryDeviceStatus(deviceId);
                // A failed query leaves that entry's values unchanged but still counts toward
                // responseCount.
                if (info != null) {
                    deviceInfos.get(i).setDeviceSoftVersion(info.firmwareVersion);
                    Log.i("version", "version:" + info.firmwareVersion);
                    deviceInfos.get(i).setBootloader(info.bootloaderVersion);
                    deviceInfos.get(i).setIsBootLoader(info.inBootloader);
                    if (i == 0) {
                        // Only the controller records its product and version codes, joined by a
                        // colon.
                        deviceInfos.get(i).setDeviceFactory(new String(info.productCode) + ":" + new String(info.versionCode));
                    } else {
                        deviceInfos.get(i).setDeviceFactory("0");
                    }
                }
            }
            // Runs after all the status queries, so device 1 is asked for its use time once per
            // round.
            int useTime = getUseTime(1);
            Log.d("VersionManager", "time:" + DateFormats.formatDuration(useTime));
            if (useTime != 0)
                deviceInfos.get(0).setDeviceUseTime(DateFormats.formatDuration(useTime));
        }
    }

    /**
     * Compares each entry's current version with the one stored under its name, with "nothing"
     * marking a missing value. Returns true when the firmware must be downloaded, either on the
     * first run or when any stored version differs. Needs at least MediaFiles.limit entries in
     * updateInfos.
     */
    public boolean versionsChanged(Context context) {
        boolean changed = false;
        String value = (String) PrefsUtils.getPreference(context, updateInfos.get(0).getName(), "nothing");
        if (value.equals("nothing")) {
            changed = true;
        } else {
            List<Integer> indexes = new ArrayList<>(MediaFiles.limit);
            for (int i = 0; i < MediaFiles.limit; i++) {
                UpdateInfo info = updateInfos.get(i);
                String name = info.getName();
                String version = info.getCurrentversion();
                String ver = (String) PrefsUtils.getPreference(context, name, "nothing");
                // Example: a stored "0x0102" against a current "0x0103" is not added, which leaves
                // fewer than MediaFiles.limit indexes.
                if (ver.equals(version)) {
                    indexes.add(i);
                }
            }
            Collections.sort(indexes, new Comparator<Integer>() {
                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return rhs.compareTo(lhs);
                }
            });

            // Fewer matches than entries means at least one version changed.
            if (indexes.size() < MediaFiles.limit) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Stores each entry's current version under its name. Called only once every firmware file
     * was downloaded, so a failed download is tried again the next time.
     */
    public void saveUpdateVersions(Context context) {
        // Writes the first MediaFiles.limit entries, the same ones versionsChanged reads back.
        for (int i = 0; i < MediaFiles.limit; i++) {
            UpdateInfo info = updateInfos.get(i);
            PrefsUtils.putPreference(context, info.getName(), info.getCurrentversion());
        }
    }
}
