/*
 * Downloads one ebook's detail record from the socket server in numbered packages, then parses the
 * joined bytes and writes its preview images to the SD card, with one T_Preview row per image.
 * Each request repeats the device id, the login user id, the password MD5 and the ebook id, plus
 * the package index the server returned last. The loop stops when a reply's end flag is 1. Parsing
 * walks a running offset through the buffer, so each length field is read before the bytes it
 * sizes. Any exception only closes the database, and the same actionResult is returned either way.
 */
package com.zalvanor.android.adc32;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class QueryOneEbookActionL extends ADCAction{

	public QueryOneEbookActionL(Context context) {
		super(context);
	}

	public ActionResult doAction(Bundle bundle){
		DBFactory dbFactory = getDBFactory(); 
		int packageIndex = 0;
		try{
			// The id arrives as a string in the bundle. A missing or non-numeric value makes
			// parseInt throw, which reaches the catch below before any request is sent.
			int ebookId = Integer.parseInt(bundle.getString("ID"));
			
			ByteArrayOutputStream bais = new ByteArrayOutputStream();
			Reader reader = sdu.getLatestLoginReader();
			// the data arrives in packages until the server marks the last one
			do{
				ByteBuffer req = new ByteBuffer(20);
				req.addBodyStringValue(IdDataUtil.AndroidId, 36);
				req.addBodyStringValue(reader.userId, 64);
				req.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
				req.addBodyIntegerValue(92400, 4);
				req.addBodyIntegerValue(ebookId,4);
				// This starts at 0 and is then replaced by the index the server sends back, so the
				// server decides which package comes next.
				req.addBodyIntegerValue(packageIndex,4);
				SocketHandler sh = new SocketHandler();
				ByteData byteData = sh.sendByteArray(req.toByteArray());
				// The reply puts a 4-byte result code at offset 48. Any non-zero code aborts the
				// whole download with the server's message.
				int resultCode = byteData.getInteger(48, 4);
				if(resultCode != 0){
					throw new Exception(SocketHandler.getResultMessage(resultCode));
				}
				// Further header fields follow: the end flag at 52, the next package index at 56
				// and the payload length at 60, with the payload starting at 64. For example, a
				// length of 1000 means bytes 64 to 1063.
				int end = byteData.getInteger(52, 4);
				packageIndex = byteData.getInteger(56, 4);
				int filelength = byteData.getInteger(60, 4);
				ByteData data = byteData.getByteData(64, filelength);
				MyLog.d("MyLog", "byteData.size() = " + data.size());
				byte[] b = data.getByteArray();
				// Payloads are appended in the order the replies arrive, and that order is the
				// order the parser below reads them in.
				bais.write(b);
				if(end == 1){
					break;
				}
			}while(true);
			ByteData bd = new ByteData(bais.toByteArray());
			bais.close();
			// The joined data starts with four 4-byte fields: book id, buy status, catalog length
			// and note length. The note text follows, then a 4-byte directory length and the
			// directory bytes. For example, with a note length of 10 the note spans 16 to 25, the
			// directory length sits at 26 and the directory starts at 30.
			int tempStartIndex = 0;
			int book_id = bd.getInteger(tempStartIndex, 4);
			tempStartIndex += 4;
			MyLog.d("MyLog", "书籍ID = " + book_id);
			int _buyStatus = bd.getInteger(tempStartIndex, 4);
			tempStartIndex += 4;
			MyLog.d("MyLog", "书籍购买状态\t = " + _buyStatus);
			int _catalogLength = bd.getInteger(tempStartIndex, 4);
			tempStartIndex += 4;
			int _noteLength = bd.getInteger(tempStartIndex, 4);
			tempStartIndex += 4;
			MyLog.d("MyLog", "书籍简介信息长度 = " + _noteLength);
			String _note = bd.getString(tempStartIndex, _noteLength);
			tempStartIndex += _noteLength;
			int _directoryLength = bd.getInteger(tempStartIndex, 4);
			tempStartIndex += 4;
			String _directory = bd.getString(tempStartIndex, 4);
			tempStartIndex += _directoryLength;
			
			int _imgCount = bd.getInteger(tempStartIndex, 4);
			tempStartIndex += 4;
			MyLog.d("MyLog", "预览图片数目\t= " + _imgCount);
			// Images go under a per-ebook folder named by the id. For example, ebook 7 uses
			// img_preview/7/0.jpg, 1.jpg and so on.
			String forderPath = SDCardUtil.APP_FORDER_PATH + "/img_preview/" + ebookId;
			File forder = new File(forderPath);
			if(!forder.exists()){
				forder.mkdirs();
			}
			// Old preview rows for this ebook are deleted before new ones are inserted, so
			// repeated calls leave one row per current image instead of piling up.
			String sqlDel2 = "delete from T_Preview where _ID=" + ebookId;
			dbFactory.executeUpdate(sqlDel2);
			RandomAccessFile raf = null;
			for (int i = 0; i < _imgCount; i++) {
				MyLog.d("MyLog", "开始位置 = " + tempStartIndex);
				int _imgBitLength = bd.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				MyLog.d("MyLog", "第 " + (i + 1) + " 张预览图片长度 = " + _imgBitLength);
				ByteData bitImage = bd.getByteData(tempStartIndex, _imgBitLength);
				tempStartIndex += _imgBitLength;
				String path = forderPath + "/" + i + ".jpg";
				raf = new RandomAccessFile(new File(path), "rw");
				// Truncating first means a shorter new image fully replaces an older, longer file
				// at the same path.
				raf.setLength(0);
				raf.write(bitImage.getByteArray());
				raf.close();
				ContentValues cv = new ContentValues();
				cv.put("_ID", ebookId);
				cv.put("_URL", path);
				dbFactory.insert("T_Preview", null, cv);
			}
			// Clearing the reference after closing keeps the catch block from closing the same
			// factory again.
			if(dbFactory != null){
				dbFactory.close();
				dbFactory = null;
			}
			if(raf != null){
				try {
					raf.close();
				} catch (IOException e) {
				}
			}
		}catch(Exception e){
			if(dbFactory != null){
				dbFactory.close();
			}
		}
		return actionResult;
	}
}
