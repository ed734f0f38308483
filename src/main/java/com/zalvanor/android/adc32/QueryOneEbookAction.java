/*
 * Downloads the details of one ebook page by page and saves its preview images to storage. Each
 * loop pass sends the device id, the USERID and hashed USERPASS from the bundle, the ebook id and
 * a page number, then appends that reply to one buffer until the server marks the last page. The
 * joined buffer is parsed from offset 64 for the introduction, table of contents and preview
 * images, and each image is written as its index plus .png under img_preview/ and the id in the
 * app folder. Any exception, including a non-numeric ID, is caught silently and actionResult is
 * returned.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class QueryOneEbookAction extends ADCAction {

	public QueryOneEbookAction(Context context) {
		super(context);
	}

	// 检查数据区的偏移和长度是否在返回数据范围内
	private static void checkRange(ByteData data, int offset, int length) throws Exception {
		if (offset < 0 || length < 0 || length > data.size() - offset) {
			throw new Exception("返回数据长度错误");
		}
	}

	@Override
	public ActionResult doAction(Bundle params) {
		try
		{
			int ebookId	= Integer.parseInt(params.getString("ID"));
			ByteBuffer buffer = null;
			SocketHandler handler = null;
			ByteData resData = null;
			boolean isFinished = true;
			int page = 0;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			do
			{
				// 拼接请求图书包
				buffer = new ByteBuffer(20);
				buffer.addBodyStringValue(IdDataUtil.AndroidId, 36);
				buffer.addBodyStringValue(params.getString("USERID"), 64);
				buffer.addBodyStringValue(MD5.getMD5Encode(params.getString("USERPASS")), 32);
				buffer.addBodyIntegerValue(92400, 4);          		// 图书市场接口编号
				buffer.addBodyIntegerValue(ebookId, 4);            	// 需要下载的图书
				buffer.addBodyIntegerValue(page, 4);

				// 向服务器发送信息包
				handler = new SocketHandler();
				resData =  handler.sendByteArray(buffer.toByteArray());
				// A nonzero code at offset 48 stops the download with the message SocketHandler
				// maps it to.
				int returnCode = resData.getInteger(48, 4);
				if(returnCode != 0)
				{
					throw new Exception(SocketHandler.getResultMessage(returnCode));
				}
				// 为 1 时表示已是最后一包
				isFinished = resData.getInteger(52, 4) == 1 ? true: false;
				// 下一包内容
				page = resData.getInteger(56, 4);
				// Only the first page's 64-byte header is kept; each page adds its @60-length data.
				// The pages therefore concatenate into one buffer whose first 64 bytes are the
				// header of the first page.
				if (os.size() == 0) {
					os.write(resData.getByteData(0, 64).getByteArray());
				}
				// The data length comes from offset 60 of each page, so pages of different sizes
				// join without gaps; e.g. pages carrying 1000 and 300 data bytes give a buffer of
				// 64 + 1300 bytes.
				os.write(resData.getByteData(64, resData.getInteger(60, 4)).getByteArray());
				
			}while(!isFinished);
			
			resData = new ByteData(os.toByteArray());
			os.close();
			
		   // 数据区域长度
		 int   returnLength =resData.getInteger(60, 4)   ;    
		 // Because the joined header is the first page's, this logged length covers only that
		 // page's data, not the whole buffer.
		 MyLog.d("MyLog",  "数据区长度 = "+returnLength);
		 int templength = 64;
		 
		 int  _EbookId		= resData.getInteger(templength, 4);// 书籍ID
		 MyLog.d("MyLog",  "书籍ID = "+_EbookId);
		 templength +=4; 
		 
		 int  _CashStatus	= resData.getInteger(templength, 4);// 书籍购买状态
		 MyLog.d("MyLog",  "书籍购买状态	 = "+_CashStatus);
		 templength +=4;
		 
		 int  Reserved 		= resData.getInteger(templength, 4);// 预留
		 templength +=4;
		 
		 int  _BookInfoIntroduceLength   = resData.getInteger(templength, 4);// 书籍简介信息长度
		 MyLog.d("MyLog",  "书籍简介信息长度 = "+_BookInfoIntroduceLength);
		 templength +=4; 
		 
		 // Each variable-length section goes through checkRange before it is read, so a declared
		 // length running past the joined buffer throws.
		 checkRange(resData, templength, _BookInfoIntroduceLength);
		 String   _BookInfoIntroduceContent   = resData.getString(templength,_BookInfoIntroduceLength);// N 书籍简介内容
		 templength +=_BookInfoIntroduceLength;
		 
		 int      ToCLength   = resData.getInteger(templength, 4);// 目录信息长度
		 
		 templength +=4;
		 
		 checkRange(resData, templength, ToCLength);
		 String  _ToC  = resData.getString(templength, 4);// 目录信息
		 templength +=ToCLength;
		 
		 int _PreviewImageNumber	= resData.getInteger(templength, 4);// 预览图片数目
		 MyLog.d("MyLog",  "预览图片数目	= "+_PreviewImageNumber);
		 templength +=4;  	
		 // Every image needs at least a 4-byte length field, so the count is capped by the bytes
		 // left divided by four; e.g. 20 remaining bytes allow at most 5 images.
		 if (_PreviewImageNumber < 0 || _PreviewImageNumber > (resData.size() - templength) / 4) {
			 throw new Exception("返回数据长度错误");
		 }
		
		 
		 String forder = SDCardUtil.APP_FORDER_PATH +"/img_preview/"+ebookId;
         File forderFile = new File(forder);
         if(!forderFile.exists())
         {
	         forderFile.mkdirs();
         }
         
		for(int i=0; i < _PreviewImageNumber;i++) {
			int _PreviewImgaeLength = resData.getInteger(templength, 4);// 预览图片长度
			 MyLog.d("MyLog",  "第 "+(i+1) +" 张预览图片长度 = "+_PreviewImgaeLength);
			templength +=4;
			checkRange(resData, templength, _PreviewImgaeLength);
			ByteData preData = null;
			if(i == _PreviewImageNumber) {
				preData =  resData.getByteData(templength, resData.size()-templength);
			} else {
				preData =  resData.getByteData(templength, _PreviewImgaeLength);
			}
			
			templength +=_PreviewImgaeLength;
			
			FileOutputStream fos = null;
			try
			{
				
				MyLog.d("MyLog","ddddddd = "+_PreviewImgaeLength);
			    // A write error for one image is printed and the loop moves on to the next index,
			    // so earlier files stay on disk and later ones are still attempted.
			    fos = new FileOutputStream(forder+"/"+i+".png");
				fos.write(preData.getByteArray());
				fos.close();
				continue;
			} catch(Exception ex)
			{
				ex.printStackTrace();
			} finally {
				if(fos != null) {
					try
					{
						fos.close();
					} catch(IOException ex)
					{
					}
				}
			}
		}   
	
		}
		catch(Exception ex)
		{
		}
		return actionResult;
	}
}
