/*
 * Turns bytes into a lowercase hex string, two characters per byte, with no separators.
 */
package utils.hash;

public class HexUtils {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * 每个字节两位小写十六进制
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking after the shift removes sign extension, so byte -1 (0xFF) gives index 15
			// twice, which is "ff".
			sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}
}
