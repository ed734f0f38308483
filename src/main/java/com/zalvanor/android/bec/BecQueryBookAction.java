/*
 * Sends one page of a book and periodical query for a category string to the server and caches
 * every returned record in the local T_Book_Data table. doAction reads the paging values from the
 * request bundle and builds a fixed-layout request from the latest logged-in reader and becStr. It
 * sends the request over a socket, then walks an offset through the reply, one fixed-width record
 * after another. Each record updates its row if the _ID already exists and inserts a row
 * otherwise; a record with a positive convert length also runs BookConvertAction before the loop
 * moves on. The caller gets back a list holding only _ID and BOOKNAME per record.
 */
package com.zalvanor.android.bec;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.adc32.ADCAction;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.BookConvertAction;
import com.zalvanor.android.adc32.ByteBuffer;
import com.zalvanor.android.adc32.ByteData;
import com.zalvanor.android.adc32.ClassGroupAction;
import com.zalvanor.android.adc32.Reader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 有期刊书刊查询
 */

public class BecQueryBookAction extends ADCAction {
	/**
	 * The category code string sent to the server as-is; its length prefix is its byte count in
	 * the platform default charset, not its char count.
	 */
	private String becStr;

	public BecQueryBookAction(Context context,String becStr) {
		super(context);
		this.becStr = becStr;
	}

