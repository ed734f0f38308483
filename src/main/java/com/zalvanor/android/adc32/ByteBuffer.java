/*
 * Assembles one request packet. Fields are appended in call order while bodyArrayLength sums their
 * sizes, and toByteArray writes a 12-byte header of total length, action code and session id
 * before the fields.
 */
package com.zalvanor.android.adc32;

import com.mivizo.android.common.DataUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Description: 字节流缓存。<br>
 * 提供以数据包格式操作字节流数据的方法。
 * <p>
 */
public class ByteBuffer {

	private List<ByteData> listBody = new ArrayList<ByteData>();
	private int actionCode = 0;
	private int bodyArrayLength = 0;

	public ByteBuffer(int actionCode) {
		this.actionCode = actionCode;
	}

	public void addBodyData(ByteData value) {
		listBody.add(value);
		bodyArrayLength += value.size();
	}

	public void resetBody() {
		listBody.clear();
	}

	public void addBodyIntegerValue(int value, int valueType) throws Exception {
		ByteData data = new ByteData(value, valueType);
		listBody.add(data);
		bodyArrayLength += data.size();
	}

	public void addBodyStringValue(String value, int valueType) throws Exception {
		if (value == null) {
			value = "";
		}

		ByteData data = new ByteData(value, valueType);
		listBody.add(data);
		bodyArrayLength += data.size();
	}

	public void addBodyStringValue(String value) throws Exception {
		if (value == null) {
			value = "";
		}

		// The terminating NUL is counted: "ab" becomes 3 GBK bytes, so a 4-byte length of 3
		// precedes a field of width 3.
		value += '\0';

		byte[] bytes = value.getBytes("GBK");

		addBodyIntegerValue(bytes.length, 4);
		ByteData data = new ByteData(value, bytes.length);
		listBody.add(data);
		bodyArrayLength += data.size();
	}

	/**
	 * 获取请求包
	 */
	public byte[] toByteArray() throws Exception {
		// The cast keeps the low 32 bits of the clock, so the session id may be negative.
		int seid = (int) System.currentTimeMillis();

		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		// The length includes the 12 header bytes, so a 100-byte body is announced as 112.
		msg.write(DataUtil.intToByteArray(bodyArrayLength + 4 * 3, 4));
		msg.write(DataUtil.intToByteArray(actionCode, 4));
		msg.write(DataUtil.intToByteArray(seid, 4));

		for (int i = 0; i < listBody.size(); i++) {
			ByteData data = listBody.get(i);
			msg.write(data.getByteArray());
		}

		byte[] array = msg.toByteArray();
		msg.close();

		return array;
	}

	/**
	 * 获取动作代码。
	 */
	public int getActionCode() {
		return actionCode;
	}

	/**
	 * 设置动作代码。
	 */
	public void setActionCode(int actionCode) {
		this.actionCode = actionCode;
	}

}
