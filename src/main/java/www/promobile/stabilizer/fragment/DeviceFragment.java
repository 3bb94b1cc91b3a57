/*
 * Runs the device-selection page: a cycling pager of three product images with dot indicators, and
 * a button that leads to connecting, disconnecting or opening the camera. The button itself only
 * starts a location permission request through PermissionRequester, which calls back into the
 * package-private handlers here. onDeviceButtonClicked checks Bluetooth, location and the link
 * state, then opens the camera, opens DeviceListActivity or disconnects. Its result starts a
 * connection with a 5000 ms loading timeout. Link status strings from DeviceManageService drive
 * the button text, and the first attitude report after pendingCameraOpen is armed closes the
 * loading dialog and opens CameraNewActivity.
 */
package www.promobile.stabilizer.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import permissions.dispatcher.PermissionRequest;

import utils.common.ToastUtils;
import utils.location.LocationUtils;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.activity.CameraNewActivity;
import www.promobile.stabilizer.activity.DeviceListActivity;
import www.promobile.stabilizer.activity.RemoteControlActivity;
import www.promobile.stabilizer.adapter.SwitchPagerAdapter;
import www.promobile.stabilizer.bean.Device;
import www.promobile.stabilizer.control.HeartbeatManager;
import www.promobile.stabilizer.g.ByteCodec.StabilizerHeader;
import www.promobile.stabilizer.services.DeviceManageService;
import www.promobile.stabilizer.version.VersionManager;
import www.promobile.stabilizer.view.LoadingDialog;

@SuppressLint("WrongConstant")
public class DeviceFragment extends Fragment implements HeartbeatManager.AttitudeListener {

    private Button connectButton;
    private View rootView;

    private HorizontalInfiniteCycleViewPager viewPager;
    private SwitchPagerAdapter deviceAdapter;

    private LinearLayout dotsContainer;
    /**
     * Filled by initImageIds with three drawables. bindViews builds one dot per entry, and
     * updateDots indexes the dots modulo 3, so the list and the dots must stay at three entries.
     */
    private List<Integer> imageResIds = new ArrayList<>();
    /**
     * Built only while empty, in bindViews, and kept across later calls.
     */
    private List<ImageView> dotViews = new ArrayList<>();

    private PositionChangeListener positionListener;
    private LoadingDialog loadingDialog;


    /**
     * Set by followLink or the connected status when the camera should open on the next attitude
     * report. Cleared once it opens, or when the page is shown already connected.
     */
    private boolean pendingCameraOpen;
    /**
     * Replaced by each startConnectTimeout call, and cancelled by dismissLoading or onAttitude.
     */
    private Timer connectTimeoutTimer;

    private void initImageIds() {
        imageResIds.clear();
        imageResIds.add(R.drawable.changpintua1);
        imageResIds.add(R.drawable.changpintus1);
        imageResIds.add(R.drawable.changpintus2);
    }

    private void updateDots() {
        // Folds the pager's large position onto an image index 0 to 2. For example, position 49998
        // gives 49998 % 3 = 0.
        int currentIndex = viewPager.getCurrentItem() % 3;
        // positionListener is null after onDetach(), so this must only run while the fragment is
        // attached.
        positionListener.onPositionChanged(currentIndex);

        for (ImageView view : dotViews) {
            // Every dot is reset before one is marked, so exactly one shows as selected.
            // getContext must be non-null here.
            view.setImageDrawable(getContext().getResources().getDrawable(R.drawable.unselected));
        }

        dotViews.get(currentIndex).setImageDrawable(getContext().getResources().getDrawable(R.drawable.selected));

    }

