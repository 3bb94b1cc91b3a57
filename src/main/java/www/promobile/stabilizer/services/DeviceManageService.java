/*
 * Runs an Android service that owns a Bluetooth LE UART link to the stabilizer device and keeps
 * its connection state in a static string. onCreate registers the instance and reuses or creates
 * the CommService protocol layer. It then builds the UartService and installs two callbacks: an
 * event handler that moves the state from connecting to connected, disconnected or lost, and a
 * transport that lets CommService write and read bytes only while the state reads connected.
 * connect and disconnect start these transitions, the event handler completes them and reports
 * each outcome to the static status listener, and onDestroy closes the link and frees the
 * singleton slot.
 */
package www.promobile.stabilizer.services;

import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import www.promobile.stabilizer.control.HeartbeatManager;
import www.promobile.stabilizer.version.VersionManager;

public class DeviceManageService extends Service {
	/************************************************************************************
	 *  The status of DeviceManageService
	 ************************************************************************************/	
	public static class StatusListener {
		/**
		 * Does nothing by default, so the event handler can report changes before any listener has
		 * been set.
		 */
		public void onStatusChanged(String status) {
			
		}
	}
	/**
	 * Set by onCreate and cleared by onDestroy. A second service instance created meanwhile
	 * returns early and leaves its own uart and protocol fields null.
	 */
	private static DeviceManageService mInstance = null;
	public static DeviceManageService getInstance() {
		return mInstance;
	}
	public static void setStatusListener(StatusListener statusListener) {
		DeviceManageService.statusListener = statusListener;
	}
	/**
	 * Static, so one listener receives the reports of whichever service instance is running.
	 */
	private static StatusListener statusListener = new StatusListener();
	
	/************************************************************************************
	 * Bluetooth Device Manage
	 ************************************************************************************/	
	private static String mBluetoothDeviceAddress = null;
	/**
	 * Shared by every instance and compared by string equality against five values: disconnected,
	 * connecting, connected, disconnecting and lost.
	 */
	private static String ble_device_connect_state = "Ble device disconnected.";

	
	/**
	 * Only the connected state counts, so connecting, disconnecting and lost all return false.
	 */
	public static boolean isConnected() {
		return ble_device_connect_state.equals("Ble device connected.");
	}
	/**
	 * Returns true only when the uart accepted the request, leaving the state at connecting; it
	 * becomes connected only when the service discovery event arrives. Any state but connected,
	 * including connecting or lost, makes a new attempt. Needs onCreate to have set m_uart_service
	 * on this instance.
	 */
	public boolean connect(String deviceAddress) {
		boolean status = false;

		if(ble_device_connect_state.equals("Ble device connected.")) {
			Log.e("DeviceManageService","Device is already connected!");
		} else {
			mBluetoothDeviceAddress = deviceAddress;
			if (m_uart_service.connect(this, mBluetoothDeviceAddress)) {
		        ble_device_connect_state = "Ble device connecting.";
		        status = true;
			} else {
		        ble_device_connect_state = "Ble device disconnected.";
			}
		}
		return status;
	}
	/**
	 * Returns true when a disconnect was requested. The state is set to disconnecting before the
	 * uart call, so that the GATT disconnected event that follows is treated as a requested close
	 * rather than a lost link.
	 */
	public boolean disconnect() {
		boolean status = false;
		if(ble_device_connect_state.equals("Ble device disconnected.")) {
			Log.e("DeviceManageService","Device is already disconnected!");
		} else {
			//Disconnect ble device.
			ble_device_connect_state = "Ble device disconnecting.";
			Log.i("DeviceManageService","ble_device_connect_state = BLE_DEVICE_DISCONNECTING");

			// Called while the link is still up, before the uart disconnect.
			VersionManager.getInstance().prepareDevices(this);
			
			//Disconnect device.
			m_uart_service.disconnect();
			status = true;
		}
		return status;
	}
	
	/************************************************************************************
	 * Service Life Cycle
	 ************************************************************************************/	
	
    /**
     * 代表该服务进程，仅供DeviceManageService调用
     */
    public class LocalBinder extends Binder {
    }	
	
	/*===================================================================================
	 * Service Interface 1:onBind
	 *===================================================================================*/	
    /**
	* the binder to bind the service
	*/    
	@Override
	public IBinder onBind(Intent intent) {
		Log.w("DeviceManageService","in onBind");
		// Every bind gets the same LocalBinder, which adds no methods of its own.
		return m_binder;
	}
    /**
     * the process to bind service
     */
    private LocalBinder m_binder = new LocalBinder();	
	
