package www.promobile.stabilizer.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import www.promobile.stabilizer.g.ByteCodec;
import www.promobile.stabilizer.g.PacketCodec;
import www.promobile.stabilizer.services.UartService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in of the gimbal, a device that is not rebuilt here. Through Robolectric's Bluetooth
 * shadows it can be found by an LE scan under its name, and on connect it offers the Nordic UART
 * service. It decodes what the app writes with the app's own PacketCodec, keeps every frame, and
 * answers from its own state: cmd 4 versions, 5-9 the upgrade steps, 17 parameter read and write.
 * While connected it sends a status report (cmd 19) every second, and calibration progress
 * (cmd 22) after a calibration start. Its GATT callbacks to the app come on its own thread, as a
 * radio's do. A received firmware image becomes the unit's version from its first four bytes.
 */
public class GimbalStandIn {
    public static final int[] UNITS = {1, 2, 3, 4, 6};
    public static final int CHUNK = 128;
    public static final int PARAM_USE_TIME = 0;
    public static final int PARAM_ROLL_OFFSET = 4;
    public static final int PARAM_CALIBRATION = 5;

    public static class Unit {
        public int version;
        public int bootloader = 0x01000000;
        public boolean inBootloader;
        public byte[] productCode = "STAB".getBytes();
        public byte[] versionCode = "0001".getBytes();
        int expectedSize;
        int nextIndex;
        ByteArrayOutputStream image;
    }

    public final String address;
    public final Map<Integer, Unit> units = new HashMap<Integer, Unit>();
    public final Map<Integer, byte[]> params = new HashMap<Integer, byte[]>();
    public volatile int model = 1;
    public volatile int battery = 90;
    public volatile int pitch;
    public volatile int yaw;
    public volatile int roll;
    private int pressedButtons;

    private final BluetoothDevice device;
    private final PacketCodec codec = new PacketCodec();
    private final List<PacketCodec.Packet> received = new ArrayList<PacketCodec.Packet>();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private ScheduledFuture<?> reports;
    private volatile long lastQueryMillis;

