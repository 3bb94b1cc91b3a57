/*
 * Drives a settings page for a Bluetooth stabilizer device: a connect button, three calibration
 * buttons, a seek bar and an on-screen joystick, all of which talk to the device through
 * DeviceManageService and CommService. The connect button checks location services, then
 * Bluetooth, and only then opens DeviceListActivity or disconnects. The activities it launches
 * report back through onActivityResult, which starts the connection for a chosen address.
 * followLink runs when the page is both resumed and visible; it sets the button from the current
 * link state and registers the listener that keeps it in step afterwards. Each new view creates a
 * JoystickController whose thread streams stick positions until onDestroyView clears its running
 * flag.
 */
package www.promobile.stabilizer.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import utils.common.ToastUtils;
import utils.location.LocationUtils;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.activity.DeviceListActivity;
import www.promobile.stabilizer.activity.RemoteControlActivity;
import www.promobile.stabilizer.bean.Device;
import www.promobile.stabilizer.g.ByteCodec;
import www.promobile.stabilizer.g.PacketCodec;
import www.promobile.stabilizer.services.CommService;
import www.promobile.stabilizer.services.DeviceManageService;
import www.promobile.stabilizer.view.ViewJoystick;

public class SettingFragment extends Fragment {

    /**
     * Request codes for startActivityForResult; REQUEST_SELECT_DEVICE and
     * PERMISSION_REQUEST_COARSE_LOCATION share the value 1 without clashing, because activity
     * results and permission results arrive in different callbacks.
     */
    public static final int REQUEST_SELECT_DEVICE = 1;
    public static final int REQUEST_ENABLE_BT = 2;
    public static final int SELECT_GPS = 3;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * The label of this button is read back in its click handler to choose connect or disconnect,
     * so followLink and the status listener must keep it matching the link state.
     */
    private Button connectButton = null;
    private JoystickController joystickController;

