/*
 * Shows the connected devices' firmware versions and lets the user download new firmware and flash
 * it, either to one device or to every device listed in VersionManager's updateIndexes. On start,
 * and when the network returns, a loading dialog stays up while waitForDevice polls once a second
 * for the version comparison, and a six-second timer can give up on that dialog. Downloads run on
 * DownloadThread and report back through mHandler, which then resumes either the upgrade-all path
 * or the single-device path. Upgrade-all runs UpgradeQueueThread, which starts one
 * DeviceUpgradeService per device and blocks on mUpgradeSemaphore until StepUpdater releases it at
 * that device's exit or error step. A separate stability check runs up to 200 status queries on a
 * worker thread and shows the failure count.
 */
package www.promobile.stabilizer.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import utils.common.ToastUtils;
import utils.network.NetWorkUtil;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.adapter.DeviceInfoAdapter;
import www.promobile.stabilizer.control.HeartbeatManager;
import www.promobile.stabilizer.version.MediaFiles;
import www.promobile.stabilizer.services.DeviceManageService;
import www.promobile.stabilizer.services.DeviceUpgradeService;
import www.promobile.stabilizer.services.FtpFileClient;
import www.promobile.stabilizer.version.VersionManager;
import www.promobile.stabilizer.view.LoadingDialog;

@SuppressLint("WrongConstant")
public class UpgradeActivity extends BasicActivity implements View.OnClickListener{
    private ListView mDeviceList;
    private DeviceInfoAdapter mDeviceAdapter;
    private View mFooterView;
    private Button mUpgradeAllButton;
    private Button mStableCheckButton;
    private LoadingDialog mLoadingDialog;
    private ProgressDialog mProgressDialog;
    /**
     * Percent already earned by devices that have finished in an upgrade-all run; updateCounter
     * adds each device's share, and the idle step treats exactly 100 as the end of the run.
     */
    private int mUpgradeProgress;
    /**
     * Percent base for the download dialog, raised by 100 / MediaFiles.limit after each downloaded
     * file except the last; the listener's share for the current file is added on top of it.
     */
    private int mThreadDownloadProgress;
    private boolean mIsInForeground;
    /**
     * Set once the six-second timer expires with the loading dialog still up; while it is set, a
     * missing network no longer ends waitForDevice's polling.
     */
    private boolean mTimeout;
    private Timer mWaitTimer;
    private FtpFileClient.ProgressListener mProgressListener = null;
    /**
     * Starts with no permits, so acquire in the queue thread blocks until StepUpdater releases one
     * at a device's exit or error step.
     */
    private Semaphore mUpgradeSemaphore = new Semaphore(0);
    /**
     * The error step clears this, so the queue thread stops after its current device. Each queue
     * run sets it again.
     */
    private boolean mUpgradeAllProcessFlag = true;
    /**
     * True when a download was started from upgrade-all, so handler message 2 restarts that path
     * instead of the single-device one.
     */
    private boolean mUpgradeAll;
    private boolean mIsErrorOccur;
    /**
     * mUpdateFileIndex and mStateCustomView keep the arguments of the last upgradeDevice call, so
     * message 2 can repeat that call once the download ends.
     */
    private int mUpdateFileIndex;
    private TextView mStateCustomView;

    final String TAG = "activity_upgrade";