    public GimbalStandIn(String address, String name) {
        this.address = address;
        for (int id : UNITS) {
            Unit unit = new Unit();
            unit.version = 0x01000000 + id;
            units.put(id, unit);
        }
        params.put(PARAM_USE_TIME, new ByteCodec.IntMessage(3725).toBytes());
        params.put(PARAM_ROLL_OFFSET, new byte[] {0});
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
        codec.setFrameListener(this::onFrame);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Answers every LE scan that is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    /** Holds a button (bit 0 shutter, 1 switch camera, 2 switch mode, 3 mode changing) for the next report. */
    public synchronized void press(int bit) {
        pressedButtons |= 1 << bit;
    }

    public List<PacketCodec.Packet> framesWithCmd(int cmdId) {
        List<PacketCodec.Packet> result = new ArrayList<PacketCodec.Packet>();
        synchronized (received) {
            for (PacketCodec.Packet p : received) {
                if (p.cmdId == cmdId) {
                    result.add(p);
                }
            }
        }
        return result;
    }

    /** Milliseconds since the app last asked for versions or a parameter (cmd 4 or 17). */
    public long quietMillis() {
        return System.currentTimeMillis() - lastQueryMillis;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public void shutdown() {
        radio.shutdownNow();
    }

    private void onConnectGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UartService.UART_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UartService.UART_RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(UartService.UART_TX_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(UartService.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        shadow.setGattCallback(new Link());
        radio.schedule(() -> shadow.notifyConnection(address), 200, TimeUnit.MILLISECONDS);
    }

    /** Sits between the GATT and the app's callback, and sees what the app writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && reports != null) {
                reports.cancel(false);
                reports = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (reports == null) {
                reports = radio.scheduleAtFixedRate(GimbalStandIn.this::sendStatus, 0, 1000, TimeUnit.MILLISECONDS);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            final byte[] bytes = c.getValue().clone();
            radio.execute(() -> codec.feed(bytes));
            radio.schedule(() -> app.onCharacteristicWrite(g, c, status), 5, TimeUnit.MILLISECONDS);
        }
    }

    private void onFrame(byte[] frame, int length) {
        PacketCodec.Packet p = new PacketCodec.Packet();
        p.receiverId = (frame[2] >> 4) & 0x0F;
        p.senderId = frame[2] & 0x0F;
        p.cmdId = frame[3] & 0x7F;
        p.responseFlag = (frame[3] & 0x80) != 0 ? 1 : 0;
        p.payload = new byte[length - PacketCodec.OVERHEAD];
        System.arraycopy(frame, 5, p.payload, 0, p.payload.length);
        synchronized (received) {
            received.add(p);
        }
        if (p.responseFlag == 0) {
            if (p.cmdId == 4 || p.cmdId == 17) {
                lastQueryMillis = System.currentTimeMillis();
            }
            answer(p);
        }
    }

    private void answer(PacketCodec.Packet p) {
        Unit unit = units.get(p.receiverId);
        switch (p.cmdId) {
            case 4:
                if (unit != null) {
                    byte[] info = new byte[17];
                    System.arraycopy(new ByteCodec.IntMessage(unit.version).toBytes(), 0, info, 0, 4);
                    System.arraycopy(new ByteCodec.IntMessage(unit.bootloader).toBytes(), 0, info, 4, 4);
                    System.arraycopy(unit.productCode, 0, info, 8, 4);
                    System.arraycopy(unit.versionCode, 0, info, 12, 4);
                    info[16] = (byte) (unit.inBootloader ? 1 : 0);
                    reply(p, info);
                }
                break;
            case 5:
                unit.inBootloader = true;
                reply(p, new byte[] {0});
                break;
            case 6:
                unit.expectedSize = ByteCodec.readInt(p.payload, 0);
                unit.nextIndex = 0;
                unit.image = new ByteArrayOutputStream();
                reply(p, new byte[] {0, (byte) CHUNK, (byte) (CHUNK >> 8)});
                break;
            case 7: {
                int sequence = ByteCodec.readShort(p.payload, 0);
                int index = ByteCodec.readShort(p.payload, 2);
                int length = ByteCodec.readShort(p.payload, 4);
                // A resent chunk that already arrived is answered again but not kept twice.
                if (index == unit.nextIndex) {
                    unit.image.write(p.payload, 6, length);
                    unit.nextIndex++;
                }
                reply(p, new byte[] {0, (byte) sequence, (byte) (sequence >> 8),
                        (byte) unit.nextIndex, (byte) (unit.nextIndex >> 8)});
                break;
            }
            case 8:
                reply(p, new byte[] {(byte) (unit.image != null && unit.image.size() == unit.expectedSize ? 0 : 1)});
                break;
            case 9:
                if (unit.image != null && unit.image.size() == unit.expectedSize && unit.expectedSize >= 4) {
                    unit.version = ByteCodec.readInt(unit.image.toByteArray(), 0);
                }
                unit.inBootloader = false;
                unit.image = null;
                reply(p, new byte[] {0});
                break;
            case 17:
                answerParam(p);
                break;
            default:
                // 12 speed, 15 save and trim, 16 tracking target, 20 heartbeat: kept, not answered.
                break;
        }
    }

    private void answerParam(PacketCodec.Packet p) {
        int op = p.payload[0];
        int key = p.payload[1] & 0xFF;
        byte[] value;
        if (op == 0) {
            value = new byte[p.payload.length - 2];
            System.arraycopy(p.payload, 2, value, 0, value.length);
            if (key == PARAM_CALIBRATION) {
                calibrate(p.receiverId);
            } else {
                params.put(key, value);
            }
        } else {
            value = params.containsKey(key) ? params.get(key) : new byte[0];
        }
        byte[] data = new byte[2 + value.length];
        data[1] = (byte) key;
        System.arraycopy(value, 0, data, 2, value.length);
        reply(p, data);
    }

    private void calibrate(final int sender) {
        int[][] steps = {{0, 0}, {1, 25}, {1, 50}, {1, 75}, {2, 100}};
        for (int i = 0; i < steps.length; i++) {
            final byte[] modeHeader = {(byte) steps[i][0], (byte) steps[i][1]};
            radio.schedule(() -> send(sender, 0, 22, 0, modeHeader), 200L * (i + 1), TimeUnit.MILLISECONDS);
        }
    }

    private void sendStatus() {
        byte[] header = new byte[15];
        synchronized (this) {
            header[1] = (byte) pressedButtons;
            pressedButtons = 0;
        }
        header[2] = (byte) model;
        header[3] = (byte) battery;
        header[9] = (byte) pitch;
        header[10] = (byte) (pitch >> 8);
        header[11] = (byte) yaw;
        header[12] = (byte) (yaw >> 8);
        header[13] = (byte) roll;
        header[14] = (byte) (roll >> 8);
        send(1, 0, 19, 0, header);
    }

    private void reply(PacketCodec.Packet request, byte[] payload) {
        send(request.receiverId, request.senderId, request.cmdId, 1, payload);
    }

    /** Notifies the app in 20-byte pieces, as the UART does. */
    private void send(int sender, int receiver, int cmdId, int responseFlag, byte[] payload) {
        PacketCodec.Packet p = new PacketCodec.Packet();
        p.senderId = sender;
        p.receiverId = receiver;
        p.cmdId = cmdId;
        p.responseFlag = responseFlag;
        p.payload = payload;
        byte[] frame = PacketCodec.encode(p);
        for (int offset = 0; offset < frame.length; offset += 20) {
            byte[] piece = new byte[Math.min(20, frame.length - offset)];
            System.arraycopy(frame, offset, piece, 0, piece.length);
            tx.setValue(piece);
            app.onCharacteristicChanged(gatt, tx);
        }
    }
}