	// 转义 SQL 字符串中的单引号
	private static String escapeSql(String value) {
		// Doubling each single quote lets the value sit inside the quoted literals of the update
		// statement; a null input returns null, and string concatenation then writes the text null
		// into the SQL.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public ActionResult doAction(Bundle req) {
		DBFactory db = getDBFactory();
		try {

			// Bundle.getInt returns 0 for an absent key, so a request without these keys asks for
			// start 0 and count 0.
			int _nextStartID = req.getInt("_nextStartID");
			int _nextCount = req.getInt("_nextCount");
			ByteBuffer buf = new ByteBuffer(57);
			// Any exception here or later, including one from a missing reader, is caught below,
			// so the method still returns actionResult.
			Reader reader = sdu.getLatestLoginReader();
			
			// Android Id
			buf.addBodyStringValue(IdDataUtil.AndroidId, 36);
			// UserId
			buf.addBodyStringValue(reader.userId, 64);
			// 密码 md5 加密
			buf.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			// 校验字段
			buf.addBodyIntegerValue(88800 + 3600, 4);

			// 命令码
			buf.addBodyIntegerValue(15,4);

			// 类型
			buf.addBodyIntegerValue(0, 4);

			// 排序方式
			buf.addBodyIntegerValue(0, 4);

			// 排序条件
			buf.addBodyIntegerValue(0, 4);

			// 是否立即返回书籍数据
			buf.addBodyIntegerValue(0, 4);

			// 开始位置
			buf.addBodyIntegerValue(_nextStartID, 4);

			// 查询个数
			buf.addBodyIntegerValue(_nextCount, 4);

			// 本类目&分类目码长度
			buf.addBodyIntegerValue(becStr.getBytes().length, 4);

			// 本类目&分类目码
			buf.addBodyStringValue(becStr, becStr.getBytes().length);

			// The request is sent and the reply read synchronously in the call to sendByteArray.
			SocketHandler sh = new SocketHandler();

			ByteData data = sh.sendByteArray(buf.toByteArray());

			// The reply header holds the return code at offset 48, the more-books flag at 52 and
			// the record count at 56; records begin at offset 60.
			int returnCode = data.getInteger(48, 4);
			actionResult.returnCode = returnCode;
			MyLog.d("MyLog", "returnCode = "+returnCode);
			int StillHaveBookOrNo = data.getInteger(52, 4); //是有无有未返回书籍信息
			MyLog.d("MyLog", "StillHaveBookOrNo = "+StillHaveBookOrNo);
			int ReturnBookNum = data.getInteger(56, 4); //返回书籍数量
			MyLog.d("MyLog", "ReturnBookNum = "+ReturnBookNum);

			// Each record is 534 fixed bytes plus a variable introduction, so the offset must
			// advance through every field in order. For example, a record at 60 with a 100-byte
			// introduction has its introduction at 594, and the next record starts at 694.
			int tempStartIndex = 60;
			// The list is replaced before parsing, so if an exception stops the loop, the caller
			// sees only the records parsed before it.
			actionResult.ActionData = new ArrayList<Map<String,Object>>();
			for (int j = 0 ;j < ReturnBookNum ;j++)
			{
				Map<String, Object> map = new HashMap<String, Object>();
				int _ID = data.getInteger(tempStartIndex,4); //图书ID
				map.put("_ID", _ID);
				tempStartIndex = tempStartIndex +4;

				String originalID =data.getString(tempStartIndex,64); //原始的ID字符串
				tempStartIndex = tempStartIndex +64;
				MyLog.d("MyLog", "originalID = "+originalID);

				int operatType = data.getInteger(tempStartIndex,4); //类型 (书、期刊)
				tempStartIndex = tempStartIndex +4;

				int recomendID = data.getInteger(tempStartIndex,4); //推荐ID
				tempStartIndex = tempStartIndex +4;

				int sortID = data.getInteger(tempStartIndex,4); //分类ID
				tempStartIndex = tempStartIndex +4;
				MyLog.d("MyLog", "sortID = "+sortID);

				int screeWidth = data.getInteger(tempStartIndex,4); //屏宽
				tempStartIndex = tempStartIndex +4;

				int screeHeight = data.getInteger(tempStartIndex,4); //屏高
				tempStartIndex = tempStartIndex +4;

				// This is the only 1-byte field in the record, so every later field sits at an odd
				// offset relative to the record start.
				int newOrOldInWeek = data.getInteger(tempStartIndex,1);
				tempStartIndex = tempStartIndex +1;

				String ISBN =  data.getString(tempStartIndex,31);  //ISBN
				tempStartIndex = tempStartIndex +31;

				String bookName =  data.getString(tempStartIndex,64);//书名
				map.put("BOOKNAME", bookName);
				tempStartIndex = tempStartIndex +64;
				MyLog.d("MyLog","书籍/期刊名称="+bookName);

				int commonType = data.getInteger(tempStartIndex,4); //支持的阅读终端 
				tempStartIndex = tempStartIndex +4;

				int bookBigType = data.getInteger(tempStartIndex,4);   //大分类
				tempStartIndex = tempStartIndex +4;

				int bookSmallType = data.getInteger(tempStartIndex,4); //小分类
				tempStartIndex = tempStartIndex +4;

				int bookConvertLength = data.getInteger(tempStartIndex,4) ;//是否包含图书转换内容
				tempStartIndex = tempStartIndex +4;

				int buyOrNo_Status = data.getInteger(tempStartIndex,4) ; //是否已购买
				tempStartIndex = tempStartIndex +4;
				MyLog.d("MyLog", "buyOrNo_Status = "+buyOrNo_Status);
				
				int bookReferencePrice = data.getInteger(tempStartIndex,4);
				tempStartIndex = tempStartIndex +4;
				MyLog.d("MyLog", "bookReferencePrice = "+bookReferencePrice);
				
				int bookPrice = data.getInteger(tempStartIndex,4);
				tempStartIndex = tempStartIndex +4;
				MyLog.d("MyLog", "bookPrice = "+bookPrice);
				
				String authorIntroduce = data.getString(tempStartIndex,64) ;//作者简介
				tempStartIndex = tempStartIndex +64;

				String translatorIntroduce = data.getString(tempStartIndex,64) ; //译者简介
				tempStartIndex = tempStartIndex +64;

				String mangazineInfo = data.getString(tempStartIndex,32) ;
				tempStartIndex = tempStartIndex +32;

				String bookAddedTime = data.getString(tempStartIndex,15) ; //图书上架时间
				tempStartIndex = tempStartIndex +15;

				String bookBoughtTime = data.getString(tempStartIndex,15) ; //购买时间
				tempStartIndex = tempStartIndex +15;

				String bookPublisher = data.getString(tempStartIndex,64) ;
				tempStartIndex = tempStartIndex +64;

				String ios_key = data.getString(tempStartIndex,64) ;
				tempStartIndex = tempStartIndex +64;
				MyLog.d("MyLog", "ios_key = "+ios_key);

				// The introduction is the only variable-length field; its 4-byte length read here
				// decides how far the offset moves before the next record.
				int bookInfoIntroduceLength = data.getInteger(tempStartIndex,4);
				tempStartIndex = tempStartIndex +4;

				String bookInfoIntroduceContent = data.getString(tempStartIndex,bookInfoIntroduceLength) ;//图书简介  
				tempStartIndex = tempStartIndex +bookInfoIntroduceLength;

				// _ID is an int, so the concatenated where clause holds a plain number; a non-null
				// map means the row exists and gets updated instead of a second insert.
				Map<String, Object> mapUser = db.queryMap("select _ID,_Name from T_Book_Data where _ID="+_ID);
				MyLog.i("buybook", "bookName:"+bookName);
				if (mapUser != null) {
					// Every column is written as a quoted literal, numbers included; only the
					// string fields go through escapeSql.
					String sql = "update T_Book_Data set " + "_OriginalBookId='"
						+ escapeSql(originalID) + "' ," + "_Type='" + operatType +"' ,"+"_ISBN='"+escapeSql(ISBN)+"' ,"
						+"_RrecomendID='"+recomendID+"' ,"+"_SortID='"+sortID+"' ,"
						+"_Width='"+screeWidth+"' ,"+"_Height='"+screeHeight+"' ,"
						+"_NewOrOldInWeek='"+newOrOldInWeek+"' ,"+"_Name='"+escapeSql(bookName)+"' ,"
						+ "_CommonType='" + commonType + "' ,"  + "_BookBigType='" + bookBigType
						+ "' ," +"_BookSmallType='" + bookSmallType  + "' ,"
						+"_BookConvertLength='" + bookConvertLength  + "' ,"
						+ "_CashStatus='" + buyOrNo_Status+"' ," 							
						+ "_ReferencePrice='" + bookReferencePrice+"' ," 
						+"_Price='" + bookPrice+"' ,"
						+"_Author='" + escapeSql(authorIntroduce)+"' ," +"_Translator='" + escapeSql(translatorIntroduce) + "' ,"
						+"_OtherInfo='" + escapeSql(mangazineInfo) + "' ,"+"_Time='"  + escapeSql(bookAddedTime) + "' ,"
						+"_BuyTime='" + escapeSql(bookBoughtTime) + "' ," +"_BookPubllisher='"	+ escapeSql(bookPublisher) + "' ,"
						+"_BookInfoIntroduceLength='" + bookInfoIntroduceLength + "' ,"
						+"_BookInfoIntroduceContent='" + escapeSql(bookInfoIntroduceContent) + "' ,"
						+"_ReaderId='" + escapeSql(reader.userId) + "' "
						+ "where _ID=" + _ID;
					db.executeUpdate(sql);
				} else {
					// ContentValues handles quoting itself, so the insert path passes the raw
					// strings without escapeSql.
					ContentValues cv = new ContentValues();
					cv.put("_ID",_ID);
					cv.put("_OriginalBookId", originalID);
					cv.put("_Type", operatType);
					cv.put("_ISBN", ISBN);
					cv.put("_RrecomendID", recomendID);
					cv.put("_SortID", sortID);
					cv.put("_Width",screeWidth);
					cv.put("_Height",screeHeight);
					cv.put("_NewOrOldInWeek",newOrOldInWeek);
					cv.put("_Name", bookName);
					cv.put("_CommonType", commonType);
					cv.put("_BookBigType", bookBigType);
					cv.put("_BookSmallType", bookSmallType);
					cv.put("_BookConvertLength", bookConvertLength);
					cv.put("_CashStatus",buyOrNo_Status);
					cv.put("_ReferencePrice",bookReferencePrice);
					cv.put("_Price",bookPrice);
					cv.put("_Author", authorIntroduce);
					cv.put("_Translator", translatorIntroduce);
					cv.put("_OtherInfo", mangazineInfo);
					cv.put("_Time", bookAddedTime);
					cv.put("_BuyTime",bookBoughtTime);
					cv.put("_BookPubllisher",bookPublisher);
					cv.put("_BookInfoIntroduceLength",bookInfoIntroduceLength);
					cv.put("_BookInfoIntroduceContent",bookInfoIntroduceContent);
					cv.put("_ReaderId",reader.userId);
					db.insert("T_Book_Data", null, cv);
				}

				// The convert download runs synchronously for each record. A nonzero return code
				// is only logged, and parsing continues with the next record.
				if (bookConvertLength > 0)
				{
					BookConvertAction action = new BookConvertAction(
						getContext());
					Bundle reqSubBookConvert = new Bundle();
					reqSubBookConvert.putString("KEY_BOOK_ID", _ID
						+ "");
					ActionResult imageResult = action.doAction(reqSubBookConvert);
					if (imageResult.returnCode != 0)
					{
						MyLog.e(ClassGroupAction.class.getName(),
							"下载图书失败 " + imageResult.returnMessage);
					}
				}
				// The map holds only _ID and BOOKNAME; all other fields reach the caller only
				// through T_Book_Data.
				actionResult.ActionData.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The database handle is closed on both the success path and the exception path, so
			// the returned data must not depend on db staying open.
			if (db != null && !db.isClosed()) {
				db.close();
			}
		}
		return actionResult;
	}
}
