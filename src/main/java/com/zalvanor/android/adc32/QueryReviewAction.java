/*
 * Fetches a page of reviews for one ebook from the socket server, caches each new review in
 * T_Review, then broadcasts so a review list can refresh. The request carries the login
 * credentials plus the query type, review type, ebook id, element id and last review id taken from
 * the bundle. After a zero result code, the ebook must exist in T_Shop, because its original book
 * id is copied into each inserted row. Errors close the database and put the exception message in
 * the returned result.
 */
package com.zalvanor.android.adc32;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.SocketHandler;

import java.util.Map;

public class QueryReviewAction extends ADCAction{
	/**
	 * These are the bundle keys read by doAction. All of their values are ints, and a missing key
	 * yields 0 from getInt.
	 */
	public static final String KEY_QUERY_TYPE = "queryType";
	public static final String KEY_EBOOK_ID = "ebookId";
	public static final String KEY_REVIEW_TYPE = "reviewType";
	public static final String KEY_ORIGINAL_ELEM_ID = "originalElemId";
	public static final String KEY_LAST_REVIEW_ID = "lastReviewId";
	
	//查询类别
	public static final int ALL_REVIEW_TYPE = 2;
	public static final int MY_REVIEW_TYPE = 1;
	/**
	 * LOCAL_EBOOK_TYPE is 0, which is also what getInt returns when the query type key is absent.
	 */
	public static final int LOCAL_EBOOK_TYPE = 0;
	
	public QueryReviewAction(Context context) {
		super(context);
	}
	
	public ActionResult doAction(Bundle bundle) {
		DBFactory dbFactory = getDBFactory();
		try{
			Reader reader = sdu.getLatestLoginReader();
			
			int queryType = bundle.getInt(KEY_QUERY_TYPE);//查询类别
			int ebookId = bundle.getInt(KEY_EBOOK_ID);//电子书ID
			int reviewType = bundle.getInt(KEY_REVIEW_TYPE);//评论类型
			int originalElemId = bundle.getInt(KEY_ORIGINAL_ELEM_ID);//评论或原文ID
			int lastReviewId = bundle.getInt(KEY_LAST_REVIEW_ID);//最后一条评论id
			
			ByteBuffer req = new ByteBuffer(6);
			req.addBodyStringValue(IdDataUtil.AndroidId, 36);
			req.addBodyStringValue(reader.userId, 64);
			req.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			req.addBodyIntegerValue(92400, 4);
			req.addBodyIntegerValue(queryType,4);
			req.addBodyIntegerValue(reviewType, 4);
			req.addBodyIntegerValue(ebookId, 4);
			req.addBodyIntegerValue(originalElemId, 4);
			req.addBodyIntegerValue(lastReviewId, 4);
			
			SocketHandler sh = new SocketHandler();
			ByteData byteData = sh.sendByteArray(req.toByteArray());
			// The result code is stored on the result before the check, so callers see the
			// server's code even when the action fails.
			actionResult.returnCode = byteData.getInteger(48, 4);
			if(actionResult.returnCode != 0){
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}
			// The local lookup runs only after a successful reply. A missing T_Shop row aborts
			// before any review is stored.
			String sqlQuery = "select _OriginalBookId from T_Shop where _ID=" + ebookId;
			
			Map<String, Object> mapOry = dbFactory.queryMap(sqlQuery);
			if(mapOry == null){
				throw new Exception("电子书\tebookId=" + ebookId + " 不存在");
			}
			String _originalBookId = (String)mapOry.get("_ORIGINALBOOKID");
			// Reviews start at offset 56, after a count at 52. Each review is an id (4 bytes),
			// reader id (64), time (15) and source (32), then a length-prefixed title and a
			// length-prefixed content. For example, a review with a 20-byte title and 100-byte
			// content takes 4+64+15+32+4+20+4+100 = 243 bytes.
			int reviewCount = byteData.getInteger(52, 4);
			int tempStartIndex = 56;
			for(int i = 0; i < reviewCount; i++){
				int _id = byteData.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				String _readerId = byteData.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				String _time = byteData.getString(tempStartIndex, 15);
				tempStartIndex += 15;
				String _source = byteData.getString(tempStartIndex, 32);
				tempStartIndex += 32;
				int _titleLength = byteData.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				String _title = byteData.getString(tempStartIndex, _titleLength);
				tempStartIndex += _titleLength;
				int _contextLength = byteData.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				String _context = byteData.getString(tempStartIndex, _contextLength);
				tempStartIndex += _contextLength;
				// A review is inserted only when neither column check finds its id, so reviews
				// already cached are not duplicated when fetched pages overlap.
				long id = dbFactory.getCount("T_Review", "_ID", "ID=" + _id);
				if(id == 0){
					id = dbFactory.getCount("T_Review", "_ID", "_ID=" + _id);
				}
				if(id == 0){
					ContentValues cv = new ContentValues();
					cv.put("_ID", _id);
					cv.put("_OriginalBookId", _originalBookId);
					cv.put("_ReaderId", _readerId);
					cv.put("_Time", _time);
					cv.put("_Title", _title);
					cv.put("_Context", _context);
					cv.put("_EbookId", ebookId);
					cv.put("_Source", _source);
					dbFactory.insert("T_Review", null, cv);
				}
			}
			Bundle res = new Bundle();
			// The broadcast goes out with an empty bundle after every successful fetch, even when
			// no new review was inserted.
			this.sendBroadcast("zalvanor.permission.FlushReviewList", res);
			dbFactory.close();
		}catch(Exception e){
			dbFactory.close();
			actionResult.returnMessage = String.valueOf(e.getMessage());
		}
		return actionResult;
	}

}