    /**
     * Shows the loading dialog and arms a 5000 ms timeout. onAttitude cancels the timeout when the
     * first attitude report arrives, and so does dismissLoading when the link drops.
     */
    private void startConnectTimeout() {
        if (loadingDialog == null) {
            // Built on first use and reused for later connection attempts.
            loadingDialog = new LoadingDialog().build(getContext());
        }
        loadingDialog.showDialog();

        // 连接超时后关闭加载框并断开
        connectTimeoutTimer = new Timer();
        // The task runs on the Timer's own thread, and the toast is posted to the UI thread. It
        // acts only if the dialog is still showing, so a dialog already closed by onAttitude or
        // dismissLoading means no toast and no disconnect.
        connectTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (loadingDialog.isShowing()) {
                    loadingDialog.hideDialog();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(getContext(),R.string.tip_retry_connect);
                        }
                    });
                    DeviceManageService.getInstance().disconnect();
                }
            }
        }, 5000L);


    }

    private void showLocationSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.location_tip);
        builder.setIcon(R.mipmap.ic_launcher);

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Request code 3 comes back to case 3 of onActivityResult.
                startActivityForResult(intent, 3);

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void dismissLoading() {
        // Both fields stay null until startConnectTimeout first runs, so each is checked.
        if (loadingDialog != null) {
            loadingDialog.hideDialog();
        }
        // The loading dialog's timeout goes with it.
        if (connectTimeoutTimer != null) {
            connectTimeoutTimer.cancel();
        }
    }

    private void bindViews(View rootView) {

        connectButton = (Button) rootView.findViewById(R.id.section_label);
        connectButton.setText(R.string.connect_device);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap does not act directly; it starts the location permission request, and
                // PermissionRequester continues from its result.
                PermissionRequester.requestLocationPermission(DeviceFragment.this);

            }
        });
        dotsContainer = (LinearLayout) rootView.findViewById(R.id.ll_vp);
        // Dots are created only while the list is empty, so a repeated bindViews call adds no
        // more.
        if (dotViews.size() == 0) {
            for (int i = 0; i < imageResIds.size(); i++) {
                ImageView dot = new ImageView(getContext());
                dot.setImageDrawable(getContext().getResources().getDrawable(R.drawable.unselected));
                dot.setScaleType(ImageView.ScaleType.FIT_XY);


                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                // Layout margins are in pixels, so this is 20 px between dots.
                lp.setMarginStart(20);
                dot.setLayoutParams(lp);

                dotsContainer.addView(dot);
                dotViews.add(dot);

            }
        }

        viewPager = (HorizontalInfiniteCycleViewPager) rootView.findViewById(R.id.vp_device);
        deviceAdapter = new SwitchPagerAdapter(getActivity(), imageResIds);
        viewPager.setAdapter(deviceAdapter);
        // 49998 is a multiple of 3 (3 × 16666), so the pager starts on the first image and the
        // position is far from either end of its range.
        viewPager.setCurrentItem(49998);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateDots();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Marks the starting dot without waiting for a page change. This relies on
        // positionListener, which onAttach has set by the time onViewCreated runs.
        updateDots();
    }

    void showFilePermissionDenied() {
        Toast.makeText(getActivity(), R.string.file_permission_not_granted, Toast.LENGTH_SHORT).show();
    }

    void requestAudioAccess() {
        PermissionRequester.requestAudioPermission(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_device, container, false);
        return rootView;
    }

    void onAudioGranted() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is the device list, 2 is the Bluetooth enable prompt, 3 is the location
        // settings screen.
        switch (requestCode) {
            case 1:
                if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                    // A result holding an address in EXTRA_DEVICE starts a connection. A result
                    // without one opens RemoteControlActivity instead.
                    if (data.getStringExtra(BluetoothDevice.EXTRA_DEVICE) != null) {
                        String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                        BluetoothDevice bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress);
                        Log.d("DeviceFragment", "... onActivityResult" + "device.address=" + bluetoothDevice + ",name=" + bluetoothDevice.getName() + ",mserviceValue" + bluetoothDevice);
                        // A true return only means the attempt started. The loading dialog and its
                        // 5000 ms timeout then wait for the first attitude report.
                        if (DeviceManageService.getInstance().connect(deviceAddress)) {
                            startConnectTimeout();
                        } else {
                            Log.d("DeviceFragment", "m_uart_service.connect(deviceAddress) == false");
                            Toast.makeText(getActivity(), R.string.connect_fail, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        startActivity(new Intent(getActivity(), RemoteControlActivity.class));
                    }

                }
                // Re-enables the button disabled when the device list opened, whatever the result
                // code.
                connectButton.setClickable(true);

                break;
            case 2:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    Toast.makeText(getActivity(), R.string.bluetooth_opened, Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("DeviceFragment", "BT not enabled");
                    Toast.makeText(getActivity(), R.string.bluetooth_request, Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    Toast.makeText(getActivity(), R.string.gps_opened, Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("DeviceFragment", "GPS not enabled");
                }
                break;
            default:
                Log.e("DeviceFragment", "wrong request code");
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes and results are all interpreted by PermissionRequester.
        PermissionRequester.onPermissionResult(this, requestCode, grantResults);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement PositionChangeListener, or attaching fails with a
        // RuntimeException.
        if (context instanceof PositionChangeListener) {
            positionListener = (PositionChangeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnPositionChangeListener");
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Storage permission is requested every time the view is created.
        PermissionRequester.requestStoragePermission(this);
        // Must come before bindViews, which builds the dots and the adapter from imageResIds.
        initImageIds();
        bindViews(view);
        rootView = view;
    }


    void showFilePermissionRationale(final PermissionRequest request) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.file_permission_confirmation)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                }).show();
    }


    @Override
    public void onAttitude(StabilizerHeader header) {
        // The flag is cleared before the activity starts, so the camera opens once per arming and
        // later heartbeats do nothing. A page whose screen has closed opens nothing.
        if (pendingCameraOpen && getActivity() != null) {
            pendingCameraOpen = false;
            if (connectTimeoutTimer != null) {
                connectTimeoutTimer.cancel();
            }
            dismissLoading();
            // The camera screen opens from the heartbeat's attitude callback, so a connection that
            // never reports attitude ends at the timeout instead.
            startActivity(new Intent(getActivity(), CameraNewActivity.class));
        }
    }

    void handleLocationPermissionDenied() {
        Toast.makeText(getActivity(), R.string.location_permission_not_granted, Toast.LENGTH_SHORT).show();
        // After a denial the request is made again immediately.
        PermissionRequester.requestLocationPermission(this);
    }

    void showLocationPermissionDenied() {
        Toast.makeText(getActivity(), R.string.location_permission_not_granted, Toast.LENGTH_SHORT).show();
    }

    void requestCameraAccess() {
        PermissionRequester.requestCameraPermission(this);
    }


    void requestAudioAccessAgain() {
        PermissionRequester.requestAudioPermission(this);
    }


    void onLocationGranted() {


    }

    void onDeviceButtonClicked() {

        // Checks run in order: Bluetooth enabled, then location services on, then the link state.
        // Each failing check stops the flow at its prompt.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            Log.i("DeviceFragment", "onClick - BT not enabled yet");
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
        } else if (!LocationUtils.isLocationEnabled(getActivity())) {
            showLocationSettingsDialog();
        } else {
            if (DeviceManageService.isConnected()) {
                // Only device names starting with one of these three prefixes open the camera.
                // Other connected devices leave the tap with no effect.
                if (Device.getDevice().getName().startsWith("JCROBOT")
                        || Device.getDevice().getName().startsWith("JCRGIMBAL")
                        || Device.getDevice().getName().startsWith("STABILIZER")) {
                    dismissLoading();
                    startActivity(new Intent(getActivity(), CameraNewActivity.class));
                }
            } else {
                // The button text chooses the action: the connect label picks a device, and any
                // other text (the device name) disconnects.
                if (connectButton.getText().equals(getString(R.string.connect_device))) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                        // Asked through the activity with code 4, so the answer goes to the
                        // activity rather than this fragment's onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 4);
                    } else {
                        startActivityForResult(new Intent(getActivity(), DeviceListActivity.class), 1);
                        // Stays unclickable until onActivityResult case 1 restores it.
                        connectButton.setClickable(false);
                    }
                } else {
                    if (!connectButton.getText().equals(getString(R.string.connect_device))) {
                        // Stays disabled until a disconnected or lost status re-enables it.
                        connectButton.setEnabled(false);
                        DeviceManageService.getInstance().disconnect();
                    }
                }
            }
        }
    }

    void handleCameraPermissionDenied() {
        Toast.makeText(getActivity(), R.string.camera_permission_not_granted, Toast.LENGTH_SHORT).show();
        PermissionRequester.requestCameraPermission(this);
    }

    void showCameraPermissionDenied() {
        Toast.makeText(getActivity(), R.string.camera_permission_not_granted, Toast.LENGTH_SHORT).show();
    }

    void handleFilePermissionDenied() {
        Toast.makeText(getActivity(), R.string.file_permission_not_granted, Toast.LENGTH_SHORT).show();
        PermissionRequester.requestStoragePermission(this);
    }


    void showLocationPermissionRationale(final PermissionRequest request) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.location_permission_confirmation)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                }).show();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // After this, updateDots must not run until the next attach.
        positionListener = null;
    }

    void showAudioPermissionRationale(final PermissionRequest request) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.audio_permission_confirmation)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                }).show();
    }

    void showCameraPermissionRationale(final PermissionRequest request) {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.camera_permission_confirmation)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                }).show();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // The page on screen holds the status listener: it takes it when it is shown.
        if (visible && isResumed()) {
            followLink();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where setUserVisibleHint(true) arrived before the fragment was resumed
        // and so skipped followLink.
        if (getUserVisibleHint()) {
            followLink();
        }

        // Set on every resume, so the most recently resumed fragment receives the attitude
        // reports.
        HeartbeatManager.getInstance().setListener(this);
    }

    private void followLink() {
        // pendingCameraOpen is armed only when the page is shown disconnected, so returning
        // from the camera while connected does not reopen it.
        if (DeviceManageService.isConnected()) {
            connectButton.setEnabled(true);
            connectButton.setText(String.format("%s", Device.getDevice().getName()));
            pendingCameraOpen = false;
        } else {
            connectButton.setEnabled(true);
            connectButton.setText(R.string.connect_device);

            pendingCameraOpen = true;
            // Runs only when the page is shown disconnected, and again on the disconnected and
            // lost statuses below.
            VersionManager.getInstance().prepareDevices(getContext());

        }

        // The listener is replaced whenever the page is shown. Status strings must match exactly,
        // and the connecting and disconnecting states are ignored.
        DeviceManageService.setStatusListener(new DeviceManageService.StatusListener() {
            @Override
            public void onStatusChanged(String status) {
                super.onStatusChanged(status);
                // A page whose screen has closed shows nothing.
                if (getActivity() == null) {
                    return;
                }

                // A String switch compares with equals, so any other text, including the two
                // ignored states, falls through with no change.
                switch (status) {
                    case "Ble device connected.":
                        // Button and flag updates are posted to the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                VersionManager.getInstance().checkUpdate();
                                connectButton.setEnabled(true);
                                connectButton.setText(String.format("%s", Device.getDevice().getName()));
                                // Armed here so the first attitude report on the new link opens
                                // the camera and closes the loading dialog.
                                pendingCameraOpen = true;
                                Log.i("DeviceFragment", "device connected");
                            }
                        });
                        break;
                    case "Ble device connecting.":
                        break;
                    case "Ble device disconnecting.":
                        break;
                    case "Ble device disconnected.":
                        // Disconnected and lost get the same handling: the button is reset to the
                        // connect label, devices are prepared again, and dismissLoading closes the
                        // dialog and cancels its timeout.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectButton.setEnabled(true);
                                connectButton.setText(R.string.connect_device);
                                VersionManager.getInstance().prepareDevices(getContext());
                                dismissLoading();
                                Log.i("DeviceFragment", "device disconnected");
                            }
                        });
                        break;
                    case "Ble device lost.":
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectButton.setEnabled(true);
                                connectButton.setText(R.string.connect_device);
                                VersionManager.getInstance().prepareDevices(getContext());
                                dismissLoading();
                                Log.i("DeviceFragment", "device lost");
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * Told the current image index, 0 to 2, each time updateDots runs.
     */
    public interface PositionChangeListener {
        void onPositionChanged(int newPosition);
    }
}
