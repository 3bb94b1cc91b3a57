/*
 * Keeps a once-per-second heartbeat (command 20, receiver 6) going on a background thread while
 * the device is connected, and answers the device's command-19 attitude reports. start sets the
 * running flag, builds a new command-19 callback in place of the old one, and launches a loop that
 * registers that callback and sends the heartbeat each second. stop or a lost connection clears
 * the flag and ends the loop. Each command-19 packet is decoded into a StabilizerHeader, passed to
 * the AttitudeListener given to setListener, and acknowledged. getInstance returns the one shared
 * instance.
 */
package www.promobile.stabilizer.control;

import android.util.Log;

import java.util.Timer;

import www.promobile.stabilizer.g.ByteCodec.StabilizerHeader;
import www.promobile.stabilizer.g.PacketCodec.Packet;
import www.promobile.stabilizer.services.CommService;
import www.promobile.stabilizer.services.DeviceManageService;

/**
 * 心跳包管理器
 */
public class HeartbeatManager {

    private static HeartbeatManager instance;
    /**
     * Written by start, stop and the worker loop, and read by the loop and isRunning from other
     * threads, hence volatile.
     */
    private volatile boolean running = true;
    // The loop that start started last. An older loop ends at its next pass.
    private volatile Thread heartbeatThread;
    private Timer heartbeatTimer;
    private AttitudeListener listener;

    /**
     * Static, so the next registerStatusHandler call can find and unregister the callback built by
     * the previous one.
     */
    private static CommService.MessageCallback statusHandler;

    /**
     * 获取单例
     */
    public static HeartbeatManager getInstance() {
        synchronized (HeartbeatManager.class) {
            if (instance == null) {
                instance = new HeartbeatManager();
            }
            return instance;
        }
    }

    /**
     * 注册数据包点、状态接收事件
     */
    private void registerStatusHandler() {
        // Drop the previous handler so that repeated start calls leave only one command-19
        // callback registered.
        if (statusHandler != null) {
            Log.i("ble-status", "handler!=null");
            CommService.getInstance().unregisterHandler(statusHandler);
        }

        statusHandler = new CommService.MessageCallback(19, 0) {
            @Override
            public int handle(Packet p) {

                if (heartbeatTimer != null) {
                    heartbeatTimer.cancel();
                }
                heartbeatTimer = new Timer();

                StabilizerHeader sh = new StabilizerHeader(p.payload);

                // Called with no null check, so setListener must run before the first command-19
                // packet arrives.
                listener.onAttitude(sh);

                Log.i("ble-status", "CommProtocolCmd.pitch:" + sh.pitch + "   yaw:" + sh.yaw + " roll:" + sh.roll);
                // 应答：交换收发方
                Packet resp = new Packet();
                resp.payload = null;
                // The reply carries no payload and responseFlag 1, whereas the outgoing heartbeat
                // uses 0.
                resp.responseFlag = 1;
                resp.cmdId = 19;
                resp.receiverId = p.senderId;
                resp.senderId = p.receiverId;
                CommService.getInstance().sendFrame(resp);

                return 0;
            }
        };
    }

    public void setListener(AttitudeListener listener) {
        this.listener = listener;
    }

    /**
     * 启动心跳
     */
    public void start() {
        // Set before the thread starts so the first loop check passes; this also restarts the
        // heartbeat after stop or after a lost connection.
        running = true;
        registerStatusHandler();
        heartbeatThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Built once and resent unchanged on every pass.
                final Packet packet = new Packet();
                packet.payload = null;
                packet.responseFlag = 0;
                packet.cmdId = 20;
                packet.receiverId = 6;
                packet.senderId = 0;
                Log.i("ble-status", "start");
                // Registration happens on the worker thread, so the callback may not be registered
                // yet when start returns.
                CommService.getInstance().registerHandler(statusHandler);
                while (running && heartbeatThread == Thread.currentThread()) {
                    Log.i("ble-status", "running!");
                    if (DeviceManageService.isConnected()) {
                        Log.i("HeartBeatConnection", "Send heart beat cmd!");
                        CommService.getInstance().sendFrame(packet);
                    } else {
                        // A lost connection ends the loop and isRunning turns false. start must
                        // be called again to resume.
                        running = false;
                    }
                    // The flag is checked only once per pass, so stop takes effect after at most
                    // one 1000 ms sleep. An interrupt is only logged and the loop goes on.
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        heartbeatThread.start();


    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Only clears the flag. The command-19 callback stays registered.
     */
    public void stop() {
        running = false;
    }

    public interface AttitudeListener {
        void onAttitude(StabilizerHeader sh);
    }

}
