/*
 * A fixed-size circular byte queue. write appends at writeIndex and read removes from readIndex,
 * each wrapping to 0 at the array end, and size comes from their difference. Every operation is
 * all-or-nothing: when a request does not fit, write returns false, read and peek return null, and
 * no index moves.
 */
package www.promobile.stabilizer.g;

public class ByteRingBuffer {
	private byte[] buffer = null;
	private int writeIndex = 0;
	private int readIndex = 0;
	public ByteRingBuffer(int bufSize) {
		this.buffer = new byte[bufSize];
	}
	
	public int size() {
		// After a wrap, writeIndex is behind readIndex. With an 8-byte array, readIndex 6 and
		// writeIndex 2, size is 8 + 2 - 6 = 4.
		if (writeIndex - readIndex >= 0) {
			return writeIndex - readIndex;
		} else {
			return buffer.length + writeIndex - readIndex;
		}
	}
	
	public boolean write(byte[] data) {
		boolean result = false;
		
		int dataLen = data.length;
		
		if (this.free() >= dataLen) {
			// Splits the copy at the array end. With 8 bytes, writeIndex 6 and 4 data bytes, 2 go
			// to slots 6-7, 2 go to slots 0-1, and writeIndex becomes 2.
			if (dataLen > buffer.length - writeIndex) {
				int len1 = buffer.length - writeIndex;
				System.arraycopy(data, 0, buffer, writeIndex, len1);
				System.arraycopy(data, len1, buffer, 0, dataLen - len1);
				writeIndex = dataLen - len1;
			} else {
				System.arraycopy(data, 0, buffer, writeIndex, dataLen);
				writeIndex += dataLen;
			}
			result = true;
		}
		return result;
	}
	
	public byte[] read(int dataLen) {
		byte[] data = null;
		if (this.size() < dataLen) {
			data = null;
		} else {
			data = new byte[dataLen];
			
			if (dataLen > buffer.length - readIndex) {
				int len1 = buffer.length - readIndex;
				System.arraycopy(buffer, readIndex, data, 0, len1);
				System.arraycopy(buffer, 0, data, len1, dataLen - len1);
				readIndex = dataLen - len1;
			} else {
				System.arraycopy(buffer, readIndex, data, 0, dataLen);
				readIndex += dataLen;
			}
		}
		return data;
	}
	
	// One slot stays empty so that a full buffer can be told apart from an empty one.
	public int free() {
		return buffer.length - this.size() - 1;
	}
	
	// Like read, but leaves the read position unchanged.
	public byte[] peek(int dataLen) {
		byte[] data = null;
		if (this.size() < dataLen) {
			data = null;
		} else {
			data = new byte[dataLen];
			
			if (dataLen > buffer.length - readIndex) {
				int len1 = buffer.length - readIndex;
				System.arraycopy(buffer, readIndex, data, 0, len1);
				System.arraycopy(buffer, 0, data, len1, data.length - len1);
			} else {
				System.arraycopy(buffer, readIndex, data, 0, dataLen);
			}
		}
		return data;
	}
}
