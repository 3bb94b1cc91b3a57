/*
 * Defines the byte layouts of a set of small messages, one nested class per message. Classes built
 * from values encode themselves with toBytes, and classes built from a byte array decode their
 * fields in the constructor, using the shared readInt and readShort helpers. Multi-byte fields are
 * little-endian throughout. The decoders read fixed indexes without checking length, so a buffer
 * shorter than the layout throws ArrayIndexOutOfBoundsException.
 */
package www.promobile.stabilizer.g;

public class ByteCodec {
	/**
	 * toBytes writes value low byte first, so 258 becomes 02 01 00 00 and -1 becomes FF FF FF FF.
	 */
	public static class IntMessage {
		public int value;
		
		public IntMessage(int val) {
			value = val;
		}
		
		public byte[] toBytes() {
			byte[] data = new byte[4];
			data[0] = (byte)(value & 0xFF);
			data[1] = (byte)((value >> 8) & 0xFF);
			data[2] = (byte)((value >> 16) & 0xFF);
			data[3] = (byte)((value >> 24) & 0xFF);
			return data;
		}
	}
	
	// Little-endian 32-bit value.
	public static int readInt(byte[] buffer, int offset) {
		int result = 0;
		
		for (int i = 0; i < 4; ++i) {
			// Masking with 0xFF stops a negative byte from sign-extending, and each byte lands in
			// its own 8 bits, so += acts like OR. A top byte of 0x80 or more sets bit 31, so FF FF
			// FF FF reads back as -1, the inverse of IntMessage.toBytes.
			result += ((buffer[i + offset] & 0xFF) << (i * 8));
		}
		
		return result;
	}
	
	public static class SessionInfo {
		public int firmwareVersion;
		public int bootloaderVersion;
		public byte[] firmwareVersionBytes = new byte[4];
		public byte[] bootloaderVersionBytes = new byte[4];
		public byte[] productCode = new byte[4];
		public byte[] versionCode = new byte[4];
		public boolean inBootloader;
		
		/**
		 * Needs at least 17 bytes. firmwareVersion and bootloaderVersion are decoded from the same
		 * first 8 bytes that are copied raw into firmwareVersionBytes and bootloaderVersionBytes.
		 */
		public SessionInfo(byte[] buffer) {
			firmwareVersion = readInt(buffer, 0);
			bootloaderVersion = readInt(buffer, 4);
			
			System.arraycopy(buffer, 0, firmwareVersionBytes, 0, 4);
			System.arraycopy(buffer, 4, bootloaderVersionBytes, 0, 4);
			System.arraycopy(buffer, 8, productCode, 0, 4);
			System.arraycopy(buffer, 12, versionCode, 0, 4);
			
			inBootloader = (buffer[16] & 0x01) == 0x01;
		}
	}
	
	public static class SizeMessage {
		int first;
		int second;
		
		public SizeMessage(int first, int second) {
			this.first = first;
			this.second = second;
		}
		
		/**
		 * Each value keeps only its low 16 bits, low byte first, so first = 70000 (0x11170) is
		 * sent as 70 11.
		 */
		public byte[] toBytes() {
			byte[] data = new byte[4];
			data[0] = (byte)(first & 0xFF);
			data[1] = (byte)((first >> 8) & 0xFF);
			data[2] = (byte)(second & 0xFF);
			data[3] = (byte)((second >> 8) & 0xFF);
			return data;
		}
	}
	
	// Little-endian signed 16-bit value.
	public static int readShort(byte[] buffer, int offset) {
		int result = 0;
		for (int i = 0; i < 2; ++i) {
			result += ((buffer[i + offset] & 0xFF) << (i * 8));
		}
		
		// The sum lies in 0 to 65535, and subtracting 65536 above 32767 gives the two's-complement
		// value: bytes FE FF sum to 65534 and return -2.
		return result > 32767 ? (result - 65536) : result;
	}
	
	public static class OffsetMessage {
		public int kind;
		public int maxPackageSize;
		
		public OffsetMessage(byte[] buffer) {
			// kind is a sign-extended Java byte in -128..127, as in every decoder here that reads
			// buffer[0] unmasked. This layout needs 3 bytes.
			kind = buffer[0];
			maxPackageSize = readShort(buffer, 1);
		}
	}
	
	public static class AckMessage {
		public int value;
		
		public AckMessage(byte[] buffer) {
			value = buffer[0];
		}
	}
	
