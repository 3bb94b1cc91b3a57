/*
 * Routes framed packets between the app and a byte transport. A background thread polls the
 * transport about every 5 ms and feeds the bytes to PacketCodec. Each complete frame comes back
 * through onFrameReceived. That method first matches the frame against the queue of pending
 * requests; otherwise it passes the frame to the first registered MessageCallback with the same
 * cmdId and response flag. The same thread ticks pending requests, resending them on timeout until
 * their retries run out, then reports failure with a null frame and status 0. The pending queue is
 * only touched while holding the one-permit semaphore.
 */
package www.promobile.stabilizer.services;

import android.util.Log;

import java.util.concurrent.Semaphore;

import www.promobile.stabilizer.g.PacketCodec;
import www.promobile.stabilizer.g.ByteCodec.SessionInfo;

public class CommService {
    /**
     * Set by the first constructor call only; a later construction logs an error and leaves its
     * own codec and poll thread null.
     */
    private static CommService instance = null;
    private PacketCodec codec = null;
    private PollThread pollThread = null;
    private Transport transport = null;
    /**
     * Head of a singly linked FIFO of requests awaiting a response, linked through
     * PendingRequest.next.
     */
    private PendingRequest pendingHead = null;
    /**
     * Volatile because the poll thread walks the handler list without taking the monitor that
     * guards register and unregister.
     */
    private volatile MessageCallback handlerHead = null;
    /**
     * One-permit semaphore used as a mutex around pendingHead, taken by callers of sendCommand as
     * well as by the poll thread.
     */
    private final Semaphore lock = new Semaphore(1);

    public CommService() {
        if (instance != null) {
            Log.e("ProtocolService", "protocol service init error, there has another handle exist!");
            return;
        }
        instance = this;
        codec = new PacketCodec();
        // Frames completed by codec.feed arrive here on the poll thread, so onFrameReceived and
        // every callback it fires run on that thread.
        codec.setFrameListener(new PacketCodec.FrameListener() {
            @Override
            public void onFrame(byte[] bytes, int length) {
                onFrameReceived(bytes, length);
            }
        });
        // Started once and never stopped; until setTransport supplies a transport it only sleeps.
        pollThread = new PollThread();
        pollThread.start();
    }

    public static CommService getInstance() {
        if (instance == null) {
            Log.e("ProtocolService", "No service.");
        }
        return instance;
    }

    /**
     * Only queues the request and always returns 0; the frame goes out on the next tick.
     * numberOfRetries counts total transmissions: with 1 and 200 the frame is sent once, and if no
     * response comes, the callback gets status 0 after 40 ticks of 5 ms. With 0 it is never sent
     * and fails on the first tick.
     */
    public int sendCommand(PacketCodec.Packet cmdFrame, final ResponseCallback rspHandler, int numberOfRetries, int timeoutMsec) {
        PendingRequest pendingRequest = new PendingRequest(cmdFrame, rspHandler, numberOfRetries, timeoutMsec);
        enqueue(pendingRequest);
        return 0;
    }

    /**
     * Appends at the tail, and dispatch stops at the first match, so among handlers with equal
     * cmdId and flag only the earliest registered one receives frames.
     */
    public synchronized void registerHandler(final MessageCallback messageHandler) {
        // Cleared, as a handler unregistered earlier still points to its old successor.
        messageHandler.next = null;
        if (handlerHead == null) {
            handlerHead = messageHandler;
        } else {
            MessageCallback p = handlerHead;
            while (p.next != null) {
                p = p.next;
            }
            p.next = messageHandler;
        }
    }

    /**
     * Returns false when the handler is not in the list; the removed handler keeps its own next
     * link.
     */
    public synchronized boolean unregisterHandler(final MessageCallback messageHandler) {
        if (handlerHead == null) {
            return false;
        }
        if (handlerHead == messageHandler) {
            handlerHead = handlerHead.next;
        } else {
            MessageCallback p = handlerHead;
            MessageCallback q = handlerHead.next;
            while (q != null) {
                if (q != messageHandler) {
                    p = q;
                    q = q.next;
                } else {
                    break;
                }
            }
            // q is null here when the walk reached the end without finding the handler.
            if (q == messageHandler) {
                p.next = q.next;
            } else {
                //not find it in the list
                return false;
            }
        }
        return true;
    }

    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    /**
     * remainingTimeout 0 makes the next tickPending send the frame at once, and appending at the
     * tail keeps requests sent in the order queued.
     */
    private void enqueue(final PendingRequest req) {
        req.next = null;
        req.remainingTimeout = 0;
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (pendingHead == null) {
            pendingHead = req;
        } else {
            PendingRequest curr = pendingHead;
            while (curr.next != null) {
                curr = curr.next;
            }
            curr.next = req;
        }
        lock.release();
    }

