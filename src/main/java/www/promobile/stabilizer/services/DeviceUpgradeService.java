/*
 * Drives a firmware upgrade of one device over CommService as a state machine that a background
 * thread steps through. startUpgrade stores the device id and file path, sets the step to the link
 * test and starts a thread that calls runUpgradeStep, sleeping about a millisecond between calls.
 * Each step sends one command, blocks on a semaphore until its response callback fires, and then
 * picks the next step. The order is: test the link, read device info, enter upgrade mode unless
 * the device is already in its bootloader, open the file and announce its size, send chunks until
 * the file is exhausted, end the transmission and exit upgrade mode. Success and error both end in
 * the idle step, which closes the file and stops the thread.
 */
package www.promobile.stabilizer.services;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

import www.promobile.stabilizer.g.ByteCodec.AckMessage;
import www.promobile.stabilizer.g.ByteCodec.FramePacket;
import www.promobile.stabilizer.g.ByteCodec.IntMessage;
import www.promobile.stabilizer.g.ByteCodec.OffsetMessage;
import www.promobile.stabilizer.g.ByteCodec.ResultCode;
import www.promobile.stabilizer.g.ByteCodec.SensorMessage;
import www.promobile.stabilizer.g.ByteCodec.SessionInfo;
import www.promobile.stabilizer.g.ByteCodec.StateMessage;
import www.promobile.stabilizer.g.PacketCodec.Packet;

public class DeviceUpgradeService
{
	final String tag = "DeviceUpgradeService";

	
	/**
	 * UPGRADE_STEP_ERR and UPGAREDE_IDLE are the end states; ERR always moves on to UPGAREDE_IDLE
	 * on the next loop.
	 */
	public enum UpgradeStep {
		UPGRADE_STEP_REQUEST_DEV_TEST_ENV,
		UPGRADE_STEP_REQUEST_DEV_STATE,
		UPGRADE_STEP_REQUEST_DEV_ENTER_UPGRADE,
		UPGRADE_STEP_REQUEST_TRANSMIT_START,
		UPGRADE_STEP_REQUEST_TRANSMIT,
		UPGRADE_STEP_REQUEST_TRANSMIT_END,
		UPGRADE_STEP_REQUEST_DEV_EXIT_UPGRADE,
		UPGRADE_STEP_ERR,
		UPGAREDE_IDLE,
	}

	/**
	 * Receives a step plus a progress value on a scale of 0 to 1000; this default ignores both.
	 */
	public static class ProgressListener{
		public void onProgress(UpgradeStep state, int progress){
		}
	}
	
	
	/**
	 * Current step of the running upgrade; UPGAREDE_IDLE means no run has started or the last one
	 * has finished.
	 */
	private UpgradeStep step = UpgradeStep.UPGAREDE_IDLE;
	
	private ServiceThread serviceThread = null;

	/**
	 * Loops until stopThread clears running, and only the idle step does that, so each started
	 * thread runs until its upgrade ends in success or error.
	 */
	private class ServiceThread extends Thread {
		public boolean running = true;
		
		public void stopThread () {
			running = false;
		}
		
