/*
 * Computes MD5 digests of strings or byte arrays and renders them through HexUtils.toHexString.
 */
package utils.hash;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class Md5Utils {

	/**
	 * 计算字符串UTF-8字节数组的MD5值；字符串为空或仅含空白时返回null
	 * 
	 * @param text
	 * @return
	 */
	public static String md5(String text) {
		if (text == null || text.trim().length() < 1) {
			return null;
		}

		try {
			// Every Java platform must support UTF-8, so the checked exception is rewrapped as
			// unchecked.
			return md5(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * 计算指定字节数组的MD5值
	 * 
	 * @param content
	 * @return
	 */
	public static String md5(byte[] content) {
		try {
			java.security.MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(content);
			return HexUtils.toHexString(digest);
		} catch (Exception e) {
			// Any failure, such as a missing MD5 provider, is rethrown as an unchecked
			// RuntimeException that keeps the cause.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
