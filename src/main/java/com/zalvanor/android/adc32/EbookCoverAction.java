/*
 * Downloads an ebook cover image from the server in chunks and saves it in the app folder's
 * img_cover directory, under a file named by the ebook id. doAction opens one socket connection
 * and calls downloadPackage repeatedly until the reply flag equals 1. Each call sends the package
 * index returned by the previous reply and appends the received chunk to the file. If the cover
 * file already exists, no request is sent. On any failure, the connection is closed and the file
 * is deleted.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketFactory;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 下载封面图片操作类
 * 向服务器端发送包含用户id,用户密码和电子书ID的请求,服务器应该根据ID返回电子书封面的图片数据
 */
public class EbookCoverAction extends ADCAction {
	
	public static final String KEY_EBOOK_ID = "ebookId";
	
	/**
	 * Next package index to request. It starts at 0 and is replaced by the index carried in each
	 * reply, so it carries over between downloadPackage calls on the same instance.
	 */
	private int currentPackageIndex = 0;
	
	private SocketFactory socketFactory = null;
	
	public EbookCoverAction(Context context) {
		super(context);
	}

	/**
	 * 执行操作
	 * 输入参数：电子书id
	 */
	public ActionResult doAction(Bundle bundle) {
		int ebookId = 0;
		File file = null;
		try{
			Reader reader = sdu.getLatestLoginReader();
			
			ebookId = bundle.getInt(KEY_EBOOK_ID);
			
			socketFactory = new SocketFactory();
			socketFactory.openConnection();
			String path = SDCardUtil.APP_FORDER_PATH + "/img_cover/" + ebookId;
			file = new File(path);
			// An existing file is treated as a complete cover and reused without contacting the
			// server.
			if(!file.exists()){
				while(downloadPackage(reader.userId, reader.userPwd, ebookId) != 1);
			}
			socketFactory.closeConnection();
		}catch (Exception e) {
			actionResult.returnCode = -1;
			actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("EbookCoverAction", "下载电子书封面出错ebookId=" + ebookId, e);
			if(null != socketFactory){
				socketFactory.closeConnection();
			}
			// Deleting the file on failure stops a partial download from passing the exists check
			// on the next run.
			if(null != file){
				file.delete();
			}
		}
		return actionResult;
	}

	/**
	 * 下载电子书封面图片
	 * @return 是否下载完成 1：是，0:否
	 * @throws Exception
	 */
	private int downloadPackage(String userId, String userPwd, int ebookId) throws Exception{
		RandomAccessFile raf = null;
		try{
			ByteBuffer req = new ByteBuffer(18);
			req.addBodyStringValue(IdDataUtil.AndroidId,36);
			req.addBodyStringValue(userId, 64);
			req.addBodyStringValue(MD5.getMD5Encode(userPwd), 32);
			req.addBodyIntegerValue(92400, 4);//读者版本
			req.addBodyIntegerValue(ebookId, 4);
			req.addBodyIntegerValue(currentPackageIndex, 4);
			ByteData data = socketFactory.sendByteArray(req.toByteArray());
			
			// Reply layout: return code at offset 48, completion flag at 52, next package index at
			// 56, chunk length at 60 and chunk bytes from 64. A nonzero code aborts before
			// anything is written.
			actionResult.returnCode = data.getInteger(48, 4);
			if(actionResult.returnCode != 0){
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}
			int flag = data.getInteger(52, 4);
			currentPackageIndex = data.getInteger(56, 4);
			int bitLength = data.getInteger(60, 4);
			
			ByteData bitByte = data.getByteData(64, bitLength);
			
			String path = SDCardUtil.APP_FORDER_PATH + "/img_cover/" + ebookId;
			raf = new RandomAccessFile(new File(path), "rw");
			// Writing at the current end joins the chunks in the order they arrive; the file is
			// never truncated here.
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
