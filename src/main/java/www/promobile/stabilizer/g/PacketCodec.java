/*
 * encode builds a whole frame from a Packet in one pass. feed writes incoming bytes into a
 * ByteRingBuffer made with 4096, in chunks no larger than its free space, and parses after each
 * chunk. Parsing pulls out every complete frame and leaves a partial frame buffered for the next
 * call. Frames reach the listener as raw bytes with their length; nothing here decodes them back
 * into a Packet.
 */
package www.promobile.stabilizer.g;

/**
 * Frame codec of the gimbal link. A frame of N bytes (6 to 255) is laid out as
 * <pre>
 * 0      SYNC (0xAA)
 * 1      N, the whole frame length
 * 2      (receiverId &lt;&lt; 4) | senderId
 * 3      (responseFlag &lt;&lt; 7) | cmdId
 * 4      payload length, N - 6
 * 5..N-2 payload
 * N-1    checksum: the low 8 bits of the sum of bytes 0 to N-2
 * </pre>
 * feed() takes received bytes in any chunking, reassembles them in a ByteRingBuffer, skips bytes
 * until a frame that passes every check, and drops a frame that fails one.
 */
public class PacketCodec {
	public static final int SYNC = 0xAA;
	public static final int OVERHEAD = 6;
	public static final int MAX_FRAME = 255;

	/**
	 * Fields are masked on encode: the ids to 4 bits and cmdId to 7, while any nonzero
	 * responseFlag sets the top bit.
	 */
	public static class Packet {
		public byte[] payload;
		public int responseFlag;
		public int cmdId;
		public int receiverId;
		public int senderId;
	}

	public interface FrameListener {
		void onFrame(byte[] bytes, int length);
	}

	private final ByteRingBuffer buffer = new ByteRingBuffer(4096);
	/**
	 * May be null; frames are then still parsed and consumed, but dropped.
	 */
	private FrameListener frameListener;

	public void setFrameListener(FrameListener listener) {
		this.frameListener = listener;
	}

	public static byte[] encode(Packet packet) {
		int len = packet.payload != null ? packet.payload.length : 0;
		// The total length must fit in byte 1: a 249-byte payload gives 255, the largest allowed.
		if (len + OVERHEAD > MAX_FRAME) {
			throw new IllegalArgumentException("payload too long: " + len);
		}
		byte[] frame = new byte[len + OVERHEAD];
		frame[0] = (byte) SYNC;
		// Casting 255 gives byte -1, which parse reads back as 255 through & 0xFF.
		frame[1] = (byte) frame.length;
		frame[2] = (byte) (((packet.receiverId & 0x0F) << 4) | (packet.senderId & 0x0F));
		frame[3] = (byte) ((packet.cmdId & 0x7F) | (packet.responseFlag != 0 ? 0x80 : 0));
		frame[4] = (byte) len;
		if (len > 0) {
			System.arraycopy(packet.payload, 0, frame, 5, len);
		}
		// Example: an empty payload with both ids 0 and cmdId 1 gives AA 06 00 01 00, then the
		// checksum (0xAA + 6 + 1) & 0xFF = 0xB1.
		frame[frame.length - 1] = checksum(frame, frame.length - 1);
		return frame;
	}

	private static byte checksum(byte[] data, int count) {
		int sum = 0;
		for (int i = 0; i < count; i++) {
			sum += data[i] & 0xFF;
		}
		// The cast keeps the low 8 bits, so a sum of 300 gives 44 (0x2C).
		return (byte) sum;
	}

	public void feed(byte[] data) {
		int offset = 0;
		while (offset < data.length) {
			// Writing no more than the free space keeps the buffer from overflowing, and parse
			// frees room before the next chunk.
			int count = Math.min(buffer.free(), data.length - offset);
			byte[] part = new byte[count];
			System.arraycopy(data, offset, part, 0, count);
			buffer.write(part);
			offset += count;
			parse();
		}
	}

	private void parse() {
		// Below 6 bytes no frame can be judged, so the remaining bytes wait for more data.
		while (buffer.size() >= OVERHEAD) {
			byte[] head = buffer.peek(2);
			int length = head[1] & 0xFF;
			// A byte that is not SYNC, or a length byte below 6, cannot start a frame, so it is
			// skipped one byte at a time.
			if ((head[0] & 0xFF) != SYNC || length < OVERHEAD) {
				buffer.read(1);
				continue;
			}
			// When the header is complete but the frame is not, the bytes stay unread until the
			// next feed.
			if (buffer.size() < length) {
				return;
			}
			byte[] frame = buffer.peek(length);
			// peek leaves the bytes in the buffer, so a failed frame is not consumed whole; only
			// its first byte is dropped.
			if ((frame[4] & 0xFF) != length - OVERHEAD || frame[length - 1] != checksum(frame, length - 1)) {
				// A bad frame, or a SYNC value inside other bytes: move one byte on and look again.
				buffer.read(1);
				continue;
			}
			// The frame is consumed only after both checks pass, and then the peeked bytes go to
			// the listener.
			buffer.read(length);
			if (frameListener != null) {
				frameListener.onFrame(frame, length);
			}
		}
	}
}
