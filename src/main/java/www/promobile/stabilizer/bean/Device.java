/*
 * Holds one BluetoothDevice in a static field, shared process-wide until the setter replaces it.
 */
package www.promobile.stabilizer.bean;

import android.bluetooth.BluetoothDevice;

public class Device {
    private static BluetoothDevice device;

    public static BluetoothDevice getDevice() {
        return device;
    }

    public static void setBluetoothDevice(BluetoothDevice device) {
        Device.device = device;
    }
}
