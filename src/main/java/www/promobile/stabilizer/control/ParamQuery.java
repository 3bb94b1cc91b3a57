/*
 * Sends a command-17 request carrying a KeyedPayload to a given channel, then blocks the calling
 * thread until CommService reports back. It returns the decoded PayloadMessage, or null.
 * queryParam builds the payload with 1 and no value, and sendParam builds it with 0 and the given
 * bytes. Both pass 3 and 200 to sendCommand. The reply travels through the static lastResponse,
 * which both methods share, and a semaphore released in the callback wakes the caller.
 */
package www.promobile.stabilizer.control;

import java.util.concurrent.Semaphore;

import www.promobile.stabilizer.g.ByteCodec.KeyedPayload;
import www.promobile.stabilizer.g.ByteCodec.PayloadMessage;
import www.promobile.stabilizer.g.PacketCodec.Packet;
import www.promobile.stabilizer.services.CommService;

public class ParamQuery {


    private static PayloadMessage lastResponse;


    /**
     * 发送参数读取指令，阻塞等待应答
     */
    public static PayloadMessage queryParam(int channel, int key) {
        // Starts with zero permits, so acquire below waits until the callback releases one.
        final Semaphore semaphore = new Semaphore(0);

        CommService commService = CommService.getInstance();
        final Packet packet = new Packet();
        packet.payload = new KeyedPayload(1, key, null).toBytes();
        packet.responseFlag = 0;
        packet.cmdId = 17;
        packet.receiverId = channel;
        packet.senderId = 0;
        // Cleared first, so a timeout or a failed reply returns null, not an earlier answer.
        lastResponse = null;
        commService.sendCommand(packet, new CommService.ResponseCallback() {
            @Override
            public int handle(Packet reply, int status) {
                // Only status 1 stores a decoded reply. Any other status still releases the waiter
                // and leaves lastResponse null.
                if(status == 1) {
                    lastResponse = new PayloadMessage(reply.payload);
                }
                semaphore.release();
                return 0;
            }
        }, 3, 200);

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            // On interrupt the stack trace is logged and whatever lastResponse holds at that
            // moment is returned, possibly null.
            e.printStackTrace();
        }

        return lastResponse;
    }

    /**
     * 发送参数写入指令，阻塞等待应答
     */
    public static PayloadMessage sendParam(int channel, int key, byte[] value) {
        final Semaphore semaphore = new Semaphore(0);

        CommService commService = CommService.getInstance();
        final Packet packet = new Packet();
        // Same frame as queryParam, except the KeyedPayload starts with 0 and carries value.
        packet.payload = new KeyedPayload(0, key, value).toBytes();
        packet.responseFlag = 0;
        packet.cmdId = 17;
        packet.receiverId = channel;
        packet.senderId = 0;
        lastResponse = null;
        commService.sendCommand(packet, new CommService.ResponseCallback() {
            @Override
            public int handle(Packet reply, int status) {
                if(status == 1) {
                    lastResponse = new PayloadMessage(reply.payload);
                }
                semaphore.release();
                return 0;
            }
        }, 3, 200);

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return lastResponse;
    }


}