    /**
     * Byte 2 holds senderId in its low nibble and receiverId in its high nibble. Byte 3 holds
     * cmdId in 7 bits with the response flag on top, so 0x84 gives cmdId 4 as a response. The
     * payload runs from byte 5 up to, but not including, the last byte: length 10 gives 4 bytes,
     * length 6 gives none.
     */
    private void onFrameReceived(byte[] buffer, int length) {
        // Keeps the payload size, length minus OVERHEAD, from going negative and the copy from
        // reading past the buffer.
        if (buffer == null || length < PacketCodec.OVERHEAD || length > buffer.length) {
            Log.e("ProtocolService", "invalid frame length: " + length);
            return;
        }
        PacketCodec.Packet frame = new PacketCodec.Packet();
        byte id = buffer[2];
        frame.senderId = id & 0x0f;
        frame.receiverId = (id >> 4) & 0x0f;
        id = buffer[3];
        frame.cmdId = id & 0x7f;
        frame.responseFlag = ((id & 0x80) == 0x80) ? 1 : 0;
        frame.payload = new byte[length - PacketCodec.OVERHEAD];
        System.arraycopy(buffer, 4 + 1, frame.payload, 0, frame.payload.length);
        PendingRequest curr = null;
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A response matches the first pending request with the same cmdId, swapped sender and
        // receiver ids, and the response flag set. A request from 0 to 3 with cmdId 4 is answered
        // by a frame with byte 2 equal to 0x03 and byte 3 equal to 0x84.
        if (pendingHead != null) {
            curr = pendingHead;
            while (curr != null) {
                //check if this is a response
                ResponseCallback rspHandler = curr.handler;
                if ((curr != null)
                        && (curr.frame.cmdId == frame.cmdId) &&
                        (curr.frame.receiverId == frame.senderId) &&
                        (curr.frame.senderId == frame.receiverId) &&
                        frame.responseFlag == 1) {
                    // The callback runs while lock is held, so it must not call sendCommand on
                    // this thread. A return of 0 retires the request; any other value leaves it
                    // queued to time out and retry.
                    if (rspHandler.handle(frame, 1) == 0) {
                        removePending(curr);
                    }
                    // A frame that answers a request is not offered to message handlers.
                    lock.release();
                    return;
                }
                curr = curr.next;
            }
        }
        lock.release();

        //check if this is requested packet from other devices
        MessageCallback messageCallback = handlerHead;
        while (messageCallback != null) {
            if ((messageCallback.cmdId == frame.cmdId) &&
                    (messageCallback.responseFlag == frame.responseFlag)) {
                messageCallback.handle(frame);
                break;
            }
            messageCallback = messageCallback.next;
        }
    }

