/*
 * Downloads a publisher's image in chunks and appends each chunk to a file under img_press named
 * after the publisher id. doAction first deletes any earlier file, then calls downloadPackage
 * repeatedly until one call returns 1. Each call sends credentials and the publisher id, and
 * checks the return code at offset 48. It then reads the continuation value at 52 and the chunk
 * length at 60, and appends the chunk bytes that start at 64.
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

public class PublisherImageAction extends ADCAction {
    public static final String KEY_PUBLISHER_ID = "publisherId";
    /**
     * Empty until the first chunk has been written; it then holds the image file path.
     */
    public String path = "";
    public PublisherImageAction(Context context) {
	super(context);
    }

    @Override
    public ActionResult doAction(Bundle data) {
	try {
	    Reader reader = sdu.getLatestLoginReader();
	    MyLog.d("MyLog", "进入下载出版社图片******************************8");
	    int jisuanID = -1;
	    int publisherId = data.getInt(KEY_PUBLISHER_ID);
	    // 重新下载前删除旧图片，避免追加到旧数据之后
	    new File(SDCardUtil.APP_FORDER_PATH + "/img_press/" + publisherId).delete();
	    // 逐包下载，直到服务器返回 1
	    while(true) {
		// The loop ends only when a call returns 1. Any exception from downloadPackage leaves the
		// loop through the catch block.
		jisuanID = downloadPackage(reader.userId,reader.userPwd,publisherId);
		if(jisuanID == 1){
		    break;
		}
	    }
	} catch (Exception e) {
	    actionResult.returnMessage = String.valueOf(e.getMessage());
	    MyLog.e("PublisherImageAction", "下载专题图片出错", e);
	}
	return actionResult;
    }
    private int downloadPackage(String userId, String userPwd , int publisherId) throws Exception {
        RandomAccessFile raf = null;
        try {
            ByteBuffer reqBuff = new ByteBuffer(38);
            int next = 0;
            reqBuff.addBodyStringValue(IdDataUtil.AndroidId, 36);
            reqBuff.addBodyStringValue(userId, 64);
            reqBuff.addBodyStringValue(MD5.getMD5Encode(userPwd), 32);
            reqBuff.addBodyIntegerValue(92400, 4);
            reqBuff.addBodyIntegerValue(publisherId, 4);

            SocketHandler socketHandler = new SocketHandler();
            ByteData byteData = socketHandler.sendByteArray(reqBuff.toByteArray());
            // The code is stored on the shared actionResult, so the caller sees the server's
            // failure code after the exception is caught.
            actionResult.returnCode = byteData.getInteger(48,4);
            if (actionResult.returnCode != 0) // 获取数据信息不成功
            {
        	throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
            }

            next = byteData.getInteger(52, 4);
            int bitLength = byteData.getInteger(60, 4);
            // The chunk must fit in the bytes that follow the 64-byte header.
            if (bitLength < 0 || bitLength > byteData.getByteArray().length - 64) {
                throw new Exception("invalid image data length: " + bitLength);
            }
            ByteData bitByte = byteData.getByteData(64, bitLength);
            path = SDCardUtil.APP_FORDER_PATH + "/img_press/" + publisherId;
            File dir = new File(path);
            // 追加写入本包数据
            raf = new RandomAccessFile(dir, "rw");
            // Seeks to the current end so that each chunk follows the previous one. This relies on
            // the delete in doAction to start from an empty file.
            raf.seek(raf.length());
            raf.write(bitByte.getByteArray());
            raf.close();
            return next;
        } catch (Exception e) {
            // Closes the file on any failure, then rethrows so that doAction records the error.
            if (raf != null) {
        	try {
        	    raf.close();
        	} catch (IOException ignored) {
        	}
            }
            throw e;
        }

    }

}