	public static class SensorMessage {
		public int kind;
		public int packageSequence;
		public int receivedIndex;
		
		public SensorMessage(byte[] buffer) {
			kind = buffer[0];
			packageSequence = readShort(buffer, 1);
			receivedIndex = readShort(buffer, 3);
		}
	}
	
	public static class StateMessage {
		public int value;
		
		public StateMessage(byte[] buffer) {
			value = buffer[0];
		}
	}
	
	public static class StabilizerHeader {
		public int modeA;
		public int modeB;
		public int modeC;
		public int model;
		public int battery;
		public int paramC;
		public int level;
		
		public boolean shutterPressed;
		public boolean switchCameraPressed;
		public boolean switchModePressed;
		public boolean modeChanging;
		public boolean flag4;
		public boolean flag5;
		
		public boolean enabledA;
		public boolean enabledB;
		public boolean enabledC;
		public boolean enabledD;
		public double pitch;
		public double yaw;
		public double roll;
		
		public int totalLength;
		
		/**
		 * Needs at least 6 bytes. A buffer of 8 bytes or more also fills the enabled flags, level
		 * and the three angles, reading through index 14, so it needs 15 bytes. Shorter buffers
		 * leave those fields false and 0. Bytes 6 to 8 are never read.
		 */
		public StabilizerHeader(byte[] buffer) {
			totalLength = buffer.length;
			
			// Three 2-bit fields from bits 0-1, 2-3 and 4-5, with bits 6-7 ignored. For example,
			// 0x1B gives modeA 3, modeB 2, modeC 1.
			modeA = buffer[0] & 0x03;
			modeB = (buffer[0] >> 2) & 0x03;
			modeC = (buffer[0] >> 4) & 0x03;
			
			shutterPressed = ((buffer[1] >> 0) & 0x01) == 1;
			switchCameraPressed = ((buffer[1] >> 1) & 0x01) == 1;
			switchModePressed = ((buffer[1] >> 2) & 0x01) == 1;
			modeChanging = ((buffer[1] >> 3) & 0x01) == 1;
			flag4 = ((buffer[1] >> 4) & 0x01) == 1;
			flag5 = ((buffer[1] >> 5) & 0x01) == 1;
			
			model = buffer[2];
			battery = buffer[3];
			// The low byte is masked but buffer[5] is not, so its sign carries: 34 12 gives 4660,
			// while 10 FF gives -240. Byte 5 is read again below for the flags and level.
			paramC = (buffer[4] & 0xFF) | ((buffer[5]) << 8);
			
			if (buffer.length > 7) {
				enabledA = (buffer[5] & 0x01) == 1;
				enabledB = ((buffer[5] >> 1) & 0x01) == 1;
				enabledC = ((buffer[5] >> 2) & 0x01) == 1;
				enabledD = ((buffer[5] >> 3) & 0x01) == 1;
				
				level = (buffer[5] >> 4) & 0x01;
				
				pitch = readShort(buffer, 9);
				yaw = readShort(buffer, 11);
				roll = readShort(buffer, 13);
			}
		}
	}
	
	public static class ResultCode {
		public int value;
		
		public ResultCode(byte[] buffer) {
			value = buffer[0];
		}
	}
	
	public static class ModeHeader {
		public int mode;
		public int param;
		
		public ModeHeader(byte[] buffer) {
			mode = buffer[0] & 0x03;
			param = buffer[1];
		}
	}
	
	public static class KeyedPayload {
		public int kind;
		public int subKind;
		public byte[] payload;
		
		/**
		 * The payload is copied, so later changes to the caller's array do not reach toBytes. A
		 * null payload stays null.
		 */
		public KeyedPayload(int kind, int subKind, byte[] payload) {
			this.kind = kind;
			this.subKind = subKind;
			
			if (payload == null) {
				this.payload = null;
			} else {
				this.payload = new byte[payload.length];
				System.arraycopy(payload, 0, this.payload, 0, payload.length);
			}
		}
		
		/**
		 * Output is the low bytes of kind and subKind followed by the payload. A null or empty
		 * payload gives only the 2-byte header, the layout PayloadMessage reads.
		 */
		public byte[] toBytes() {
			byte[] data = null;
			if (payload == null) {
				data = new byte[] {
					(byte)(this.kind & 0xFF),
					(byte)(this.subKind & 0xFF)
				};
			} else {
    			data = new byte[2 + this.payload.length];
    			data[0] = (byte)(kind & 0xFF);
    			data[1] = (byte)(subKind & 0xFF);
    			System.arraycopy(this.payload, 0, data, 2, this.payload.length);
			}
			
			return data;
		}
	}
	
