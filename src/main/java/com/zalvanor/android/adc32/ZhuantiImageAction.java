/*
 * Downloads a topic's image data from the server in packages and assembles it into one file under
 * img_zhuanti named by the topic ID. doAction keeps calling downloadPackage until the server's
 * transfer flag is 1. Each call sends the index held in currentPackageIndex and stores the next
 * index the server returns, so the calls must run in sequence. The first package truncates the
 * file and later ones append to it.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ZhuantiImageAction extends ADCAction {

	public static final String KEY_ZHUANTI_ID = "zhuanTiId";

	/**
	 * Starts at 0, then holds whatever index the server last returned, also across doAction calls
	 * on the same instance.
	 */
	private int currentPackageIndex = 0;

	public ZhuantiImageAction(Context context) {
		super(context);
	}

	@Override
	public ActionResult doAction(Bundle req) {
		try {
			Reader reader = sdu.getLatestLoginReader();
			int zhuantiId = req.getInt(KEY_ZHUANTI_ID);
			int flag = 0;
			// Loops until the transfer flag is 1; any exception stops the loop with partial data
			// left in the file, and reports -1.
			do {
				flag = downloadPackage(reader.userId, reader.userPwd, zhuantiId);
			} while (flag != 1);
		} catch (Exception e) {
			actionResult.returnCode = -1;
			actionResult.returnMessage = e.getMessage() + "";
			MyLog.e("ZhuantiImageAction", "下载专题图片出错",e);
		}
		return actionResult;
	}

	/**
	 * Sends one request, writes the returned bytes to the topic's file and returns the transfer
	 * flag; any failure closes the file and rethrows.
	 */
	private int downloadPackage(String userId, String password, int zhuantiId) throws Exception {
		RandomAccessFile rf = null;
		try {
			ByteBuffer rq = new ByteBuffer(36);
			rq.addBodyStringValue(IdDataUtil.AndroidId, 36);
			rq.addBodyStringValue(userId, 64);
			rq.addBodyStringValue(MD5.getMD5Encode(password), 32);
			rq.addBodyIntegerValue(92400, 4);
			rq.addBodyIntegerValue(zhuantiId, 4);
			rq.addBodyIntegerValue(currentPackageIndex, 4);

			SocketHandler sh = new SocketHandler();
			ByteData rs = sh.sendByteArray(rq.toByteArray());
			// Reply fields start at byte 48: result code, transfer flag, next package index, data
			// length, then the data.
			int offset = 48;

			actionResult.returnCode = rs.getInteger(offset, 4);
			offset += 4; // 返回结果
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}

			int flag = rs.getInteger(offset, 4);
			offset += 4; // 传输标志
			// Kept before the field is overwritten, so the truncate decision below uses the index
			// that was actually requested.
			int requestedIndex = this.currentPackageIndex;
			this.currentPackageIndex = rs.getInteger(offset, 4);
			offset += 4;
			int bitLength = rs.getInteger(offset, 4);
			offset += 4;
			// Rejects negative lengths and lengths past the received bytes before any data is
			// copied.
			if (bitLength < 0 || bitLength > rs.getByteArray().length - offset) {
				throw new Exception("图片数据长度错误: " + bitLength);
			}
			ByteData bitByte = rs.getByteData(offset, bitLength);

			String filePath = SDCardUtil.APP_FORDER_PATH + "/img_zhuanti/" + zhuantiId;
			rf = new RandomAccessFile(new File(filePath), "rw");
			// The first package replaces a file left from an earlier run; later packages append.
			if (requestedIndex == 0) {
				rf.setLength(0);
			}
			rf.seek(rf.length()); // 追加到文件末尾
			rf.write(bitByte.getByteArray());
			rf.close();

			return flag;
		} catch (Exception e) {
			if (rf != null) {
				try {
					rf.close();
				} catch (IOException e1) {
				}
			}
			throw e;
		}
	}
}