    /**
     * Confirm opens the system location settings with SELECT_GPS, so the return lands in
     * onActivityResult. Cancel only closes the dialog, and the user must tap connect again.
     */
    private void showLocationSettingsDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this.getActivity());
        builder.setTitle(R.string.tips);
        builder.setMessage(R.string.location_tip);

        builder.setIcon(R.mipmap.ic_launcher);

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Calling the fragment's startActivityForResult, not the activity's, routes the
                // result back to this fragment's onActivityResult.
                SettingFragment.this.startActivityForResult(intent, SELECT_GPS);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final android.support.v7.app.AlertDialog ad = builder.create();
        ad.show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view is attached by the host that called
        // onCreateView.
        return inflater.inflate(R.layout.fragment_setting, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SELECT_DEVICE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The device list returns the chosen device as an address string under this
                    // extra.
                    String deviceAddress = data.getStringExtra(BluetoothDevice.EXTRA_DEVICE);
                    // With RESULT_OK but no address, the remote-control screen opens instead.
                    if (deviceAddress == null) {
                        startActivity(new Intent(getActivity(), RemoteControlActivity.class));
                        break;
                    }
                    // The BluetoothDevice is built only for the log line below; the connection
                    // itself is started from the raw address.
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);

                    Log.d("DeviceManageService", "... onActivityResultdevice.address=" + device + ",name=" + device.getName() + ",mserviceValue" + device);

                    // A true result only means the attempt has started, hence the "connecting"
                    // toast; the connected state arrives later through the status listener set in
                    // followLink.
                    if (!DeviceManageService.getInstance().connect(deviceAddress)) {
                        Log.d("DeviceManageService", "m_uart_service.connect(deviceAddress) == false");
                    } else {
                        Toast.makeText(getActivity(), "连接中...", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_ENABLE_BT:
                // Only a toast follows; the user taps connect again to go on to device selection.
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getActivity(), "蓝牙已打开", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("DeviceManageService", "BT not enabled");
                    Toast.makeText(getActivity(), "请打开蓝牙", Toast.LENGTH_SHORT).show();

                }
                break;
            case SELECT_GPS:
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(getActivity(), "GPS已打开", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("DeviceManageService", "BT not enabled");
                }
                break;
            default:
                Log.e("DeviceManageService", "wrong request code");
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // Only an explicit denial shows the notice; an empty grantResults, as when the
                // request is cancelled, shows nothing. The dialog is informational and its dismiss
                // listener does nothing.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }

                    });
                    builder.show();
                }
                return;
            }
        }
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);


        connectButton = (Button) view.findViewById(R.id.button_connect_ble);
        // Each check that fails starts its own flow and ends the click, so getting connected can
        // take several taps: location services first, then Bluetooth, then device choice.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(!LocationUtils.isLocationEnabled(getActivity())) {
                    showLocationSettingsDialog();

                }else if(!bluetoothAdapter.isEnabled()) {
                    Log.i("蓝牙调试", "onClick - BT not enabled yet");
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                } else {
                    // The label equals connect_device only while not connected (see followLink),
                    // so it decides between choosing a device and disconnecting.
                    if (connectButton.getText().equals(getString(R.string.connect_device))) {
                        //Connect button pressed, open DeviceListActivity to pick a device
                        Intent newIntent = new Intent(getActivity(), DeviceListActivity.class);
                        startActivityForResult(newIntent, REQUEST_SELECT_DEVICE);
                    } else {
                        // The label is not changed here; it switches back when the listener
                        // reports the disconnected status.
                        DeviceManageService.getInstance().disconnect();
                    }
                }
            }
        });

        ViewJoystick itemViewJoystick = (ViewJoystick) view.findViewById(R.id.view_joystick);
        // Creating the controller starts its sender thread at once, even before any device is
        // connected.
        joystickController = new JoystickController();
        itemViewJoystick.setJoystickEvent(joystickController);

        Button saveJointButton = (Button) view.findViewById(R.id.button_save_joint_angle);
        saveJointButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // While no device is connected the tap is ignored with no message.
                if (!DeviceManageService.isConnected()) {
                    return;
                }

                // The three save buttons differ only in which of the first three DataPacket
                // arguments is 1; all use command 0xf with receiver 1 and sender 0, as the seek
                // bar does.
                ByteCodec.DataPacket data = new ByteCodec.DataPacket(1,0,0,0,null);
                PacketCodec.Packet packet = new PacketCodec.Packet();
                packet.payload = data.toBytes();
                packet.responseFlag = 0;
                packet.cmdId = 0xf;
                packet.receiverId = 1;
                packet.senderId = 0;
                CommService.getInstance().sendFrame(packet);
            }
        });

        Button saveGyroButton = (Button) view.findViewById(R.id.button_save_gyro_bias);
        saveGyroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DeviceManageService.isConnected()) {
                    return;
                }
                // Second flag set: saves the gyro bias.
                ByteCodec.DataPacket data = new ByteCodec.DataPacket(0,1,0,0,null);
                PacketCodec.Packet packet=new PacketCodec.Packet();
                packet.payload = data.toBytes();
                packet.responseFlag = 0;
                packet.cmdId = 0xf;
                packet.receiverId = 1;
                packet.senderId = 0;
                CommService.getInstance().sendFrame(packet);
            }
        });

        Button saveAccButton = (Button) view.findViewById(R.id.button_save_acc_bias);
        saveAccButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!DeviceManageService.isConnected()) {
                    return;
                }
                // Third flag set: saves the accelerometer bias.
                ByteCodec.DataPacket data = new ByteCodec.DataPacket(0,0,1,0,null);
                PacketCodec.Packet packet=new PacketCodec.Packet();
                packet.payload = data.toBytes();
                packet.responseFlag = 0;
                packet.cmdId = 0xf;
                packet.receiverId = 1;
                packet.senderId = 0;
                CommService.getInstance().sendFrame(packet);
            }
        });

        SeekBar accRollSeekBar = (SeekBar) view.findViewById(R.id.seekBar_acc_roll_change);
        accRollSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Kept between callbacks so the start and stop logs can show the last value.
            private int progressValue = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Centres the bar on zero: progress 50 sends 0, progress 20 sends -30. A packet
                // goes out on every change, whether or not fromUser is set.
                progressValue = progress - 50;
                if (!DeviceManageService.isConnected()) {
                    return;
                }
                // The offset value goes as one signed byte and sets the fourth DataPacket flag.
                byte[] acc = {(byte)progressValue};
                ByteCodec.DataPacket data = new ByteCodec.DataPacket(0,0,0,1,acc);
                PacketCodec.Packet packet = new PacketCodec.Packet();
                packet.payload = data.toBytes();
                packet.responseFlag = 0;
                packet.cmdId = 0xf;
                packet.receiverId = 1;
                packet.senderId = 0;
                CommService.getInstance().sendFrame(packet);
                Log.d("seekbar_data","send acc change data " + progressValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d("seekbar_data","seekbar_data start at "+progressValue);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d("seekbar_data", "seekbar_data end at "+progressValue);
            }
        });

        // From API 23 location permission is granted at run time; an explanation is shown first
        // and the request is made in onDismiss, so it follows however the dialog is closed. The
        // answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("This app needs location access");
                builder.setMessage("Please grant location access so this app can detect beacons.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The fragment's own requestPermissions sends the answer to this fragment
                        // rather than to the activity.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
                builder.show();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // The hint can change before the fragment is resumed; in that case onResume makes the
        // followLink call instead.
        super.setUserVisibleHint(visible);
        // The page on screen holds the status listener: it takes it when it is shown.
        if (visible && isResumed()) {
            followLink();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both conditions are checked in both places, so followLink runs once the page is both
        // resumed and visible, whichever happens last.
        if (getUserVisibleHint()) {
            followLink();
        }
    }

    /**
     * Sets the label from the current state first, because statuses reported before this listener
     * is registered never reach it. All later changes come through the listener below.
     */
    private void followLink() {
        if (DeviceManageService.isConnected()) {
            connectButton.setEnabled(true);
            connectButton.setText(String.format("%s%s", getString(R.string.connect_to),
                    Device.getDevice().getName()));
        } else {
            connectButton.setEnabled(true);
            connectButton.setText(R.string.connect_device);
        }

        DeviceManageService.setStatusListener(new DeviceManageService.StatusListener() {
            @Override
            public void onStatusChanged(String statusMessage) {
                super.onStatusChanged(statusMessage);
                // A page whose screen has closed shows nothing.
                if (SettingFragment.this.getActivity() == null) {
                    return;
                }

                // Status messages are matched as exact strings; the connecting and disconnecting
                // states and any unknown message leave the button unchanged.
                switch (statusMessage) {
                    case "Ble device connected.":
                        // Button updates are posted with runOnUiThread, so the callback can arrive
                        // on any thread.
                        SettingFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectButton.setEnabled(true);
                                connectButton.setText(String.format("%s%s",
                                        SettingFragment.this.getString(R.string.connect_to),
                                        Device.getDevice().getName()));
                            }
                        });
                        break;
                    case "Ble device disconnected.":
                        SettingFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectButton.setEnabled(true);
                                connectButton.setText(R.string.connect_device);
                            }
                        });
                        break;
                    // A lost link resets the button like a disconnect and also shows the
                    // abnormal-disconnect toast.
                    case "Ble device lost.":
                        SettingFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectButton.setEnabled(true);
                                connectButton.setText(R.string.connect_device);
                                ToastUtils.showToast(SettingFragment.this.getActivity(), R.string.abnormal_disconnect_tip);
                            }
                        });
                        break;
                    case "Ble device connecting.":
                        break;
                    case "Ble device disconnecting.":
                        break;
                }
            }
        });
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // onStop and onDestroy only log; the joystick thread is stopped in onDestroyView.
        Log.d("main_activety", "protected void onStop()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's joystick sends no more; a new view starts its own sender.
        joystickController.running = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("main_activety", "protected void onDestroy()");
    }

    /**
     * onMove, called by ViewJoystick, writes the shared volatile fields; JoystickSender reads them
     * on its own thread every 100 ms.
     */
    class JoystickController extends ViewJoystick.JoystickEvent {
        /**
         * Stop flag shared by the UI thread and the sender thread; it is volatile so the thread
         * sees the change on its next pass.
         */
        volatile boolean running = false;
        JoystickSender sender = null;
        private volatile int joystickX = 0;
        private volatile int joystickY = 0;
        /**
         * Forces one more send after a move, even when the stick ends at (0, 0), so the device
         * receives the centred position: after release it sends 0, 0 once, and then sends nothing
         * while both stay zero.
         */
        private volatile boolean hasPendingUpdate = false;

        /**
         * Every new controller starts its own sender thread, and it runs from construction until
         * the view is destroyed.
         */
        JoystickController() {
            sender = new JoystickSender();
            running = true;
            sender.start();
        }

        @Override
        public void onMove(float radius, float angle) {
            // Polar to Cartesian with the angle in radians, truncated toward zero: radius 100 at
            // angle 0 gives x 100, y 0; at π/2, cos is a tiny positive number, so x becomes 0 and
            // y 100.
            joystickX = (int) (radius * Math.cos(angle));
            joystickY = (int) (radius * Math.sin(angle));
            hasPendingUpdate = true;
        }

        @Override
        protected void finalize() throws Throwable {
            // The sender loop checks running on every pass; onDestroyView and this method clear it.
            // Until then the thread keeps sleeping and sending.
            running = false;
            super.finalize();
        }

        // Sends the joystick position to the device every 100 ms while it is moved or off-centre
        private class JoystickSender extends Thread {
            @Override
            public void run() {
                // Each pass sends only when connected and the stick has moved or is off-centre,
                // then sleeps; nothing but running ends the loop.
                while (running) {
                    if (DeviceManageService.isConnected()) {
                        if (hasPendingUpdate || joystickY != 0 || joystickX != 0) {
                            // The flag is cleared before the packet is built, so a move that lands
                            // in between is sent on the next pass.
                            hasPendingUpdate = false;

                            // Y is negated and placed before X: a stick at x 30, y -40 gives
                            // arguments (0, 40, 30, 1). Command 0xc sets these apart from the 0xf
                            // settings commands.
                            ByteCodec.ConfigPacket data = new ByteCodec.ConfigPacket(
                                    0,
                                    -joystickY,
                                    joystickX,
                                    1);
                            PacketCodec.Packet packet = new PacketCodec.Packet();
                            packet.payload = data.toBytes();
                            packet.responseFlag = 0;
                            packet.cmdId = 0xc;
                            packet.receiverId = 1;
                            packet.senderId = 0;
                            CommService.getInstance().sendFrame(packet);
                            Log.d("Joystick_event", "x = " + joystickX + "y = " + joystickY);
                        }
                    }

                    try {
                        // The sleep caps sending at about ten packets a second; an interrupt is
                        // only logged, and the loop goes on while running stays true.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.d("Joystick_event", "x = " + joystickX + "y = " + joystickY);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
