/*
 * Checks that a request built by ByteBuffer parses back through ByteData. The request has a
 * 12-byte header holding the total length and the number given to the constructor, followed by
 * fixed-width and counted fields. It also checks ByteData's string cutting and its little-endian
 * unsigned reads.
 */
package com.zalvanor.android.adc32;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteBufferTest {

	@Test
	public void requestReadsBackThroughByteData() throws Exception {
		ByteBuffer req = new ByteBuffer(57);
		req.addBodyStringValue("设备", 36);
		req.addBodyIntegerValue(92400, 4);
		req.addBodyIntegerValue(-2, 4);
		req.addBodyIntegerValue(200, 1);
		req.addBodyIntegerValue(7, 32);
		req.addBodyStringValue("中文书名");
		ByteData data = new ByteData(req.toByteArray());

		// The counted string takes 4 length bytes plus 9 data bytes, so the body is
		// 36+4+4+1+32+4+9 = 90 and the whole request is 102.
		int bodyLength = 36 + 4 + 4 + 1 + 32 + 4 + 9;
		assertEquals(bodyLength + 12, data.size());
		assertEquals(bodyLength + 12, data.getInteger(0, 4));
		assertEquals(57, data.getInteger(4, 4));
		assertEquals("设备", data.getString(12, 36));
		// Each offset is the previous offset plus the previous width: 12+36 = 48, 48+4 = 52, 52+4
		// = 56, 56+1 = 57, 57+32 = 89, 89+4 = 93.
		assertEquals(92400, data.getInteger(48, 4));
		assertEquals(-2, data.getInteger(52, 4));
		assertEquals(200, data.getInteger(56, 1));
		assertEquals(7, data.getInteger(57, 32));
		// 计数字符串：长度含结尾的0
		assertEquals(9, data.getInteger(89, 4));
		assertEquals("中文书名", data.getString(93, 9));
	}

	@Test
	public void fixedStringIsCutAndLittleEndianMatchesUnsignedRead() throws Exception {
		ByteData cut = new ByteData("abcdef", 4);
		assertEquals(4, cut.size());
		assertEquals("abcd", cut.getString(0, 4));

		ByteData value = new ByteData(0x01020304, 4);
		// The lowest byte comes first in the array.
		assertEquals(0x04, value.getByteArray()[0]);
		assertEquals(0x01020304, value.getInteger(0, 4, true, true));
		// Stored in 2 bytes, -2 reads back unsigned as 0xfffe, which is 65534.
		assertEquals(0xfffe, new ByteData(-2, 2).getInteger(0, 2, true, true));
	}
}
