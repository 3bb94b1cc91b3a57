/*
 * Gives callers one shared instance whose send passes a frame to the current CommService, if there
 * is one; the class keeps no state of its own.
 */
package www.promobile.stabilizer.control;

import www.promobile.stabilizer.services.CommService;

/**
 * Hands encoded frames to the Bluetooth link that DeviceManageService holds, through the
 * CommService transport it installed.
 */
public class BluetoothConnectionManager {
    private static BluetoothConnectionManager instance;

    public static BluetoothConnectionManager getInstance() {
        // Locking on the class creates the instance only once, even when several threads ask for
        // it first.
        synchronized (BluetoothConnectionManager.class) {
            if (instance == null) {
                instance = new BluetoothConnectionManager();
            }
            return instance;
        }
    }

    /**
     * Dropped while no CommService exists or the link is not connected.
     */
    public void send(byte[] frame) {
        // Looked up on each send, so it follows a service that was created or has gone away since
        // the last call.
        CommService service = CommService.getInstance();
        if (service != null) {
            service.sendBytes(frame);
        }
    }
}
