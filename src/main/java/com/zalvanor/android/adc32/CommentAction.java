/*
 * Downloads the reviews of one book from the socket server and replaces the contents of T_Review
 * with them; getSize sends the same request but returns only the review count. Both read USERID,
 * USERPASS and ID from the bundle, parsing ID as an integer. doAction opens its own database file
 * under the app folder and closes it in finally. Exceptions in either method are printed and
 * swallowed, so doAction returns the inherited actionResult unmodified and getSize returns 0.
 */
package com.zalvanor.android.adc32;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

public class CommentAction  extends  ADCAction {
	/**
	 * Kept as a field so the finally block can close it; doAction assigns a new instance on every
	 * call.
	 */
	DBFactory dbFactory= null;
	public CommentAction(Context context) {
		super(context);
	}

	@Override
	public ActionResult doAction(Bundle bundle) {
		try{
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
			ByteBuffer req = new ByteBuffer(6);
			req.addBodyStringValue("YOUR_CLIENT_ID", 36);
			req.addBodyStringValue(bundle.getString("USERID"), 64);
			req.addBodyStringValue(MD5.getMD5Encode(bundle.getString("USERPASS")), 32);
			req.addBodyIntegerValue(92400, 4);
			req.addBodyIntegerValue(0, 4);
			req.addBodyIntegerValue(0, 4);
			// ID must be a decimal integer string: a null or non-numeric value makes parseInt
			// throw, which ends the call before any database change.
			req.addBodyIntegerValue(Integer.parseInt(bundle.getString("ID")), 4);
			req.addBodyIntegerValue(0, 4);
			req.addBodyIntegerValue(0, 4);
			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(req.toByteArray());
        	
        	int returnLength = data.getInteger(0,4);////返回数据的长度，不包括本字段在内
        	MyLog.d("MyLog","HomeDataTotalAction returnLength is  = "+returnLength);

        	int returnNum = data.getInteger(4,4);////返回数据结构的标志
        	MyLog.d("MyLog","HomeDataTotalAction returnNum is = "+returnNum);

        	int returnFlush = data.getInteger(8,4);/////////返回客户端缓存刷新标志
        	MyLog.d("MyLog","HomeDataTotalAction returnFlush is = "+returnFlush);

    		// The status code is read at offset 48; the review count at 52 and the records from 56
    		// follow it.
    		int returnCode = data.getInteger(48,4);////返回代码
    		MyLog.d("MyLog","HomeDataTotalAction actionResult.returnCode is = "+returnCode);

    		// A non-zero code aborts before T_Review is cleared, so the stored reviews survive a
    		// rejected request.
    		if (returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(returnCode));
			}
			// Every row of T_Review is deleted, not only this book's, so afterwards the table
			// holds only the reviews for this ID.
			dbFactory.executeUpdate("delete from T_Review");
			int columnTotal = data.getInteger(52, 4);
			MyLog.d("MyLog","评论个数："+columnTotal);
			// Each review is 123 fixed bytes plus its title and content lengths. For example, a
			// review at 56 with a title of 10 and content of 50 puts the next one at 56 + 123 + 60
			// = 239.
			int tempIndex = 56;
			for (int i = 0; i < columnTotal; i++) {
				MyLog.d("MyLog","-----------------------第"+(i+1)+"个评论-----------------------");
				//点评标志
				int dipingsign = data.getInteger(tempIndex, 4);
				tempIndex +=4;
				MyLog.d("MyLog","点评标志 = "+dipingsign);
				//点评人注册ID
				String username = data.getString(tempIndex, 64);
				tempIndex +=64;
				MyLog.d("MyLog","点评人注册ID = "+username);
				//点评时间
				String dianPingTime = data.getString(tempIndex, 15);
				tempIndex +=15;
				MyLog.d("MyLog","点评时间 = "+dianPingTime);
				//点评来源客户端名称
				String appType = data.getString(tempIndex, 32);
				tempIndex +=32;
				MyLog.d("MyLog","点评来源客户端名称 = "+appType);
				//点评标题长度
				int length = data.getInteger(tempIndex, 4);
				tempIndex +=4;
				MyLog.d("MyLog","点评标题长度	 = "+length);
				//点评标题
				String title = data.getString(tempIndex, length);
				tempIndex +=length;
				MyLog.d("MyLog","点评标题 = "+title);
				//点评内容长度
				int contentLength = data.getInteger(tempIndex, 4);
				tempIndex +=4;
				MyLog.d("MyLog","点评内容长度	 = "+contentLength);

				//点评内容
				String content = data.getString(tempIndex, contentLength);
				tempIndex +=contentLength;
				MyLog.d("MyLog","点评内容 = "+content);

				ContentValues cv = new ContentValues();
				// The reply's review flag becomes the row's _ID, and the requested ID is stored
				// twice: as an integer in _OriginalBookId and as the bundle string in _EbookId.
				cv.put("_ID",dipingsign);
				cv.put("_ReaderId",username);
				cv.put("_Time",dianPingTime);
				cv.put("_Title",title);
				cv.put("_Context",content);
				cv.put("_OriginalBookId",Integer.parseInt(bundle.getString("ID")));
				cv.put("_EbookId",bundle.getString("ID"));
				cv.put("_Source",appType);
				dbFactory.insert("T_Review", null, cv);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(dbFactory!=null)
				dbFactory.close();
		}
		return actionResult;
	}
	/**
	 * Returns the review count at offset 52, or 0 when the server reports a non-zero code or
	 * anything throws. It still downloads the whole reply to obtain that one number.
	 */
	public int getSize(Bundle bundle){

		int size = 0;
		try{
			ByteBuffer req = new ByteBuffer(6);
			req.addBodyStringValue("YOUR_CLIENT_ID", 36);
			req.addBodyStringValue(bundle.getString("USERID"), 64);
			req.addBodyStringValue(MD5.getMD5Encode(bundle.getString("USERPASS")), 32);
			req.addBodyIntegerValue(92400, 4);
			req.addBodyIntegerValue(0, 4);
			req.addBodyIntegerValue(0, 4);
			req.addBodyIntegerValue(Integer.parseInt(bundle.getString("ID")), 4);
			req.addBodyIntegerValue(0, 4);
			req.addBodyIntegerValue(0, 4);
			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(req.toByteArray());
			int returnCode = data.getInteger(48,4);

    		if (returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(returnCode));
			}
			size = data.getInteger(52, 4);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}
}