    private void updateCounter(int progress, int length) {
        // Each device in the queue is worth progress / (length * 10) percent, with progress
        // running up to 1000: for three devices 1000 / 30 is 33, and halfway (500 / 30) shows 16
        // on top of the devices already done.
        setDialogProgress(progress / (length * 10) + mUpgradeProgress);
        // Only a device's final report of 1000 adds its share to the running total.
        if (progress == 1000) {
            mUpgradeProgress += (progress / (length * 10));

            // Three shares of 33 would stop at 99, and the idle step waits for exactly 100, so
            // after two devices 66 becomes 67 and the third brings it to 100. One, two, four or
            // five devices divide 100 evenly.
            if (mUpgradeProgress == 66 && VersionManager.getInstance().updateIndexes.size() == 3) {
                mUpgradeProgress = 67;
            }
        }
    }
    //固件下载progress
    private void updateProgress(long progress, int length) {
        // Same share formula as updateCounter, but sized by updateInfos and added to the base of
        // files already downloaded; with five infos, 500 of 1000 adds 10 percent.
        setDialogProgress((int)progress / (length * 10) + mThreadDownloadProgress);
    }
    /**
     * Creates a new non-cancelable 0..100 dialog on each call and keeps it in mProgressDialog,
     * which setDialogProgress and dismissProgressDialog act on.
     */
    private void showProgressDialog(String message) {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void setDialogProgress(int progress) {
        mProgressDialog.setProgress(progress);
    }

    /**
     * Runs on the main thread and takes the results of the worker threads: messages 1 and 2 end a
     * download, and 3 and 4 report the stability check.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressLint("WrongConstant")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Download failed: the download base is reset so the next try starts at zero, and
                // mUpgradeAll is cleared.
                case 1:
                    mThreadDownloadProgress = 0;
                    mUpgradeAllButton.setClickable(true);
                    Toast.makeText(UpgradeActivity.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                    dismissProgressDialog();
                    mUpgradeAll = false;
                    break;
                case 2:
                    dismissProgressDialog();
                    mThreadDownloadProgress = 0;
                    mUpgradeAllButton.setClickable(true);
                    Toast.makeText(UpgradeActivity.this, R.string.download_finished, Toast.LENGTH_SHORT).show();
                    // Re-entering startUpgradeAll lets versionsChanged decide again between
                    // downloading and upgrading.
                    if (mUpgradeAll) {
                        startUpgradeAll();
                        mUpgradeAll = false;
                    } else {
                        upgradeDevice(mUpdateFileIndex, mStateCustomView);
                    }
                    break;
                case 3:
                    // arg1 counts the queries made out of 200, so halving it gives a percent.
                    setDialogProgress(msg.arg1 / 2);
                    break;
                case 4:
                    dismissProgressDialog();
                    // The check passes with fewer than 20 failures; the rate is the successes out
                    // of 200, halved, e.g. 6 failures give 194 / 2 = 97%.
                    boolean success = ((200 - msg.arg1) > 180);
                    String result = success ?
                            "200次测试，失败次数为：" + msg.arg1 + "  成功率：" + (200 - msg.arg1) / 2 + "%"
                            : "失败次数超过20次，测试未通过";
                    new AlertDialog.Builder(UpgradeActivity.this)
                            .setTitle(R.string.test_result)
                            .setMessage(result)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).create().show();
                    mStableCheckButton.setClickable(true);
                    break;
                default:
                    break;
            }
        }
    };

    private void startTimeout() {
        // An earlier wait's timer would time out this one.
        if (mWaitTimer != null) {
            mWaitTimer.cancel();
        }
        // Six seconds after each start, if the loading dialog is still showing, the task hides it
        // and sets mTimeout on the main thread.
        mWaitTimer = new Timer();
        mWaitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.hideDialog();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mTimeout = true;
                            ToastUtils.showToast(UpgradeActivity.this, R.string.get_version_timeout);
                        }
                    });
                }
            }
        }, 1000 * 6);
    }

    /**
     * Polls once a second until VersionManager has compared versions, then fills the list from its
     * devices, hides the loading dialog and clears mTimeout.
     */
    private void waitForDevice() {
        // With no network the list is shown at once, unless the timer has already expired, in
        // which case only a finished comparison ends the polling.
        if (VersionManager.getInstance().isCompared() || (!NetWorkUtil.isNetworkAvailable(this) && !mTimeout)) {
            mDeviceAdapter = new DeviceInfoAdapter(this, VersionManager.getInstance().getDevices());
            mDeviceList.setAdapter(mDeviceAdapter);
            mLoadingDialog.hideDialog();
            mTimeout = false;
            if(NetWorkUtil.isNetworkAvailable(this)){
                ToastUtils.showToast(this,R.string.version_get_success);
            }else{
                ToastUtils.showToast(this,R.string.network_tip);
            }

        } else {
            // The Handler is bound to the calling thread's looper; called from onCreate, that is
            // the main thread, so each retry runs there too.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    waitForDevice();
                }
            }, 1000);
        }
    }

    private void initViews() {
        mDeviceList = (ListView) findViewById(R.id.list_device);
        mFooterView = getLayoutInflater().inflate(R.layout.device_list_footer, null);
        // The upgrade-all and stability-check buttons live in this footer, so they are looked up
        // on mFooterView below.
        mDeviceList.addFooterView(mFooterView);
        mDeviceAdapter = new DeviceInfoAdapter(this, VersionManager.getInstance().getDevices());
        mDeviceList.setAdapter(mDeviceAdapter);

        // Passes FtpFileClient download progress to updateProgress; every DownloadThread shares
        // this one listener.
        mProgressListener = new FtpFileClient.ProgressListener() {
            @Override
            public void onProgress(String message, long progress, File file) {
                Log.e(TAG, message+"  process:"+progress);
                updateProgress(progress, VersionManager.getInstance().updateInfos.size());
            }
        };

        mUpgradeAllButton = (Button) mFooterView.findViewById(R.id.button_upgrade_all);
        mUpgradeAllButton.setOnClickListener(this);
        mStableCheckButton = (Button) mFooterView.findViewById(R.id.button_stable_check);
        mStableCheckButton.setOnClickListener(this);
    }

    /**
     * Needs at least one pending device and allowUpdate; each refusal re-enables the button that
     * onClick disabled.
     */
    private void startUpgradeAll() {
        if (VersionManager.getInstance().updateIndexes.size() == 0) {
            Toast.makeText(UpgradeActivity.this, R.string.upgrade_no_tip, Toast.LENGTH_SHORT).show();
            mUpgradeAllButton.setClickable(true);
            return;
        }
        if(!VersionManager.getInstance().allowUpdate) {
            Toast.makeText(UpgradeActivity.this, R.string.version_limit_tip, Toast.LENGTH_SHORT).show();
            mUpgradeAllButton.setClickable(true);
            return;
        }
        // When versionsChanged reports new firmware, the files are downloaded first and message 2
        // calls this method again; otherwise the queue starts at once.
        if (VersionManager.getInstance().versionsChanged(UpgradeActivity.this)) {
            mUpgradeAll = true;
            showProgressDialog(getString(R.string.download_hold_on));
            new DownloadThread().start();
            mUpgradeAllButton.setClickable(false);
        } else {
            // Reset here because an earlier error step may have cleared it.
            mUpgradeAllProcessFlag = true;
            new UpgradeQueueThread(VersionManager.getInstance().updateIndexes).start();
            showProgressDialog(getString(R.string.upgrade_hold_on));
            mUpgradeAllButton.setClickable(false);
        }
    }

    @SuppressLint("WrongConstant")
    private void showDeviceDisconnected() {
        Toast.makeText(UpgradeActivity.this, R.string.device_not_connect, Toast.LENGTH_SHORT).show();
        mUpgradeAllButton.setClickable(true);
    }

    /**
     * Overrides BasicActivity's network hook: a returning network while the activity is in front
     * repeats the onCreate loading sequence, after VersionManager reloads devices and checks for
     * updates.
     */
    @Override
    public void onNetChange(boolean isNetAvailable) {
        if (isNetAvailable && mIsInForeground) {//网络好转，如果在前台，则刷新能够下载的版本
            mTimeout = false;
            VersionManager.getInstance().prepareDevices(UpgradeActivity.this);
            VersionManager.getInstance().checkUpdate();
            mLoadingDialog.showDialog();
            waitForDevice();
            startTimeout();
        }
    }

    private void dismissProgressDialog() {
        mProgressDialog.dismiss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsInForeground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsInForeground = true;
        // Each return to the foreground clears the error mark, so the next finished run can show
        // its toast.
        mIsErrorOccur = false;
    }
    /**
     * Upgrades a single device; stateCustomView is its row's state view, made clickable again on
     * every refusal below.
     */
    public void upgradeDevice(int index, final TextView stateCustomView) {
        mUpdateFileIndex = index;
        mStateCustomView = stateCustomView;
        if (NetWorkUtil.isNetworkAvailable(this)) {
            // If new firmware must be downloaded first, DownloadThread runs and message 2
            // re-enters this method with the saved index and view.
            if (VersionManager.getInstance().versionsChanged(UpgradeActivity.this)) {
                showProgressDialog(getString(R.string.download_hold_on));
                new DownloadThread().start();
            } else {
                if (DeviceManageService.isConnected()) {
                    // The index is written in two hex digits, e.g. index 1 gives firmware_01.enc,
                    // the same naming the queue thread uses.
                    String motorName = "firmware" + String.format("_%02x", index) + ".enc";
                    File motorFile = new File(MediaFiles.getFilesDirPath(getApplication()) + "/" + motorName);
                    if (motorFile.exists()) {
                        Log.d(TAG, "textView_upgrade onClick");
                        DeviceUpgradeService upgradeService = new DeviceUpgradeService();
                        // Type 1 makes StepUpdater drive the dialog directly and end at this one
                        // device's final progress.
                        upgradeService.setProgressListener(new StepUpdater(stateCustomView, 1));
                        showProgressDialog(getString(R.string.upgrade_hold_on));
                        upgradeService.startUpgrade(index, MediaFiles.getFilesDirPath(getApplication()) + "/" + motorName);
                    } else {
                        Toast.makeText(this, R.string.file_not_exist, Toast.LENGTH_SHORT).show();
                        stateCustomView.setClickable(true);
                    }
                } else {
                    showDeviceDisconnected();
                    stateCustomView.setClickable(true);
                }
            }
        } else {
            Toast.makeText(UpgradeActivity.this, R.string.network_tip, Toast.LENGTH_SHORT).show();
            stateCustomView.setClickable(true);
        }
    }

    /**
     * Blocking, so it is run from a worker thread. It makes up to 200 queryDeviceStatus(1) calls
     * and returns how many got a null reply, stopping at 20.
     */
    public int testConnectionQuality() {
        boolean isSuccess = false;
        int max = 200;
        int errorCount = 0;
        while (max-- > 0) {
            // Progress goes out on every other query: max runs from 199 down to 0 inside the loop,
            // so arg1 goes 2, 4, ... 200.
            if ((max % 2) == 0) {
                Message msg = Message.obtain();
                msg.what = 3;
                msg.arg1 = 200 - max;
                mHandler.sendMessage(msg);
            }
            isSuccess = (VersionManager.getInstance().queryDeviceStatus(1) != null);
            // Stops early at the 20th failure, the count at which message 4 reports a failed test.
            if (!isSuccess && (++errorCount >= 20))
                break;
        }
        Log.d(TAG, "testConnectionQuality error counter = " + errorCount);
        return errorCount;
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_upgrade_all:
                // Disabled first so repeated taps start nothing twice; every branch that does not
                // start work re-enables it, including showDeviceDisconnected.
                mUpgradeAllButton.setClickable(false);
                if (DeviceManageService.isConnected()) {
                    if (NetWorkUtil.isNetworkAvailable(UpgradeActivity.this)) {
                        // Until VersionManager reports updatesLoaded, the user is asked to wait
                        // and nothing starts.
                        if (!VersionManager.getInstance().updatesLoaded) {
                            Toast.makeText(UpgradeActivity.this, R.string.read_state_wait, Toast.LENGTH_SHORT).show();
                            mUpgradeAllButton.setClickable(true);
                        } else {
                            startUpgradeAll();
                        }
                    } else {
                        Toast.makeText(UpgradeActivity.this, R.string.network_tip, Toast.LENGTH_SHORT).show();
                        mUpgradeAllButton.setClickable(true);
                    }
                } else {
                    showDeviceDisconnected();
                }
                break;
            case R.id.button_stable_check:
                if (DeviceManageService.isConnected()) {
                    mStableCheckButton.setClickable(false);
                    showProgressDialog(getString(R.string.start_check));
                    // The 200 queries block, so they run off the main thread and hand the count to
                    // message 4.
                    new Thread(new Runnable() {
                        public void run() {
                            int errorCount = testConnectionQuality();
                            Message msg = Message.obtain();
                            msg.what = 4;
                            msg.arg1 = errorCount;
                            mHandler.sendMessage(msg);
                        }
                    }).start();
                }else{
                    showDeviceDisconnected();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        initViews();

        // The loading dialog stays up until waitForDevice fills the list or the timer hides it.
        mLoadingDialog = new LoadingDialog().build(this);
        mLoadingDialog.showDialog();
        waitForDevice();
        startTimeout();
    }


    /**
     * Downloads each firmware file in turn: the first failure sends message 1 and stops, while
     * full success saves the versions and sends message 2 after 600 ms.
     */
    private class DownloadThread extends Thread {
        public void run() {
            for (int i = 0; i < MediaFiles.limit; i++) {
                // Loop positions map to file types 1, 2, 3, 4 and then 6, skipping 5; the queue
                // thread uses the same numbers for its devices.
                int fileType = (i == 4) ? i + 2 : i + 1;
                if (!VersionManager.getInstance().downloadFirmware(fileType, UpgradeActivity.this, mProgressListener)) {
                    Message msg = Message.obtain();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                    return;
                }
                Log.d(TAG, "firmware download success.");
                // The last file's share comes from the listener alone, so the base stays below
                // 100; with limit 5 it ends at 80.
                if (i < MediaFiles.limit - 1) {
                    mThreadDownloadProgress += (100 / MediaFiles.limit);
                }
            }
            // Stored only now, so after a failed download the next try downloads again.
            VersionManager.getInstance().saveUpdateVersions(UpgradeActivity.this);
            Message msg = Message.obtain();
            msg.what = 2;
            mHandler.sendMessageDelayed(msg, 600);
        }
    }

    /**
     * Upgrades the devices in updateIndexes one at a time in a fixed order. It waits on
     * mUpgradeSemaphore for each device to finish or fail.
     */
    public class UpgradeQueueThread extends Thread {
        /**
         * Holds the list object passed in, at the call site VersionManager's updateIndexes,
         * without copying it.
         */
        List<Integer> mUpdateIndexes;

        public UpgradeQueueThread(List<Integer> updateIndexes) {
            mUpdateIndexes = updateIndexes;
        }
        /**
         * Button text and clickability are set through runOnUiThread, since this runs on the queue
         * thread.
         */
        private void setUpgradeButton(final int resId, final boolean clickable) {
            runOnUiThread(new Runnable() {
                public void run() {
                    ((Button) mFooterView.findViewById(R.id.button_upgrade_all)).setText(resId);
                    mFooterView.findViewById(R.id.button_upgrade_all).setClickable(clickable);
                }
            });
        }

        public void run() {
            // The heartbeat is stopped for the whole run and restarted only at the end; when the
            // run ends through the error step, that step restarts it instead.
            HeartbeatManager.getInstance().stop();
            // Takes at most one leftover permit, such as one released by an earlier single-device
            // exit step, so the first acquire waits for this run's first device.
            mUpgradeSemaphore.tryAcquire();

            // Each block checks one position in updateIndexes, labels the button, upgrades that
            // row's device and waits. Position 0 is device 1 with row 0 and firmware_01.enc,
            // position 1 is device 2 with row 1, and so on through position 3.
            if (mUpdateIndexes.contains(0)) {
                setUpgradeButton(R.string.upgrade_imu, false);
                DeviceUpgradeService upgradeService = new DeviceUpgradeService();
                TextView stateCustomView = (TextView) mDeviceList.getChildAt(0).findViewById(R.id.textView_imu_state);
                upgradeService.setProgressListener(new StepUpdater(stateCustomView, 2));

                String motorName = "firmware" + String.format("_%02x", 1) + ".enc";
                upgradeService.startUpgrade(1, MediaFiles.getFilesDirPath(getApplication()) + "/" + motorName);

                try {
                    mUpgradeSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The error step clears the flag before releasing the permit, so the run ends here
                // and the later devices are skipped.
                if (!mUpgradeAllProcessFlag) {
                    return;
                }
            }

            if (mUpdateIndexes.contains(1)) {
                setUpgradeButton(R.string.upgrade_motor1, false);
                try {
                    // One-second pause before each device after the first.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DeviceUpgradeService upgradeService = new DeviceUpgradeService();
                TextView stateCustomView = (TextView) mDeviceList.getChildAt(1).findViewById(R.id.textView_imu_state);
                upgradeService.setProgressListener(new StepUpdater(stateCustomView, 2));

                String motorName = "firmware" + String.format("_%02x", 2) + ".enc";
                upgradeService.startUpgrade(2, MediaFiles.getFilesDirPath(getApplication()) + "/" + motorName);

                try {
                    mUpgradeSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!mUpgradeAllProcessFlag) {
                    return;
                }
            }

            if (mUpdateIndexes.contains(2)) {
                setUpgradeButton(R.string.upgrade_motor2, false);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DeviceUpgradeService upgradeService = new DeviceUpgradeService();
                TextView stateCustomView = (TextView) mDeviceList.getChildAt(2).findViewById(R.id.textView_imu_state);
                upgradeService.setProgressListener(new StepUpdater(stateCustomView, 2));

                String motorName = "firmware" + String.format("_%02x", 3) + ".enc";
                Log.i("update_file:", MediaFiles.getFilesDirPath(getApplication()) + "/" + motorName);
                upgradeService.startUpgrade(3, MediaFiles.getFilesDirPath(getApplication()) + "/" + motorName);

                try {
                    mUpgradeSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!mUpgradeAllProcessFlag) {
                    return;
                }
            }

            if (mUpdateIndexes.contains(3)) {
                setUpgradeButton(R.string.upgrade_motor3, false);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DeviceUpgradeService upgradeService = new DeviceUpgradeService();
                TextView stateCustomView = (TextView) mDeviceList.getChildAt(3).findViewById(R.id.textView_imu_state);
                upgradeService.setProgressListener(new StepUpdater(stateCustomView, 2));

                String motorName = "firmware" + String.format("_%02x", 4) + ".enc";
                upgradeService.startUpgrade(4, MediaFiles.getFilesDirPath(getApplication()) + "/" + motorName);

                try {
                    mUpgradeSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!mUpgradeAllProcessFlag) {
                    return;
                }
            }

            if (mUpdateIndexes.contains(4)) {
                setUpgradeButton(R.string.upgrade_ble, false);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                DeviceUpgradeService upgradeService = new DeviceUpgradeService();
                TextView stateCustomView;

                // With five files the fifth row belongs to this device; otherwise the third row's
                // state view is used.
                if (MediaFiles.limit == 5) {
                    stateCustomView = (TextView) mDeviceList.getChildAt(4).findViewById(R.id.textView_imu_state);
                } else {
                    stateCustomView = (TextView) mDeviceList.getChildAt(2).findViewById(R.id.textView_imu_state);
                }
                upgradeService.setProgressListener(new StepUpdater(stateCustomView, 2));

                // Device 6 and firmware_06.enc, matching the file type DownloadThread downloads at
                // position 4.
                String motorName = "firmware" + String.format("_%02x", 6) + ".enc";
                upgradeService.startUpgrade(6, MediaFiles.getFilesDirPath(getApplication()) + "/" + motorName);

                try {
                    mUpgradeSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!mUpgradeAllProcessFlag) {
                    return;
                }
            }

            // Shown for one second, then the button returns to its normal label and becomes
            // clickable.
            setUpgradeButton(R.string.upgrade_finished, false);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            setUpgradeButton(R.string.upgrade_all_hint, true);

            HeartbeatManager.getInstance().start();
        }
    }


    /**
     * Turns DeviceUpgradeService steps into view updates; type 1 is the single-device path from
     * upgradeDevice and type 2 is the queue.
     */
    private class StepUpdater extends DeviceUpgradeService.ProgressListener {
        private TextView stateCustomView = null;
        private int type = 0;

        public StepUpdater(TextView view, int type) {
            stateCustomView = view;
            this.type = type;
        }

        @Override
        public void onProgress(DeviceUpgradeService.UpgradeStep step, final int progress) {
            switch (step) {
                case UPGRADE_STEP_REQUEST_TRANSMIT_START:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            stateCustomView.setText(R.string.prepare);
                        }
                    });
                    break;
                case UPGRADE_STEP_REQUEST_TRANSMIT:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            stateCustomView.setText(R.string.upgrade);
                            // Single-device progress runs to 1000 and maps straight onto the
                            // dialog's 0..100, while the queue splits the dialog between devices
                            // through updateCounter.
                            if (type == 1) {
                                setDialogProgress(progress / 10);
                            } else {
                                updateCounter(progress, VersionManager.getInstance().updateIndexes.size());
                            }
                        }
                    });
                    break;
                case UPGRADE_STEP_REQUEST_DEV_EXIT_UPGRADE:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            stateCustomView.setText(R.string.finished);
                            stateCustomView.setClickable(true);
                            // Wakes the queue thread for its next device; in a single-device
                            // upgrade nothing waits, so the permit stays until a queue run's
                            // tryAcquire takes it.
                            mUpgradeSemaphore.release();

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @SuppressLint("WrongConstant")
                                public void run() {
                                    stateCustomView.setVisibility(View.GONE);
                                }
                            }, 800);
                        }
                    });
                    break;
                case UPGAREDE_IDLE:
                    Log.d("DeviceStatusEventHandle", "idle status");
                    // Ends the whole run: for the queue only when the total reached exactly 100,
                    // and for a single device when this idle report carries 1000.
                    if (mUpgradeProgress == 100 || (type == 1 && progress == 1000)) {
                        mUpgradeProgress = 0;
                        dismissProgressDialog();
                        mUpgradeAllButton.setClickable(true);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // After the upgrade the device is disconnected, and the confirm
                                // button restarts MainActivity in a cleared task.
                                DeviceManageService.getInstance().disconnect();
                                if (!mIsErrorOccur) {
                                    Toast.makeText(UpgradeActivity.this, R.string.upgrade_finished, Toast.LENGTH_SHORT).show();
                                }
                                new AlertDialog.Builder(UpgradeActivity.this)
                                        .setMessage(R.string.update_ble_tip)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(UpgradeActivity.this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }
                                }).show();
                            }
                        });
                    }
                    break;
                case UPGRADE_STEP_ERR:
                    runOnUiThread(new Runnable() {
                        public void run() {
                            stateCustomView.setText(R.string.fail);
                            stateCustomView.setClickable(true);
                            mUpgradeAllButton.setText(R.string.upgrade_all_hint);
                            mUpgradeAllButton.setClickable(true);
                            // Cleared before the queue thread is woken, as it checks
                            // mUpgradeAllProcessFlag as soon as it wakes.
                            mUpgradeAllProcessFlag = false;
                            mUpgradeSemaphore.release();

                            dismissProgressDialog();
                            mUpgradeProgress = 0;
                            mIsErrorOccur = true;
                            // Restarts the heartbeat stopped by the queue if the device is still
                            // connected; otherwise the device is treated as dropped.
                            if (!HeartbeatManager.getInstance().isRunning() && DeviceManageService.isConnected()) {
                                HeartbeatManager.getInstance().start();
                                Toast.makeText(UpgradeActivity.this, R.string.upgrade_error_tip, Toast.LENGTH_SHORT).show();
                            } else {
                                ToastUtils.showToast(UpgradeActivity.this, R.string.abnormal_disconnect_tip);
                            }
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }
}
