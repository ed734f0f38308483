/*
 * Downloads an ad image, identified by the request's bookID, into the app folder when no local
 * copy exists. doAction loops over downloadPackage; each call sends the login credentials and
 * current package index, appends the returned chunk, and keeps the next index from the reply. On
 * failure the partial file is deleted and the error message goes into the result.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Ad_PicAction extends ADCAction {
	public static final String KEY_PATH = "path";
	public static final String KEY_CONVERT_ID = "bookConvertId";
	/**
	 * Package index sent with the next request; replaced by the server's value after each reply
	 * and kept across calls on this instance.
	 */
	private int currentPackageIndex = 0;

	public Ad_PicAction(Context context) {
		super(context);
	}

	@Override
	public ActionResult doAction(Bundle params) {
		File rdf = null;
		try {
			Reader reader = sdu.getLatestLoginReader();
			int picID = Integer.parseInt(params.getString("bookID"));
			String rdfpath = SDCardUtil.APP_FORDER_PATH + "/img_guanggao/"
					+ picID;
			rdf = new File(rdfpath);
			if (!rdf.exists()) // 如果广告图片不存在则下载
			{
				int i = 0;
				// Repeats until the server reports status 1; any other status fetches another
				// chunk.
				do {
					i = downloadPackage(reader.userId, reader.userPwd, picID);
				} while (i != 1);
				if (i == 0) {
					rdf.delete();
				}
			}
		} catch (Exception e) {
			actionResult.returnMessage = e.getMessage() + "";
			MyLog.e("GuangGaoImageAction", "下载广告图片出错", e);
			// Removes a partly appended image so that a later call finds no file and downloads it
			// again.
			if (rdf != null)
				rdf.delete();
		}
		return actionResult;
	}

	/**
	 * 下载一个广告图片数据包并追加到本地文件
	 * 
	 * @param userId
	 * @param userPwd
	 * @param bookID
	 * @return 服务器返回的下载状态
	 */
	private int downloadPackage(String userId, String userPwd, int bookID)
			throws Exception {
		RandomAccessFile d = null;
		try {
			ByteBuffer message = new ByteBuffer(53);
			message.addBodyStringValue("DEVICE_ID_PLACEHOLDER", 36);// 设备ID
			message.addBodyStringValue(userId, 64);// USerID
			message.addBodyStringValue(MD5.getMD5Encode(userPwd), 32);// PWD
			message.addBodyIntegerValue(92400, 4);// BiaoZhi
			message.addBodyIntegerValue(bookID, 4);// ID
			message.addBodyIntegerValue(currentPackageIndex, 4);// 包索引
			SocketHandler socket = new SocketHandler();
			ByteData result = socket.sendByteArray(message.toByteArray());
			// Reply layout: return code at byte 48, status at 52, next index at 56, chunk length
			// at 60, chunk bytes from 64.
			int rc = result.getInteger(48, 4);// 获取返回代码
			if (rc != 0) {
				throw new Exception(SocketHandler.getResultMessage(rc));
			}
			int r = result.getInteger(52, 4);// 下载状态
			currentPackageIndex = result.getInteger(56, 4);// 包序标
			int bitLength = result.getInteger(60, 4);// 字节流长度
			ByteData bitByte = result.getByteData(64, bitLength);// 获取字节流
			String path = SDCardUtil.APP_FORDER_PATH + "/img_guanggao/"
					+ bookID;
			File dir = new File(path);
			d = new RandomAccessFile(dir, "rw");
			// Seeking to the current length makes each chunk append after the earlier ones.
			d.seek(d.length());
			d.write(bitByte.getByteArray());
			d.close();
			return r;
		} catch (Exception e) {
			if (d != null) {
				try {
					d.close();
				} catch (IOException e1) {
				}
			}
			throw e;
		}
	}

}
