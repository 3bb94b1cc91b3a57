/*
 * Runs a BLE scan only while the activity is resumed. Each newly seen device is collected once and
 * shown by name, or by address when it has none. A tap stores the chosen device through Device and
 * sets the result before finishing.
 */
package www.promobile.stabilizer.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import www.promobile.stabilizer.R;
import www.promobile.stabilizer.bean.Device;

/**
 * Lists the Bluetooth LE devices found while it is on screen. A pick returns RESULT_OK with the
 * device address under BluetoothDevice.EXTRA_DEVICE; the remote control choice returns RESULT_OK
 * without it.
 */
public class DeviceListActivity extends AppCompatActivity {
    /**
     * Parallel to names: row i of the list is devices.get(i), so the two must always grow
     * together.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> names;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The adapter must be changed on the UI thread, and updating both lists there keeps
            // them in step.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A scan reports the same device many times. BluetoothDevice equality is by
                    // address, so each device is added only once.
                    if (!devices.contains(device)) {
                        devices.add(device);
                        names.add(device.getName() != null ? device.getName() : device.getAddress());
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(R.id.lv_devices);
        list.setAdapter(names);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes devices directly, because names was filled in the same order.
                BluetoothDevice device = devices.get(position);
                Device.setBluetoothDevice(device);
                setResult(RESULT_OK, new Intent().putExtra(BluetoothDevice.EXTRA_DEVICE, device.getAddress()));
                finish();
            }
        });
        findViewById(R.id.btn_remote_control).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent());
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping in onPause pairs with starting in onResume, so no scan runs while the list is
        // off screen. The same callback object must be passed to stop the scan it started.
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
    }
}