	public static class PayloadMessage {
		public int kind;
		public int subKind;
		public byte[] payload;
		
		public PayloadMessage(byte[] buffer) {
			kind = buffer[0];
			subKind = buffer[1];
			
			payload = new byte[buffer.length - 2];
			System.arraycopy(buffer, 2, payload, 0, payload.length);
		}
	}
	
	public static class ConfigPacket {
		int gyroX;
		int gyroY;
		int gyroZ;
		int mode;
		
		public ConfigPacket(int gyroX, int gyroY, int gyroZ, int mode) {
			this.gyroX = gyroX;
			this.gyroY = gyroY;
			this.gyroZ = gyroZ;
			this.mode = mode;
		}
		
		/**
		 * Seven bytes: the low byte of mode, then gyroX, gyroY and gyroZ as 16-bit little-endian
		 * values with higher bits dropped, so gyroX = -2 is written FE FF.
		 */
		public byte[] toBytes() {
			byte[] data = new byte[7];
			
			data[0] = (byte)(mode);
			
			data[1] = (byte)((gyroX) & 0x0FF);
			data[2] = (byte)(((gyroX) >> 8) & 0x0FF);
			
			data[3] = (byte)((gyroY) & 0x0FF);
			data[4] = (byte)(((gyroY) >> 8) & 0x0FF);
			
			data[5] = (byte)((gyroZ) & 0x0FF);
			data[6] = (byte)(((gyroZ) >> 8) & 0x0FF);
			
			return data;
		}
	}
	
	public static class DataPacket {
		int saveJointAngle = 0;
		int saveGyroBias = 0;
		int saveAccBias = 0;
		int accRollChange = 0;
		byte[] payload;
		
		public DataPacket(int saveJointAngle, int saveGyroBias, int saveAccBias, int accRollChange, byte[] payload) {
			this.saveJointAngle = saveJointAngle;
			this.saveGyroBias = saveGyroBias;
			this.saveAccBias = saveAccBias;
			this.accRollChange = accRollChange;
			
			if (payload != null) {
				this.payload = new byte[payload.length];
				System.arraycopy(payload, 0, this.payload, 0, payload.length);
			} else {
				this.payload = null;
			}
		}
		
		/**
		 * A null payload gives only the 5-byte header, and accRollChange keeps only its low 8
		 * bits.
		 */
		public byte[] toBytes() {
			int payloadLen = payload != null ? payload.length : 0;
			
			byte[] data = new byte[5 + payloadLen];
			
			// The three save flags share the low bits of byte 0, so each must be 0 or 1 or they
			// overlap. Bytes 1-3 are always zero.
			data[0] = (byte)(saveJointAngle | saveGyroBias << 1 | saveAccBias << 2);
			data[1] = 0;
			data[2] = 0;
			data[3] = 0;
			data[4] = (byte)accRollChange;

			if (payloadLen != 0) {
				System.arraycopy(payload, 0, data, 5, payloadLen);
			}
			
			return data;
		}
	}
	
	public static class FramePacket {
		public int id;
		public int kind;
		public byte[] payload;
		
		/**
		 * Unlike KeyedPayload and DataPacket, this class keeps the array by reference, so changes
		 * made to it before toBytes show up in the output. A null payload makes toBytes throw
		 * NullPointerException.
		 */
		public FramePacket(int id, int kind, byte[] payload) {
			this.id = id;
			this.kind = kind;
			this.payload = payload;
		}
		
		public byte[] toBytes() {
			// The six-byte header holds id, kind and payload length, each as 16-bit little-endian.
			// For id 1, kind 2 and a 3-byte payload it is 01 00 02 00 03 00. Above 65535 bytes the
			// length field wraps, but every payload byte is still copied.
			byte[] data = new byte[6 + this.payload.length];
			
			data[0] = (byte)(id & 0x0FF);
			data[1] = (byte)((id >> 8) & 0x0FF);
			data[2] = (byte)(kind & 0x0FF);
			data[3] = (byte)((kind >> 8) & 0x0FF);
			data[4] = (byte)(payload.length & 0x0FF);
			data[5] = (byte)((payload.length >> 8) & 0x0FF);
			
			System.arraycopy(this.payload, 0, data, 6, this.payload.length);
			
			return data;
		}
	}
}
