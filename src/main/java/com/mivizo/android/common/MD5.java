/*
 * Returns the MD5 digest of a string's UTF-8 bytes as lowercase hex, treating null as the empty
 * string and returning "" if hashing throws.
 */
package com.mivizo.android.common;

import java.security.MessageDigest;

/**
 * MD5摘要，返回32位小写十六进制串
 */
public class MD5 {

	public static String getMD5Encode(String source) {
		if (source == null) {
			source = "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(source.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps the leading zero, so 0x0a becomes "0a" and the result is 32
				// characters long.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			MyLog.e("MD5", "MD5摘要出错", e);
			return "";
		}
	}
}
