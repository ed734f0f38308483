/*
 * Downloads a book's cover image over a socket in packages, appending each package to a file named
 * after the book id under the app's img_cover folder. doAction skips ids whose file already
 * exists; otherwise it calls downloadPackage until the reply's flag is 1, then compares the file
 * size with the length stored in the local database and deletes the file on a mismatch.
 * currentPackageIndex is shared between calls: each reply sets the index sent with the next
 * request. Any exception sets returnCode to -1 and deletes the partial file.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

//首页某个图片的下载
public class HomeBookConvertAction extends ADCAction {
	public static final String KEY_CONVERT_ID = "bookConvertId";
	public static final String KEY_PATH = "path";
	/**
	 * Starts at 0 and is overwritten from each reply; nothing here resets it between doAction
	 * calls on the same instance.
	 */
	private int currentPackageIndex = 0;	//当前包的索引
	public HomeBookConvertAction(Context context) {
		super(context);
	}

	@Override
	public ActionResult doAction(Bundle bundle) {
		File file = null;
		try {
			Reader reader = sdu.getLatestLoginReader();
			// bookID must be a decimal string; a missing or non-numeric value throws and is
			// handled below as a failure.
			int convertId = Integer.parseInt(bundle.getString("bookID"));
			String rootPath = SDCardUtil.APP_FORDER_PATH+"/img_cover/";

			file = new File(rootPath+convertId);
			// An existing file is treated as already downloaded, so no request is sent.
			if (!file.exists()) {
				// 逐包下载，直到服务器返回结束标志 1
				while(downloadPackage(reader.userId, reader.userPwd,convertId) != 1) {

				}
				long length = file.length();
				long fvl = getFileLength(convertId);
				// getFileLength returns -1 when the lookup fails, which no real file length
				// equals, so the file is deleted in that case too.
				if (length != fvl) {
					file.delete();
				}
			}
		} catch (Exception e) {
			actionResult.returnCode = -1;
			actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("GuangGaoImageAction", "下载广告图片出错", e);
			if (file != null) {
				file.delete();
			}
		}
		return actionResult;
	}

	private int downloadPackage(String userId, String userPassword, int convertId) throws Exception {
		MyLog.i("cover", "进入封面");
		MyLog.i("cover", "bookID = "+convertId);
		RandomAccessFile raf = null;
		try {
			ByteBuffer byteBuffer = new ByteBuffer(18);
			byteBuffer.addBodyStringValue("DEVICE_ID_PLACEHOLDER", 36);
			byteBuffer.addBodyStringValue("USER_ID_PLACEHOLDER", 64);
			byteBuffer.addBodyStringValue(MD5.getMD5Encode("PASSWORD_PLACEHOLDER"), 32);
			byteBuffer.addBodyIntegerValue(92400, 4);
			byteBuffer.addBodyIntegerValue(convertId, 4);
			
			byteBuffer.addBodyIntegerValue(currentPackageIndex, 4);

			SocketHandler socketHandler = new SocketHandler();
			ByteData byteData = socketHandler.sendByteArray(byteBuffer.toByteArray());
			// Reply layout read here: result code at byte 48, more-packages flag at 52, next
			// package index at 56, payload size at 60, payload from 64, each integer 4 bytes.
			actionResult.returnCode = byteData.getInteger(48, 4);
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}

			int hasMorePacket = byteData.getInteger(52, 4);
			currentPackageIndex = byteData.getInteger(56, 4);
			int payloadSize = byteData.getInteger(60, 4);
			MyLog.d("MyLog", "233333333333333333333333333333333333333333333长度="+payloadSize);
			ByteData tmpByteData = byteData.getByteData(64, payloadSize);
			
			String rootPath = SDCardUtil.APP_FORDER_PATH+"/img_cover/";

			raf = new RandomAccessFile(new File(rootPath+convertId), "rw");
			// Seeking to the current end makes each write an append, so the file is only correct
			// if packages arrive in order.
			raf.seek(raf.length());

			raf.write(tmpByteData.getByteArray());
			raf.close();
			MyLog.i("cover", "下载成功 = "+convertId);
			
			return hasMorePacket;
		} catch (Exception e) {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e1) {
				}
			}
			throw e;
		}
	}
	
	public long getFileLength(int bookid) {
		DBFactory dbFactory = getDBFactory();
		try {
			String keyId = "SELECT _BookConvertLength FROM T_Home_Data WHERE _ID="+bookid;
			
			// Only the first row is read; an empty result throws and the method falls through to
			// -1.
			long file = Long.valueOf(((Map) dbFactory.queryList(keyId).get(0)).get("_BOOKCONVERTLENGTH").toString());

			dbFactory.close();
			
			return file;
		} catch (Exception e) {
			if(dbFactory != null){
				dbFactory.close();				
			}
			e.printStackTrace();
		}
		
		return -1;
	}

}
