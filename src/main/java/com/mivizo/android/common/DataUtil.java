/*
 * Converts between ints and byte arrays, and between strings and fixed-length, zero-filled byte
 * fields.
 */
package com.mivizo.android.common;

/**
 * 报文数据转换：整数按小端字节序，字符串按GBK编码、定长补零
 */
public class DataUtil {

	public static final String DefaultCharsetName = "GBK";

	/**
	 * 整数转为length个字节（小端），超过4个字节的部分补零
	 */
	public static byte[] intToByteArray(int value, int length) {
		byte[] array = new byte[length];
		for (int i = 0; i < length && i < 4; i++) {
			// Byte i takes bits 8i..8i+7, low byte first. So 0x01020304 with length 4 gives 04 03
			// 02 01; with length 6 the two extra bytes stay zero.
			array[i] = (byte) (value >> (8 * i));
		}
		return array;
	}

	/**
	 * 小端字节转为整数
	 */
	public static int byteArrayToInteger(byte[] array) {
		return byteArrayToInteger(array, true);
	}

	/**
	 * @param reverse true为小端，false为大端
	 */
	public static int byteArrayToInteger(byte[] array, boolean reverse) {
		int value = 0;
		// At most four bytes are used; when reverse is false they are the last four. For {01,02},
		// little-endian gives 0x0201 and big-endian gives 0x0102.
		int n = Math.min(array.length, 4);
		for (int i = 0; i < n; i++) {
			int b = reverse ? array[i] : array[array.length - 1 - i];
			// & 0xff stops a negative byte from sign-extending over the higher bits.
			value |= (b & 0xff) << (8 * i);
		}
		return value;
	}

	/**
	 * 字符串编码后截断或补零到length个字节
	 */
	public static byte[] stringToByteArray(String value, String charsetName, int length) throws Exception {
		byte[] bytes = (value == null ? "" : value).getBytes(charsetName);
		byte[] array = new byte[length];
		// An encoding longer than length is cut at length bytes; a shorter one leaves trailing
		// zeros.
		System.arraycopy(bytes, 0, array, 0, Math.min(bytes.length, length));
		return array;
	}

	/**
	 * 字节转为字符串，到第一个0字节为止
	 */
	public static String byteArrayToString(byte[] array, String charsetName) throws Exception {
		int end = 0;
		// An array starting with 0, or an empty array, yields "".
		while (end < array.length && array[end] != 0) {
			end++;
		}
		return new String(array, 0, end, charsetName);
	}
}
