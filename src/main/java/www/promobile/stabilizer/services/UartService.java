/*
 * Turns a BLE GATT connection to a device exposing the UART service UUIDs below into a byte pipe.
 * initialize fetches the adapter, then connect opens a GATT client and creates receive and
 * transmit ring buffers. Once services are discovered, enableTxNotifications turns on
 * notifications, and the callback appends incoming values to rxBuffer for readRxBytes to drain.
 * Outgoing bytes queued with queueTx are sent by drainTxBuffer in chunks of at most 20; each
 * completed write calls it again. Connection and data events reach the UartEventListener as action
 * strings.
 */
package www.promobile.stabilizer.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

import www.promobile.stabilizer.g.ByteRingBuffer;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class UartService {
    /**
     * The first five are Bluetooth SIG assigned numbers expanded onto the standard base UUID.
     */
    public static final UUID TX_POWER_SERVICE_UUID = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    public static final UUID TX_POWER_LEVEL_UUID = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor, written in enableTxNotifications to switch
     * notifications on.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * The app writes to UART_RX_UUID and receives notifications from UART_TX_UUID, so the names
     * follow the device's side.
     */
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID UART_TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Both buffers are created by connect and are null before the first new connection.
     */
    private ByteRingBuffer rxBuffer = null;
    private ByteRingBuffer txBuffer = null;
    /**
     * The default listener only logs, so setEventHandler must come before connect for connection
     * events to be seen.
     */
    private UartEventListener eventHandler = new UartEventListener();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    private String deviceAddress;
    /**
     * Shared by every connectGatt call; it reports state through eventHandler and moves received
     * values into rxBuffer.
     */
    private final BluetoothGattCallback gattCallback =
        new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                String intentAction;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    intentAction = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
                    Log.i("UartService", "Connected to GATT server.");
                    eventHandler.onStatusReport(intentAction);
                    // Attempts to discover services after successful connection.
                    Log.i("UartService", "Attempting to start service discovery:" + gatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    intentAction = "com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED";
                    Log.i("UartService", "Disconnected from GATT server.");
                    eventHandler.onStatusReport(intentAction);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.w("UartService", "void onServicesDiscovered(BluetoothGatt gatt, int status) " + gatt);
                    String intentAction = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
                    eventHandler.onStatusReport(intentAction);
                } else {
                    Log.w("UartService", "onServicesDiscovered received: " + status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if(rxBuffer != null) {
                        // A read value is stored like a notified one, so readRxBytes returns both
                        // kinds mixed in arrival order.
                        rxBuffer.write(characteristic.getValue());
                    }
                    String intentAction = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
                    eventHandler.onStatusReport(intentAction);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // The action tells the listener that readRxBytes now has data.
                if(rxBuffer != null) {
                    rxBuffer.write(characteristic.getValue());
                }
                String intentAction = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
                eventHandler.onStatusReport(intentAction);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                // Each finished write, whatever its status, sends the next chunk, so one
                // drainTxBuffer call keeps sending until the queue is empty or a write is refused.
                drainTxBuffer();
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);
                Log.i("UartService", "onReliableWriteCompleted.");
            }
        };

    public UartService(BluetoothManager bm) {
        bluetoothManager = bm;
    }

    private void logError(String msg) {
        Log.e("UartService", msg);
    }

    /**
     * Checked and reset inside the synchronized drainTxBuffer, so it is true only while a call is
     * in progress.
     */
    boolean busy = false;

    // Sends up to 20 queued bytes; they leave the queue only once the write is accepted.
    public synchronized void drainTxBuffer() {
        if (busy) {
            return;
        }
        busy = true;
        // 20 bytes is the default ATT write payload, a 23-byte MTU less 3 header bytes. With 45
        // queued, one call sends 20 and the write callbacks then send 20 and 5.
        int maxSize = 20;
        int size = txBuffer.size();
        if (size == 0) {
            busy = false;
            return;
        }
        if (size > maxSize) {
            size = maxSize;
        }
        byte[] peek = txBuffer.peek(size);
        if (sendBytes(peek)) {
            txBuffer.read(size);
        }
        busy = false;
    }

    public void setEventHandler(UartEventListener eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Requires initialize() first. Reconnecting to the same address reuses the old BluetoothGatt
     * and keeps both buffers; a new connection closes the old one and replaces them with empty
     * 4096-byte buffers.
     */
    public boolean connect(Context context, final String address) {
        if (adapter == null || address == null) {
            Log.w("UartService", "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // Previously connected device.  Try to reconnect.
        if (deviceAddress != null && address.equals(deviceAddress) && gatt != null) {
            Log.d("UartService", "Trying to use an existing mBluetoothGatt for connection.");
            return gatt.connect();
        }
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        if (device == null) {
            Log.w("UartService", "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        Log.d("UartService", "Trying to create a new connection.");
        // A client kept for another address is released before it is replaced.
        close();
        deviceAddress = address;
        // true here only means the attempt started; the outcome arrives later in
        // onConnectionStateChange.
        gatt = device.connectGatt(context, false, gattCallback);
        if(gatt == null) {
            return false;
        }
        // Fresh buffers drop anything left from the previous device.
        rxBuffer = new ByteRingBuffer(1024 * 4);
        txBuffer = new ByteRingBuffer(1024 * 4);
        return true;
    }

    /**
     * Writes one value directly, not through txBuffer. Returns false when not connected, when
     * services are not yet discovered, or when the stack refuses the write, as it does while
     * another GATT operation is in flight.
     */
    public boolean sendBytes(byte[] bytes) {
        if (gatt == null) {
            return false;
        }
        BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
        if (service == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UART_RX_UUID);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(bytes);
        return gatt.writeCharacteristic(characteristic);
    }

    /**
     * Drops all queued outgoing bytes by reading them out; txBuffer must already exist from
     * connect.
     */
    public void clearTxBuffer() {
        int size = txBuffer.size();
        if (size > 0) {
            txBuffer.read(size);
        }
    }

    /**
     * Only queues; nothing is sent until drainTxBuffer runs. Bytes are ignored before the first
     * connect.
     */
    public void queueTx(byte[] bytes) {
        if (txBuffer != null) {
            txBuffer.write(bytes);
        }
    }

    /**
     * Must succeed before connect, which refuses to run while adapter is null.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (bluetoothManager == null) {
            Log.e("UartService", "Unable to initialize BluetoothManager.");
            return false;
        }
        adapter = bluetoothManager.getAdapter();
        if (adapter == null) {
            Log.e("UartService", "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Only requests disconnection and keeps the client open, so connect to the same address can
     * reuse it; the outcome arrives as STATE_DISCONNECTED.
     */
    public void disconnect() {
        if (adapter == null || gatt == null) {
            Log.w("UartService", "BluetoothAdapter not initialized");
            return;
        }
        gatt.disconnect();
    }

    /**
     * Forgets the address as well, so the next connect builds a new client and new buffers; the
     * old buffers stay until then.
     */
    public void close() {
        if (gatt != null) {
            Log.w("UartService", "mBluetoothGatt closed");
            deviceAddress = null;
            gatt.close();
            gatt = null;
        }
    }

    /**
     * Call after services are discovered, since the service lookup fails before discovery and
     * reports DEVICE_DOES_NOT_SUPPORT_UART. setCharacteristicNotification only enables local
     * delivery; writing the descriptor is what tells the device to send.
     */
    public void enableTxNotifications() {
        if (gatt == null) {
            logError("mBluetoothGatt null" + gatt);
            eventHandler.onStatusReport("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        BluetoothGattService RxService = gatt.getService(UART_SERVICE_UUID);
        if (RxService == null) {
            logError("Rx service not found!");
            eventHandler.onStatusReport("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(UART_TX_UUID);
        if (TxChar == null) {
            logError("Tx charateristic not found!");
            eventHandler.onStatusReport("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        gatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CLIENT_CONFIG_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Returns every byte received so far and empties the buffer, or null when nothing is waiting
     * or no connection was made.
     */
    public byte[] readRxBytes() {
        byte[] buf = null;
        if (rxBuffer != null) {
            int size = rxBuffer.size();
            if (size > 0) {
                buf = rxBuffer.read(size);
            }
        }
        return buf;
    }

    /**
     * Base listener that only logs; override onStatusReport to react to the action strings.
     */
    public static class UartEventListener {
        public void onStatusReport(String action) {
            Log.e("UartService", "No eventHandler.statusReport registered.");
        }
    }
}
