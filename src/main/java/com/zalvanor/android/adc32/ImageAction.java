/*
 * Downloads a topic or publisher image from a socket server in chunks and appends each chunk to a
 * file under the app folder. doAction picks the path from the key id and skips the download when
 * the file already exists. Otherwise it calls downloadPackage repeatedly until the reply flag
 * equals 1. Each downloadPackage call sends fixed-width fields and the current package index, then
 * reads the reply and appends its payload. currentPackageIndex is instance state that carries the
 * server's index from one request to the next.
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
 *  下载专题或出版社图片
 *
 */
public class ImageAction extends ADCAction {

    public static final String KEY_ID = "keyId";   
    public static final String KEY_PIC_ID = "PicId";   


    /**
     * Index sent with each request and overwritten from each reply, so the next call continues
     * from where the server says.
     */
    private int currentPackageIndex = 0;
    public ImageAction(Context c) {
        super(c);
    }
    
    @Override
    public ActionResult doAction(Bundle bd) {
    	File f = null;
        try {
        	
        	Reader user = sdu.getLatestLoginReader();
        	// Bundle.getInt yields 0 for an absent key, which matches neither image branch.
        	int keyID=bd.getInt(KEY_ID);
        	int picId=bd.getInt(KEY_PIC_ID);
        	String filePath ="";
        	if(keyID==5493){//表示是专题图片
        		MyLog.d("MyLog",  "***************下载专题图片");
        		filePath =SDCardUtil.APP_FORDER_PATH+"/img_zhuanti/"+picId;
        	}else if(keyID==5499){//表示是出版社图片
        		MyLog.d("MyLog", "***************下载出版社图片");
        		filePath =SDCardUtil.APP_FORDER_PATH+"/img_press/"+picId;
        	}
        	
        	//检查是否已经下载完成，已完成就直接退出
        	f = new File(filePath);
        	// Any existing file, even one holding only some chunks, counts as already downloaded.
        	if (!f.exists()) {
	            int flag;
	            // An exception from downloadPackage ends the loop and goes to the catch below.
	            do {
	                flag = downloadPackage(user.userId, user.userPwd,picId,keyID);
	            } while(flag != 1);
	            if(flag == 0) {
	            	f.delete();
	            }
        	}
        } catch (Exception e) {
            // The partial file is deleted so the exists check above does not skip it on a later
            // call.
            actionResult.returnCode = -1;
            actionResult.returnMessage = String.valueOf(e.getMessage());
            MyLog.e("ZhuantiImageAction", "下载专题图片出错", e);
            if(f!=null)
            	f.delete();
        }
        return actionResult;
    }
   
    private int downloadPackage( String keyLoginName, String keyPassword,int picId,int keyId) throws Exception {
        
        
    	RandomAccessFile raf = null;
        try {
        	//请求图片数据包
            ByteBuffer buffer = new ByteBuffer(53);
            buffer.addBodyStringValue(IdDataUtil.AndroidId,36);
            buffer.addBodyStringValue(keyLoginName,64);
            buffer.addBodyStringValue(MD5.getMD5Encode(keyPassword),32);
            buffer.addBodyIntegerValue(92400,4);
            buffer.addBodyIntegerValue(picId,4);
            buffer.addBodyIntegerValue(currentPackageIndex,4);
            SocketHandler sh = new SocketHandler();
            ByteData byteData = sh.sendByteArray(buffer.toByteArray());
            // Reply fields start at byte 48: return code, flag, next package index, payload
            // length, then the payload itself at byte 64.
            int index = 48;
            actionResult.returnCode = byteData.getInteger(index, 4);
            if (actionResult.returnCode != 0) {
                throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
            }
            index += 4;
            int flag = byteData.getInteger(index, 4);
            index += 4;
            //当前已下载的下标
            currentPackageIndex = byteData.getInteger(index, 4);
            index += 4;
            int bitLength = byteData.getInteger(index, 4);
            index += 4;
            int dataLength = byteData.getByteArray().length;
            // Rejects a negative length or one running past the reply, e.g. a 100-byte reply
            // allows at most 36 payload bytes.
            if (bitLength < 0 || bitLength > dataLength - index) {
                throw new Exception("数据长度错误: " + bitLength);
            }
            ByteData bitByte = byteData.getByteData(index, bitLength);
            /*获取图片写入本地SDcrd*/
            String filePath ="";
        	if(keyId==5493){//表示是专题图片
        		MyLog.d("MyLog",  "***************下载专题图片");
        		filePath =SDCardUtil.APP_FORDER_PATH+"/img_zhuanti/"+picId;
        	}else if(keyId==5499){//表示是出版社图片
        		MyLog.d("MyLog", "***************下载出版社图片");
        		filePath =SDCardUtil.APP_FORDER_PATH+"/img_press/"+picId;
        	}
        	// "rw" creates the file if missing, and seeking to its length makes each chunk append
        	// after the previous one.
        	raf = new RandomAccessFile(new File(filePath), "rw");
            raf.seek(raf.length());
            raf.write(bitByte.getByteArray());
            raf.close();
            return flag;
        } catch (Exception e) {
            if(raf != null) {
                try {
                    raf.close();
                } catch(IOException e2) {
                }
            }
            // The close failure is ignored so the original exception reaches doAction.
            throw e;
        }
    }
    
    
    
}
