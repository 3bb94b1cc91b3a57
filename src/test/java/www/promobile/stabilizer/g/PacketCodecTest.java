/*
 * Feeds encoded frames to a PacketCodec and checks what its frame listener reports. The codec must
 * skip noise and a false SYNC byte even when bytes arrive one at a time, and drop frames whose
 * checksum or length byte is wrong while keeping a good frame that follows them.
 */
package www.promobile.stabilizer.g;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class PacketCodecTest {

    private final List<byte[]> frames = new ArrayList<byte[]>();
    private final PacketCodec codec = new PacketCodec();

    {
        // Copies only the first length bytes, so each stored frame is its own array of exactly the
        // frame's length.
        codec.setFrameListener((bytes, length) -> frames.add(Arrays.copyOf(bytes, length)));
    }

    /**
     * One frame from unit 6 to unit 1 with responseFlag 1 and the given command and payload.
     */
    private static byte[] frame(int cmd, byte... payload) {
        PacketCodec.Packet p = new PacketCodec.Packet();
        p.payload = payload;
        p.responseFlag = 1;
        p.cmdId = cmd;
        p.receiverId = 1;
        p.senderId = 6;
        return PacketCodec.encode(p);
    }

    @Test
    public void resyncsAfterNoiseAcrossByteByByteChunks() {
        byte[] good = frame(4, (byte) 1, (byte) 2, (byte) 3);
        byte[] stream = new byte[good.length + 4];
        // Noise, including a SYNC byte whose "frame" never checks out.
        stream[0] = 0x13;
        stream[1] = (byte) PacketCodec.SYNC;
        stream[2] = 7;
        stream[3] = 0x55;
        System.arraycopy(good, 0, stream, 4, good.length);
        for (byte b : stream) {
            codec.feed(new byte[] {b});
        }
        assertEquals(1, frames.size());
        assertArrayEquals(good, frames.get(0));
    }

    @Test
    public void dropsFramesThatFailTheChecks() {
        byte[] badSum = frame(19, (byte) 5);
        // Bumps the last byte, which the test treats as the checksum.
        badSum[badSum.length - 1]++;
        byte[] badLength = frame(19, (byte) 5);
        // Overwrites byte 4, which the test treats as the length field, so it no longer matches
        // the payload.
        badLength[4] = 2;
        byte[] good = frame(22, (byte) 2, (byte) 100);
        byte[] stream = new byte[badSum.length + badLength.length + good.length];
        System.arraycopy(badSum, 0, stream, 0, badSum.length);
        System.arraycopy(badLength, 0, stream, badSum.length, badLength.length);
        System.arraycopy(good, 0, stream, badSum.length + badLength.length, good.length);
        // All three frames go in one feed; only the good one may reach the listener.
        codec.feed(stream);
        assertEquals(1, frames.size());
        assertArrayEquals(good, frames.get(0));
    }
}