		@Override
		public void run() {
			while (running) {
				runUpgradeStep();
				try {
					sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d(tag, "serviceThread stop.");
		}
	}
	
	/**
	 * Default receiver id; startUpgrade overwrites it before any command is sent.
	 */
	private int deviceId = 0x0f;
	private String firmwarePath = null;
	
	private InputStream firmwareStream = null;
	private long firmwareSize = 0;
	private long transmittedBytes = 0;
	
	/**
	 * Taken from the device's transmit-start reply; readFirmwareChunk allocates a buffer of this
	 * size for every chunk.
	 */
	private int packageSizeMax = 0;
	/**
	 * Index and sequence both restart at 0 on transmit start and advance together after each chunk
	 * the device accepts.
	 */
	private int packageIndex = 0;
	private int packageSequence = 0;
	
	/**
	 * Each response field is cleared before its request and set by the callback on another thread;
	 * its request method reads it only after the semaphore is released.
	 */
	private SensorMessage firmwareResponse;
	private SessionInfo deviceInfo;
	private ResultCode enterUpgradeResponse;
	private OffsetMessage transmitStartResponse;
	private StateMessage transmitEndResponse;
	private AckMessage exitUpgradeResponse;

	private ProgressListener progressListener = null;
	
	/**
	 * Resets every field to its initial value and installs a listener that does nothing, so steps
	 * can report progress before setProgressListener is called.
	 */
	public DeviceUpgradeService() {
		super();
    	
		this.step = UpgradeStep.UPGAREDE_IDLE;
		serviceThread = null;
		deviceId = 0x0f;
		firmwarePath = null;
		firmwareStream = null;
		firmwareSize = 0;
		transmittedBytes = 0;
		packageSizeMax = 0;
		packageIndex = 0;
		packageSequence = 0;
		progressListener = null;
		
        Log.d(tag, "DeviceUpgradeService create()");
        progressListener = new ProgressListener();
	}
	
	
	/**
	 * Sends one chunk as command 7 and waits. A success reply with the matching sequence is kept
	 * and releases the wait. A reply with another sequence makes the callback return 1, which the
	 * inline note marks as a resend, and the wait goes on. Any other code releases the wait with
	 * firmwareResponse null, so the caller gets null.
	 */
	private SensorMessage sendFirmwarePackage(int deviceId, int packageSequence, int packageIndex,
		byte[] data) {
		final int packageSequnceLocal = packageSequence;
		final Semaphore done = new Semaphore(0);

    	CommService protocolService = CommService.getInstance();
		Packet p = new Packet();
    	
    	firmwareResponse = null;

		p.payload = new FramePacket(packageSequence,packageIndex,data).toBytes();
		p.responseFlag = 0;
		p.cmdId = 7;
		p.receiverId = deviceId;
		p.senderId = 0x00;
			
		protocolService.sendCommand(p, new CommService.ResponseCallback() {
			@Override
			public int handle(Packet p, int code) {
		    	if (code == 1) {
		    		firmwareResponse = new SensorMessage(p.payload);
	    			
	    			if(firmwareResponse != null ) {
	    				if(firmwareResponse.packageSequence == packageSequnceLocal) { 
		    				done.release();
		    			} else {
		    				firmwareResponse = null;
		    		    	return 1; //Add a resend task
		    			}
		    		} else {
	    				firmwareResponse = null;
	    		    	return 1; //Add a resend task
		    		}
		    	} else {
		    		done.release();
			    	Log.d(tag, "getDeviceStatus: Semaphore error  " + code);
		    	}
		    	return 0;
			}
		}, 5, 500);
		
		try {
		    done.acquire();
		} catch (InterruptedException e) {
		    e.printStackTrace();
	    	Log.d(tag, "getDeviceStatus: Semaphore error");
		}
		return firmwareResponse;
	}
		
	/**
	 * Sends command 4 with no payload. Every callback call releases the wait, so the result is
	 * null unless the code was 1.
	 */
	private SessionInfo requestDeviceInfo(int deviceId) {
		final Semaphore done = new Semaphore(0);

    	CommService protocolService = CommService.getInstance();
		Packet p = new Packet();
    	
    	deviceInfo = null;

		p.payload = null;
		p.responseFlag = 0;
		p.cmdId = 4;
		p.receiverId = deviceId;
		p.senderId = 0x00;
			
		protocolService.sendCommand(p, new CommService.ResponseCallback() {
			@Override
			public int handle(Packet p, int code) {
		    	if (code == 1) {
    		    	deviceInfo = new SessionInfo(p.payload);
	    			Log.d(tag,"Device requestAck get. device_id = " + p.senderId 
	    						+  " firmware version = " + deviceInfo.firmwareVersion 
	    						+ " product_code = " + new String(deviceInfo.productCode));
		    	} else {
			    	Log.d(tag, "getDeviceStatus:" + (code == 0));
		    	}
		    	done.release();
		    	return 0;
			}
		}, 5, 500);
		
		try {
		    done.acquire();
		} catch (InterruptedException e) {
		    e.printStackTrace();
	    	Log.d(tag, "getDeviceStatus: Semaphore error");
		}
		return deviceInfo;
	}
	
	//TODO:add "if(!file.canRead()" 
	private boolean openFirmware() {
		boolean status = false;
		
		if(firmwarePath != null) {
			File file = new File(firmwarePath);
			
			if(!file.exists()) {
				Log.e(tag, "Firmware not exist.");
				status = false;
			} else {
				// The first 64 bytes of the file are a header and are not transmitted.
				firmwareSize = file.length() - 64;
				Log.e(tag, "Firmware size = " + firmwareSize);
				
				try {
					firmwareStream = new FileInputStream(firmwarePath);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					firmwareStream = null;
				}
				
				if(firmwareStream != null) {
			        try {
						firmwareStream.skip(64);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				status = (firmwareStream != null);
			}
		}

		return status;
	}
	
	/**
	 * Sends command 5 with no payload; the result is the parsed reply on code 1, otherwise null.
	 */
	private ResultCode requestEnterUpgrade(int deviceId) {
		final Semaphore done = new Semaphore(0);

    	CommService protocolService = CommService.getInstance();
		Packet p = new Packet();
    	
    	enterUpgradeResponse = null;

		p.payload = null;
		p.responseFlag = 0;
		p.cmdId = 5;
		p.receiverId = deviceId;
		p.senderId = 0x00;
			
		protocolService.sendCommand(p, new CommService.ResponseCallback() {
			@Override
			public int handle(Packet p, int code) {
		    	if (code == 1) {
		    	    enterUpgradeResponse = new ResultCode(p.payload);
		    	}
			   	done.release();
			   	return 0;
			}
		}, 5, 500);
		
		try {
		    done.acquire();
		} catch (InterruptedException e) {
		    e.printStackTrace();
	    	Log.d(tag, "getDeviceStatus: Semaphore error");
		}
		return enterUpgradeResponse;
	}
	
	/**
	 * Reads up to packageSizeMax bytes and returns a copy trimmed to the count read. End of file
	 * (-1) becomes an empty array, which the transmit step treats as the end, and an IOException
	 * returns null. A read can return fewer bytes than asked, for example 200 of 256, and that
	 * shorter chunk is sent as it is.
	 */
	private byte[] readFirmwareChunk() {
		int packageSize = packageSizeMax;
		byte[] buf = new byte[packageSize];
		byte[] ret = null;
		
		try {
			packageSize = firmwareStream.read(buf, 0, buf.length);
			packageSize = (packageSize < 0)?0:packageSize;
		} catch (IOException e) {
			e.printStackTrace();
			ret = null;
			return ret;
		}
		
		ret = new byte[packageSize];
		System.arraycopy(buf, 0, ret, 0, ret.length);
		return ret;
	}
	
	/**
	 * Sends command 6 whose payload is the header-less size as an int. Its last argument is 2000
	 * where the other requests pass 500; the result is null unless the code was 1.
	 */
	private OffsetMessage requestTransmitStart(int deviceId) {
		final Semaphore done = new Semaphore(0);

    	CommService protocolService = CommService.getInstance();
		Packet p = new Packet();
    	
    	transmitStartResponse = null;

		p.payload = new IntMessage((int) firmwareSize).toBytes();
		p.responseFlag = 0;
		p.cmdId = 6;
		p.receiverId = deviceId;
		p.senderId = 0x00;
			
		protocolService.sendCommand(p, new CommService.ResponseCallback() {
			@Override
			public int handle(Packet p, int code) {
		    	if (code == 1) {
		    		transmitStartResponse = new OffsetMessage(p.payload);
		    	}
			    done.release();
			    return 0;
			}
		}, 5, 2000);
		
		try {
		    done.acquire();
		} catch (InterruptedException e) {
		    e.printStackTrace();
	    	Log.d(tag, "getDeviceStatus: Semaphore error");
		}
		return transmitStartResponse;
	}
	
	/**
	 * Performs one step per call and sets the next one. Because the request methods block, a
	 * single call can last as long as CommService keeps retrying.
	 */
	private void runUpgradeStep() {
		SessionInfo requestAck = null;
		ResultCode enterUpgradeResp = null;
		OffsetMessage startTransmitResp = null;
		SensorMessage transmitResp = null;
		byte[] chunk = null;
		StateMessage transmitEndMsg = null;
		AckMessage exitUpgradeMsg = null;
		
		switch(step) {
		case UPGRADE_STEP_REQUEST_DEV_TEST_ENV:
			Log.d(tag,"UPGRADE_STEP_REQUEST_DEV_TEST_ENV");
			// A failed link test skips every device command and goes straight to the error step.
			if(CommService.getInstance().testConnectionQuality(deviceId)) {
				Log.d(tag,"Comunication test ok.");
				step = UpgradeStep.UPGRADE_STEP_REQUEST_DEV_STATE;
			} else {
				Log.d(tag,"Comunication test faild.");
				step = UpgradeStep.UPGRADE_STEP_ERR;
			}
			break;
			
			
		case UPGRADE_STEP_REQUEST_DEV_STATE:
			Log.d(tag,"UPGRADE_STEP_REQUEST_DEV_STATE");
			progressListener.onProgress(UpgradeStep.UPGRADE_STEP_REQUEST_DEV_STATE, 0);
			//04 DEVICE_INFO_REQUEST
			requestAck = requestDeviceInfo(deviceId);
			
			if(requestAck != null) {
				
				//If device already in upgrade environment, 
				//skip enter upgrade mode, and transmit firmware.
				Log.d(tag,"Get device requestAck success.");
				// A device already in its bootloader skips the enter-upgrade command and goes
				// straight to transmit start.
				if(!requestAck.inBootloader)
					step = UpgradeStep.UPGRADE_STEP_REQUEST_DEV_ENTER_UPGRADE;
				else
					step = UpgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT_START;
			} else {
				step = UpgradeStep.UPGRADE_STEP_ERR;
			}
			
			break;
			
		case UPGRADE_STEP_REQUEST_DEV_ENTER_UPGRADE:
			Log.d(tag,"UPGRADE_STEP_REQUEST_DEV_ENTER_UPGRADE");
			//05 ENTER_UPGRADE_REQUEST,
			enterUpgradeResp = requestEnterUpgrade(deviceId);
			
			if(enterUpgradeResp != null) {
				Log.d(tag,"Get device requestAck success.");
				
				//Enter upgrade environment is an object state, delay 500ms to wait state change.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				step = UpgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT_START;
			} else {
				step = UpgradeStep.UPGRADE_STEP_ERR;
			}
			break;
			
		case UPGRADE_STEP_REQUEST_TRANSMIT_START:
			Log.d(tag,"UPGRADE_STEP_REQUEST_TRANSMIT_START");
			progressListener.onProgress(UpgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT_START, 0);
			// The file is opened before transmit start, because that request carries the size that
			// openFirmware computes.
			if(!openFirmware()) {
				step = UpgradeStep.UPGRADE_STEP_ERR;
			} else {
				startTransmitResp = requestTransmitStart(deviceId);
				if(startTransmitResp != null) {
					Log.d(tag,"Start transmit firmware success.");
					// The device sets the chunk size, and the counters restart here, so a new run
					// never reuses the last run's index.
					packageSizeMax = startTransmitResp.maxPackageSize;
					
					//Reset transmit arguments.
					packageIndex = 0;
					packageSequence = 0;
					transmittedBytes = 0;
					Log.d(tag,"m_package_size_max = " + packageSizeMax);
					step = UpgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT;
				} else {
					step = UpgradeStep.UPGRADE_STEP_ERR;
				}

			}
			break;
		case UPGRADE_STEP_REQUEST_TRANSMIT:
			Log.d(tag,"UPGRADE_STEP_REQUEST_TRANSMIT");
			//07 FIRMWARE_TRANSMIT_DATA
			//read package from firmware
			chunk = readFirmwareChunk();
			// An empty chunk ends the transfer; null is a failed read.
			if(chunk == null) {
				step = UpgradeStep.UPGRADE_STEP_ERR;
			} else if(chunk.length > 0){
				//If bytes transmit ok, then update sequnce and package_index.
				transmitResp = sendFirmwarePackage(deviceId,packageSequence,packageIndex,chunk);
				
				if(transmitResp != null) {
					Log.d(tag,"Device return  code = " + transmitResp.kind + " m_package_sequnce = " + packageSequence + " m_package_index = " + packageIndex + " m_receive_index = " + transmitResp.receivedIndex);
					
					// A nonzero kind fails the run only when the device's receivedIndex is not
					// past the local index. When it is ahead, for example index 3 and
					// receivedIndex 4, the chunk counts as delivered and the counters advance as
					// on success.
					if(transmitResp.kind != 0) {
						if(packageIndex >= transmitResp.receivedIndex) {//If error, check the code and index.
							Log.d(tag,"Device return error code = " + transmitResp.kind);
							step = UpgradeStep.UPGRADE_STEP_ERR;
						} else {
							Log.i(tag,"Device return error code = " + transmitResp.kind + " m_package_index = " + packageIndex + " m_receive_index = " + transmitResp.receivedIndex);
							packageSequence ++;	
							packageIndex ++;	
							transmittedBytes += chunk.length;
							// Progress in tenths of a percent: with 512 of 1024 bytes sent, 512 *
							// 1000 / 1024 gives 500. transmittedBytes is a long, so the product is
							// computed in long arithmetic.
							progressListener.onProgress(UpgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT, (int) (transmittedBytes * 1000 / firmwareSize));
						}
					} else {
						packageSequence ++;	
						packageIndex ++;	
						transmittedBytes += chunk.length;
						
					progressListener.onProgress(UpgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT, (int) (transmittedBytes * 1000 / firmwareSize));
					}
				} else {
					step = UpgradeStep.UPGRADE_STEP_ERR;
				}
			} else {
				// An empty chunk means the stream is exhausted; a file holding only its header
				// reaches this on the first call.
				Log.d(tag,"Firmware transmit end.");
				step = UpgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT_END;
			}
			break;
		case UPGRADE_STEP_REQUEST_TRANSMIT_END:
			Log.d(tag,"UPGRADE_STEP_REQUEST_TRANSMIT_END");
			progressListener.onProgress(UpgradeStep.UPGRADE_STEP_REQUEST_TRANSMIT_END , 0);
			//08 END_TRANSMIT_REQUEST,
			transmitEndMsg = requestTransmitEnd(deviceId);
			if(transmitEndMsg != null) {
				// Only a reply value of 0 counts as success; any other value, or no reply, fails
				// the run.
				if(transmitEndMsg.value == 0) {
					Log.d(tag,"Transmit end success.");
					step = UpgradeStep.UPGRADE_STEP_REQUEST_DEV_EXIT_UPGRADE;
				} else {
					step = UpgradeStep.UPGRADE_STEP_ERR;
				}
			} else {
				step = UpgradeStep.UPGRADE_STEP_ERR;
			}
			break;
		case UPGRADE_STEP_REQUEST_DEV_EXIT_UPGRADE:
			Log.d(tag,"UPGRADE_STEP_REQUEST_DEV_EXIT_UPGRADE");
			// 1000 is reported before the exit request, so the listener sees full progress even if
			// that request then fails.
			progressListener.onProgress(UpgradeStep.UPGRADE_STEP_REQUEST_DEV_EXIT_UPGRADE , 1000);
			//09 EXIT_UPGRADE_REQUEST,
			exitUpgradeMsg = requestExitUpgrade(deviceId);
			if(exitUpgradeMsg != null) {
				if(exitUpgradeMsg.value == 0) {
					Log.d(tag,"Exit upgrade mode success.");
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					step = UpgradeStep.UPGAREDE_IDLE;
				} else {
					step = UpgradeStep.UPGRADE_STEP_ERR;
				}
			} else {
				step = UpgradeStep.UPGRADE_STEP_ERR;
			}
			break;
		case UPGRADE_STEP_ERR:
			Log.d(tag,"UPGRADE_STEP_ERR");
			// The listener sees ERR and then, on the next loop, UPGAREDE_IDLE, so the idle report
			// alone does not tell success from failure.
			progressListener.onProgress(UpgradeStep.UPGRADE_STEP_ERR , 1000);
			step = UpgradeStep.UPGAREDE_IDLE;
			break;
		case UPGAREDE_IDLE:
			// Reached at the end of every run, successful or failed, so the file is closed on both
			// paths.
			progressListener.onProgress(UpgradeStep.UPGAREDE_IDLE , 1000);
			// Every run ends here, so the firmware file is closed here.
			if(firmwareStream != null) {
				try {
					firmwareStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The loop in run ends after this call returns, and startUpgrade can start a new run
			// once the thread is no longer alive.
			serviceThread.stopThread();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends command 8 with no payload; the result is null unless the code was 1.
	 */
	private StateMessage requestTransmitEnd(int deviceId) {
		final Semaphore done = new Semaphore(0);

    	CommService protocolService = CommService.getInstance();
		Packet p = new Packet();
    	
    	transmitEndResponse = null;

		p.payload = null;
		p.responseFlag = 0;
		p.cmdId = 8;
		p.receiverId = deviceId;
		p.senderId = 0x00;
			
		protocolService.sendCommand(p, new CommService.ResponseCallback() {
			@Override
			public int handle(Packet p, int code) {
		    	if (code == 1) {
		    		transmitEndResponse = new StateMessage(p.payload);
		    	}
			   	done.release();
			   	return 0;
			}
		}, 5, 500);
		
		try {
		    done.acquire();
		} catch (InterruptedException e) {
		    e.printStackTrace();
	    	Log.d(tag, "getDeviceStatus: Semaphore error");
		}
		return transmitEndResponse;
	}
	
	/**
	 * Sends command 9 with no payload; the result is null unless the code was 1.
	 */
	private AckMessage requestExitUpgrade(int deviceId) {
		final Semaphore done = new Semaphore(0);

    	CommService protocolService = CommService.getInstance();
		Packet p = new Packet();
    	
    	exitUpgradeResponse = null;

		p.payload = null;
		p.responseFlag = 0;
		p.cmdId = 9;
		p.receiverId = deviceId;
		p.senderId = 0x00;
			
		protocolService.sendCommand(p, new CommService.ResponseCallback() {
			@Override
			public int handle(Packet p, int code) {
		    	if (code == 1) {
		    		exitUpgradeResponse = new AckMessage(p.payload);
		    	}
			    done.release();
			    return 0;
			}
		}, 5, 500);
		
		try {
		    done.acquire();
		} catch (InterruptedException e) {
		    e.printStackTrace();
	    	Log.d(tag, "getDeviceStatus: Semaphore error");
		}
		return exitUpgradeResponse;
	}
	
    //Set upgrade update listener.
	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}
	
	//Function to start upgrade, the return is depand on current state.
	public boolean startUpgrade(int deviceId, String firmwarePath) {
		// Returns true only when a new worker thread was started; the id and path are stored
		// first, since every step reads them from the fields.
		boolean status = true;

		//If current Upgrade state not in UPGAREDE_IDLE and UPGRADE_STEP_ERR, 
		//or the last worker still runs (it reports ERR, then IDLE, before it ends),
		//return false and do nothing.
		if(((step != UpgradeStep.UPGAREDE_IDLE) && 
		   (step != UpgradeStep.UPGRADE_STEP_ERR))
		   || (serviceThread != null && serviceThread.isAlive()))
		{
			status = false;
			
		} else {
			this.deviceId = deviceId;
			this.firmwarePath = firmwarePath;
			this.step = UpgradeStep.UPGRADE_STEP_REQUEST_DEV_TEST_ENV;
				
			serviceThread = new ServiceThread();
			serviceThread.start();
		}

		
		return status;
	}
	
    @Override
    protected void finalize() throws Throwable {
    	// Clears the loop flag, so the worker stops after its current step.
    	serviceThread.running = false;
    	Log.d(tag, "DeviceUpgradeService finalize()");
    	
    	super.finalize();
    }
}
