/*
 * Downloads a book's file from the server in numbered packets and appends each one to a file named
 * by the book ID under img_cover in the app folder. doAction skips the download when that file
 * already exists. Otherwise it calls downloadPackage until the server flags the last packet. It
 * then compares the file size with the length stored in T_Home_Data, which getFileLength reads,
 * and deletes the file on a mismatch. currentPackageIndex carries the packet number from each
 * reply into the next request and is not reset between calls on one instance.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

public class BookConvertAction extends ADCAction {

	public BookConvertAction(Context context) {
		super(context);
	}

	public static final String KEY_PATH = "path";

	@Override
	public ActionResult doAction(Bundle b) {
		File file = null;
		try {
			Reader reader = sdu.getLatestLoginReader();
			// The book ID comes as a numeric string under the literal key "KEY_BOOK_ID"; a missing
			// or non-numeric value throws, and the catch records the message.
			int bookID = Integer.parseInt(b.getString("KEY_BOOK_ID"));

			file = new File(SDCardUtil.APP_FORDER_PATH + "/img_cover/" + bookID);
			if (!file.exists()) {
				int flag = 0;
				// Repeats while downloadPackage returns anything but 1. A packet error throws
				// instead, which leaves the loop through the catch.
				do {
					flag = downloadPackage(reader.userId, reader.userPwd, bookID);
					MyLog.e("flag", "flag = " + flag);
				} while (flag != 1);

				long length2 = file.length();
				long length = getFileLength(bookID);
				// A stored length of -1 (no row or read failure) or 0 skips the size check and
				// keeps the file.
				if (length != 0 && length > 0) {
					if (length2 != length) {
						file.delete();
					}
				}
			}
		} catch (Exception e) {
			actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("GuangGaoImageAction", "下载广告图片出错", e);
			// Deleting the partial file means the next call finds no file and downloads the book
			// again, instead of treating the partial file as complete.
			if (file != null) {
				file.delete();
			}
		}
		return actionResult;
	}

	private int currentPackageIndex = 0;

	private int downloadPackage(String mAccount, String pwd, int bookID)
			throws Exception {
		RandomAccessFile raf = null;
		try {
			ByteBuffer sb = new ByteBuffer(18);
			sb.addBodyStringValue(IdDataUtil.AndroidId, 36);// 设备唯一标识ID
			sb.addBodyStringValue(mAccount, 64);// 用户ID
			sb.addBodyStringValue(MD5.getMD5Encode(pwd), 32);// 登录密码
			sb.addBodyIntegerValue(92400, 4);// 产品ID
			sb.addBodyIntegerValue(bookID, 4);// 文件标识
			sb.addBodyIntegerValue(currentPackageIndex, 4);// 数据包序号

			SocketHandler sh = new SocketHandler();
			ByteData byteData = sh.sendByteArray(sb.toByteArray());

			int start = 48;
			// The reply fields follow one another at fixed offsets: result code at 48, last-packet
			// flag at 52, packet index at 56, data length at 60, and packet bytes from 64.
			int resultCode = byteData.getInteger(start, 4);
			if (resultCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(resultCode));
			}
			int isLastPackage = byteData.getInteger(start + 4, 4);// 是否最后数据包:1-是最后包

			currentPackageIndex = byteData.getInteger(start + 8, 4);// 数据包序号

			int bitLength = byteData.getInteger(start + 12, 4);// 数据包实际长度
			ByteData bitByte = byteData.getByteData(start + 16, bitLength);
			String path = SDCardUtil.APP_FORDER_PATH + "/img_cover/" + bookID;
			raf = new RandomAccessFile(new File(path), "rw");
			// Seeking to the current end makes each packet land after the previous one; "rw" mode
			// creates the file on the first packet.
			raf.seek(raf.length());
			raf.write(bitByte.getByteArray());
			raf.close();
			return isLastPackage;
		} catch (Exception e) {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e1) {
				}
			}
			// Rethrown so doAction's catch deletes the partial file.
			throw e;
		}
	}

	/**
	 * 返回 文件大小
	 * 
	 * @param bookid
	 * @return
	 */
	public long getFileLength(int bookid) {
		DBFactory dbFactory = getDBFactory();
		long length = -1;
		try {
			String sql = "SELECT _BookConvertLength FROM T_Home_Data WHERE _ID=" + bookid;
			Map<String, Object> queryList = dbFactory.queryMap(sql);
			if (queryList != null && queryList.size() > 0) {
				// 可以读取
				String s = "SELECT _BookConvertLength FROM T_Book_Data WHERE _ID=" + bookid;
				String len = (String) queryList.get("_BOOKCONVERTLENGTH");
				// The column value is read as a String and parsed; a null or non-numeric value
				// throws, and the catch returns -1.
				length = Long.valueOf(len).longValue();
			}
			dbFactory.close();
		} catch (Exception e) {
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
			length = -1;
		}
		return length;
	}
}
