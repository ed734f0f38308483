/*
 * Downloads an advertisement image in chunks into the img_guanggao directory, under a file named
 * by the ad id. doAction loops on downloadPackage until the reply flag is 1. Each call creates a
 * new SocketHandler, sends the current package index and appends the returned chunk to the file.
 * Errors set returnCode to -1 and the message, and leave on disk whatever was already written.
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

/**
 * 下载广告图片操作类
 * 向服务器端发送包含用户id,用户密码和广告ID的请求,服务器应该根据ID返回广告的图片数据
 */
public class GuangGaoImageAction extends ADCAction {
	
	public static final String KEY_GUANGGAO_ID = "guangGaoId";
	
	public static final String KEY_PATH = "path";
	
	/**
	 * Package index to request next, replaced after each reply; the value 0 marks the first
	 * request.
	 */
	private int currentPackageIndex = 0;
	
	public GuangGaoImageAction(Context context) {
		super(context);
	}

	/**
	 * 执行操作
	 * 输入参数：广告id
	 */
	public ActionResult doAction(Bundle bundle) {
		try{
			Reader reader = sdu.getLatestLoginReader();
			
			int guangGaoId = bundle.getInt(KEY_GUANGGAO_ID);
			
			while(downloadPackage(reader.userId, reader.userPwd, guangGaoId) != 1);
			
		}catch (Exception e) {
			actionResult.returnCode = -1;
			actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("GuangGaoImageAction", "下载广告图片出错", e);
		}
		return actionResult;
	}

	/**
	 * 下载广告图片
	 * @return 是否下载完成 1：是，0:否
	 * @throws Exception
	 */
	private int downloadPackage(String userId, String userPwd, int guangGaoId) throws Exception{
		RandomAccessFile raf = null;
		try{
			ByteBuffer req = new ByteBuffer(33);
			req.addBodyStringValue(IdDataUtil.AndroidId,36);
			req.addBodyStringValue(userId, 64);
			req.addBodyStringValue(MD5.getMD5Encode(userPwd), 32);
			req.addBodyIntegerValue(92400, 4);//读者版本
			req.addBodyIntegerValue(guangGaoId, 4);
			req.addBodyIntegerValue(currentPackageIndex, 4);
			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(req.toByteArray());
			
			// Same reply layout as the cover download: code at 48, flag at 52, next index at 56,
			// length at 60, data from 64.
			actionResult.returnCode = data.getInteger(48, 4);
			if(actionResult.returnCode != 0){
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}
			int flag = data.getInteger(52, 4);
			// Captured before currentPackageIndex is overwritten, because after that the reply's
			// index no longer shows whether this was the first chunk.
			boolean firstPackage = currentPackageIndex == 0;
			currentPackageIndex = data.getInteger(56, 4);
			int bitLength = data.getInteger(60, 4);
			
			ByteData bitByte = data.getByteData(64, bitLength);
			
			String path = SDCardUtil.APP_FORDER_PATH + "/img_guanggao/" + guangGaoId;
			raf = new RandomAccessFile(new File(path), "rw");
			if(firstPackage){
				// Truncating on the first chunk discards an older copy of the image, so new chunks
				// are not appended after stale bytes.
				raf.setLength(0);
			}
			raf.seek(raf.length());
			raf.write(bitByte.getByteArray());
			raf.close();
			return flag;
		}catch (Exception e) {
			if(null != raf){
				try {
					raf.close();
				} catch (IOException e1) {}
			}
			throw e;
		}
	}
}