	/*===================================================================================
	 * Service Interface 2:onCreate
	 *===================================================================================*/			
	private CommService protocolService = null;
	private UartService m_uart_service = null;
	@Override
	public void onCreate() {
		super.onCreate();
		Log.w("DeviceManageService","in onCreate");
		
		//单例：DeviceManageService
		if(mInstance != null) {
			Log.e("DeviceManageService","There has another DeviceManageService!");
			return;
		}
		mInstance = this;
		
		//Create CommService,单例：CommService
        protocolService = CommService.getInstance();
        if(protocolService == null) {
        	protocolService = new CommService();
        	Log.i("DeviceManageService","Create new protocol service.");
        } else {
        	Log.i("DeviceManageService","Protocol service exist, use it.");
        }
        
		//Create Bluetooth Service
        m_uart_service = new UartService((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE));
        // A failed initialize is only logged; the uart object is kept and later connect calls
        // still go to it.
        if (m_uart_service.initialize()) {
            Log.i("DeviceManageService", "m_uart_service.initialize() == true");
		} else {
            Log.i("DeviceManageService", "m_uart_service.initialize() == false");
		}
        m_uart_service.setEventHandler(new UartService.UartEventListener() {
			
			@Override
			public void onStatusReport(String action) {
		        if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")) 
		        {
		            Log.i("DeviceManageService", "ble service connect success.");
		        }
		     
		        //*********************//
		        if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
		        	Log.i("DeviceManageService", "Discovered the gatt service.");
		            // Notifications are enabled first; only then does the state turn connected,
		            // which opens the transport's write and read paths and starts the heartbeat.
		            m_uart_service.enableTxNotifications();
		            
		            ble_device_connect_state = "Ble device connected."; 
			    	
		            //start heartbeat
		            HeartbeatManager.getInstance().start();
		            
		            statusListener.onStatusChanged("Ble device connected.");
		        }
		        
		        //*********************//
		        if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")) 
		        {
		        	// A disconnect that follows disconnect() closes the uart and reports
		        	// disconnected. Any other disconnect, including one during connecting, is
		        	// reported as lost, and the uart is left open.
		        	if(ble_device_connect_state.equals("Ble device disconnecting.")) {
			        	ble_device_connect_state = "Ble device disconnected.";
		                Log.i("DeviceManageService", "ble service disconnect success.");
		                m_uart_service.close();
		                statusListener.onStatusChanged("Ble device disconnected.");
		        	} else {
		        		ble_device_connect_state = "Ble device lost.";
		        		Log.i("DeviceManageService", "ble service connecting lost, retry.");
		        		statusListener.onStatusChanged("Ble device lost.");
		        	}
		        }

		      
		        // Incoming bytes are not handled here; they are left for the transport's read
		        // below.
		        if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) 
		        {
		        }
		        
		        //*********************//	         
		        if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) 
		        {
		        	// A device without the UART service is dropped through the normal disconnect
		        	// path, so its disconnected event is reported as disconnected, not lost.
		        	disconnect();
		        }
			}
		});
        
        // Both calls do nothing unless the uart exists and the state reads connected; write then
        // sends nothing, and read returns null. Separate locks serialize writers and readers
        // independently, so one queue-and-drain pair cannot interleave with another write.
        protocolService.setTransport(new CommService.Transport() {
        	Lock sendLock = new ReentrantLock();
        	Lock receiveLock = new ReentrantLock();
        	
			@Override
			public void write(byte[] buf) {
				if (m_uart_service != null) {
					if(ble_device_connect_state.equals("Ble device connected.")) {
						sendLock.lock();
						m_uart_service.queueTx(buf);
						m_uart_service.drainTxBuffer();
						sendLock.unlock();
					}
				}
			}
			
			@Override
			public byte[] read() {
				byte[] buffer = null;
				if (m_uart_service != null) {
					if(ble_device_connect_state.equals("Ble device connected.")) {
						receiveLock.lock();
						buffer = m_uart_service.readRxBytes();
						receiveLock.unlock();
					}
				}
				return buffer;
			}
		});
	}

	/*===================================================================================
	 * Service Interface 3:OnDestroy()
	 *===================================================================================*/
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w("DeviceManageService","in onDestroy");
		// Cleared so transport calls made after destroy skip the uart. The link is closed, and the
		// next service created takes the place of this one.
		if(m_uart_service != null) {
			m_uart_service.disconnect();
			m_uart_service.close();
			m_uart_service = null;
			ble_device_connect_state = "Ble device disconnected.";
		}
		// Only the registered instance clears the slot, so destroying an instance that returned
		// early leaves the live one in place.
		if (mInstance == this) {
			mInstance = null;
		}
	}

	/**
	 * Return whether the service success to unbind.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.w("DeviceManageService","in onUnbind");
		return super.onUnbind(intent);
	}
	
}