    /**
     * Each tick subtracts elapsedMsec from a running timer. When the timer reaches zero, the frame
     * is resent and the timer reset to timeoutMs if retries remain. Otherwise the callback gets
     * null with status 0 and the request is dropped.
     */
    private void tickPending(int elapsedMsec) {
        PendingRequest next = null;
        try {
            lock.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (pendingHead != null) {
            next = pendingHead;
            while (next != null) {
                PendingRequest curr = next;
                next = next.next;
                ResponseCallback handler = curr.handler;
                if (curr.remainingTimeout > 0) {
                    curr.remainingTimeout -= elapsedMsec;
                }
                if (curr.remainingTimeout <= 0) {
                    if (curr.retriesLeft <= 0) {
                        //remove from pending queue
                        handler.handle(null, 0);
                        removePending(curr);
                        break;
                    } else {
                        curr.retriesLeft--;
                        Log.e("ProtocolService", "requestCmdProcess: cmd_id = " + curr.frame.cmdId +
                                " id_receiver = " + curr.frame.receiverId +
                                " retry = " + curr.retriesLeft);
                        sendFrame(curr.frame);
                        curr.remainingTimeout = curr.timeoutMs;
                    }
                }
            }
        }
        lock.release();
    }

    /**
     * Caller must hold lock and pass a request taken from the queue.
     */
    private void removePending(PendingRequest request) {
        if (pendingHead == request) {
            pendingHead = pendingHead.next;
        } else {
            PendingRequest p = pendingHead;
            PendingRequest q = p.next;
            while (q != null) {
                if (q == request) {
                    break;
                }
                p = q;
                q = q.next;
            }
            if (q == request) {
                p.next = q.next;
            }
        }
    }

    /**
     * Encodes and writes at once without queuing, so there is no retry or response matching.
     */
    public void sendFrame(PacketCodec.Packet cmdFrame) {
        sendBytes(PacketCodec.encode(cmdFrame));
    }

    /**
     * Writes an already encoded frame to the transport.
     */
    public void sendBytes(byte[] frameBytes) {
        // With no transport set, the bytes are dropped.
        if (transport != null) {
            transport.write(frameBytes);
        }
    }

    private class PollThread extends Thread {
        private boolean running;

        public PollThread() {
            this.running = true;
        }

        @Override
        public void run() {
            super.run();
            while (running) {
                // Timeouts advance only while a transport is set, so until then queued requests
                // neither send nor expire.
                if(transport != null) {
                    byte[] readBuffer = transport.read();
                    if ((null != readBuffer) && (0 != readBuffer.length)) {
                        codec.feed(readBuffer);
                    }
                    // The nominal 5 ms sleep is used as elapsed time regardless of how long read
                    // took, so timeouts count ticks rather than wall time.
                    tickPending(5);
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Blocks the caller until the cmdId 4 request to deviceID is answered or times out. The
     * callback releases statusGet in both cases, and the method returns null on timeout. It must
     * not run on the poll thread, which delivers that callback.
     */
    private SessionInfo getDeviceStatus(int deviceID) {
        final Semaphore statusGet = new Semaphore(0);
        CommService service = getInstance();
        PacketCodec.Packet cmdFrame = new PacketCodec.Packet();
        // One-element array so the anonymous callback can store its result through an effectively
        // final local.
        final SessionInfo[] sessionInfo = {null};
        cmdFrame.payload = null;
        cmdFrame.responseFlag = 0;
        cmdFrame.cmdId = 4;
        cmdFrame.receiverId = deviceID;
        cmdFrame.senderId = 0;

        service.sendCommand(cmdFrame, new ResponseCallback() {
            @Override
            public int handle(PacketCodec.Packet rspFrame, final int statusCode) {
                if (statusCode == 1) {
                    sessionInfo[0] = new SessionInfo(rspFrame.payload);
                    Log.d("ProtocolService", "Device status get. device_id = " + rspFrame.senderId + " firmware version = " + sessionInfo[0].firmwareVersion + " product_code = " + new String(sessionInfo[0].productCode));
                } else {
                    Log.d("ProtocolService", "getDeviceStatus:" + (statusCode == 0));
                }
                statusGet.release();
                return 0;
            }
        }, 1, 200);
        try {
            statusGet.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.d("ProtocolService", "getDeviceStatus: Semaphore error");
        }
        return sessionInfo[0];
    }

    /**
     * Makes up to 50 sequential status requests and stops once more than 10 fail. It returns true
     * when fewer than 10 failed, so 9 failures pass and exactly 10 do not.
     */
    public boolean testConnectionQuality(int deviceId) {
        int n = 50;
        int errorCounter = 0;
        while (n-- > 0) {
            SessionInfo status = getDeviceStatus(deviceId);
            if (status == null) {
                errorCounter++;
            }
            if (errorCounter > 10) {
                break;
            }
        }
        Log.d("ProtocolService", "testConnectionQuality error counter = " + errorCounter);
        if (errorCounter < 10) {
            //On this basis, the connection is resonable
            return true;
        }
        return false;
    }

    /**
     * Queue node for sendCommand; remainingTimeout counts down in milliseconds and retriesLeft
     * counts transmissions still allowed.
     */
    public static class PendingRequest {
        public PacketCodec.Packet frame = null;
        public ResponseCallback handler = null;
        public PendingRequest next = null;
        public int retriesLeft;
        public int timeoutMs;
        public int remainingTimeout;

        public PendingRequest(PacketCodec.Packet frame, ResponseCallback handler, int numberOfRetries, int timeoutMsec) {
            this.frame = frame;
            this.handler = handler;
            retriesLeft = numberOfRetries;
            timeoutMs = timeoutMsec;
        }
    }

    /**
     * Default transport that only logs; the poll loop treats a null or empty read as no data.
     */
    public static class Transport {
        public void write(byte[] data) {
            Log.e("ProtocolService", "Not regist the ble write function.");
        }

        public byte[] read() {
            Log.e("ProtocolService", "Not regist the ble read function.");
            return null;
        }
    }

    /**
     * handle receives the response with status 1, or null with status 0 on timeout, and returns 0
     * to retire the request; this default returns 1.
     */
    public static class ResponseCallback {
        public MessageCallback next = null;

        public int handle(PacketCodec.Packet responseFrame, int status) {


            Log.d("ProtocolService", "cmdFrame:" + responseFrame + "does not have handle.");
            return 1;
        }
    }

    /**
     * Handler for unsolicited frames, matched on cmdId and responseFlag; onFrameReceived ignores
     * its return value.
     */
    public static class MessageCallback {
        public int cmdId = 0;
        public int responseFlag = 0;
        public volatile MessageCallback next = null;

        public MessageCallback(final int cmdId, final int isResponse) {
            this.cmdId = cmdId;
            this.responseFlag = isResponse;
        }

        public int handle(PacketCodec.Packet frame) {
            Log.d("ProtocolService", "cmdFrame:" + frame + "cmd_id(" + cmdId + ")does not have handle.");
            return 1;
        }
    }

}
