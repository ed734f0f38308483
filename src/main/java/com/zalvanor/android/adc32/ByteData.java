/*
 * Holds one packet field as a byte array. The constructors encode an int or a string to a given
 * width through DataUtil, and the readers copy a range out of the array and decode it. The action
 * classes read server replies through getInteger and getString at fixed offsets.
 */
package com.zalvanor.android.adc32;

import com.mivizo.android.common.DataUtil;

/**
 * <p>
 * Description: 字节类型数据。<br>
 * 支持字节数组与各种Java类型数据的转换。
 * <p>
 */
public class ByteData {

	// 字节数组
	private byte[] byteArray;

	{
		// 初始化字节数组。
		byteArray = new byte[0];
	}

	public ByteData(int source, int valueType) throws Exception {
		// 将输入参数复制到「字节数组」。
		try {
			byteArray = DataUtil.intToByteArray(source, valueType);
		} catch (Exception e) {
			throw e;
		}
	}

	public ByteData(String source, int valueType) throws Exception {
		// 将输入参数复制到「字节数组」。
		try {
			byteArray = DataUtil.stringToByteArray(source, DataUtil.DefaultCharsetName, valueType);
		} catch (Exception e) {
			throw e;
		}
	}

	public ByteData(byte[] source) throws Exception {
		// 将输入参数复制到「字节数组」。
		try {
			// Keeps the caller's array itself, so later changes to that array show through;
			// getByteData instead returns a fresh copy.
			byteArray = source;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 获取字节流字段长度。
	 */
	public int size() {
		// A null array, which setByteArray allows, counts as size 0.
		return (byteArray == null) ? 0 : byteArray.length;
	}

	/**
	 * 获取字节流字段。
	 */
	public byte[] getByteArray() {
		return byteArray;
	}

	/**
	 * 设置字节流字段。
	 */
	public void setByteArray(byte[] byteArray) {
		this.byteArray = byteArray;
	}

	/**
	 * 读取字符串。
	 */
	public String getString(int index, int length) throws Exception {
		try {
			byte[] array = new byte[length];
			// An index or length past the end of the array makes System.arraycopy throw
			// IndexOutOfBoundsException, which is passed on to the caller.
			System.arraycopy(byteArray, index, array, 0, length);

			return DataUtil.byteArrayToString(array, DataUtil.DefaultCharsetName);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 读取整型。
	 */
	public int getInteger(int index, int length) throws Exception {
		try {
			byte[] array = new byte[length];
			System.arraycopy(byteArray, index, array, 0, length);

			return DataUtil.byteArrayToInteger(array, true);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 读取整型。
	 */
	public int getInteger(int index, int length, boolean revertData, boolean unsign) throws Exception {
		byte[] array = new byte[length];
		System.arraycopy(byteArray, index, array, 0, length);

		int value = 0;

		// With revertData the first byte is least significant, otherwise it is most significant:
		// bytes 01 02 give 513 reversed and 258 not.
		if (revertData) {
			for (int i = array.length - 1; i >= 0; i--) {
				if (array[i] < 0) {
					// unsign lifts a negative byte by 256, so 0xFF counts as 255 instead of -1.
					if (unsign) {
						value += (array[i] + 256) * Math.pow(256, i);
					} else {
						value += array[i] * Math.pow(256, i);
					}
				} else {
					value += array[i] * Math.pow(256, i);
				}
			}
		} else {
			for (int i = 0; i < array.length; i++) {
				if (array[i] < 0) {
					if (unsign) {
						value += (array[i] + 256) * Math.pow(256, array.length - i - 1);
					} else {
						value += array[i] * Math.pow(256, array.length - i - 1);
					}
				} else {
					value += array[i] * Math.pow(256, array.length - i - 1);
				}
			}
		}

		return value;
	}

	/**
	 * 取子ByteData对象。
	 */
	public ByteData getByteData(int index, int length) throws Exception {
		try {
			byte[] array = new byte[length];
			System.arraycopy(byteArray, index, array, 0, length);
			ByteData data = new ByteData(array);

			return data;
		} catch (Exception e) {
			throw e;
		}
	}

}
