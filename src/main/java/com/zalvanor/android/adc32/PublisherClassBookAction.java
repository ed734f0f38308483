/*
 * Fetches one page of books for a category and class from the server, stores each book in
 * T_Book_Data and asks for its cover. The request is built in a fixed-width ByteBuffer and sent
 * through SocketHandler. The reply is parsed with a running offset, one record after another. A
 * book whose _ID already exists is updated with hand-built SQL; any other book is inserted with
 * ContentValues. After each book is stored, a cover download runs for it before the next record is
 * parsed, and the inherited actionResult is returned.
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

public class PublisherClassBookAction extends ADCAction
{
	public String KEY_BOOK_ID = "bookID";
	public String KEY_USER_ID = "userId";
	public String KEY_USER_PASSWORD = "userPassword";
	public PublisherClassBookAction(Context context) {
		super(context);
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value)
	{
		// Null passes through unchanged. For example, it's becomes it''s, which SQLite reads back
		// as it's inside a quoted literal.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public ActionResult doAction(Bundle data)
	{
		// Obtained before the try so that both the success path and the catch block can close the
		// same instance.
		DBFactory dbFactory = getDBFactory();
		try
		{
			// The logged-in reader supplies the credentials for the request header and the value
			// stored in _ReaderId.
			Reader reader = sdu.getLatestLoginReader();
			// Bundle.getInt returns 0 for a missing key, so an absent start ID asks for the first
			// page.
			int nextStartID = data.getInt("_nextStartID");	// 下一个起始ID
			int ID         = data.getInt("_moduleID");    	// 大分类ID
			int moduleBookID         = data.getInt("moduleBookID"); 

			
			// Fields carry no tags, so the server reads them only by position. The order and
			// widths here must not change: device id 36 bytes, user id 64, MD5 of the password 32,
			// then 4-byte integers.
			ByteBuffer reqBuff = new ByteBuffer(57);
			reqBuff.addBodyStringValue(IdDataUtil.AndroidId, 36);
			reqBuff.addBodyStringValue(reader.userId, 64);
			reqBuff.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			reqBuff.addBodyIntegerValue(92400, 4);
			reqBuff.addBodyIntegerValue(11, 4);
			// 以下内容为我的书架请求包所需内容
			reqBuff.addBodyIntegerValue(0, 4);
			reqBuff.addBodyIntegerValue(moduleBookID, 4);
			// A missing category (-1) goes on the wire as 0. The stored _BookBigType still
			// receives the raw ID, so -1 reaches the database.
			if (ID == -1)	// 大分类为空
			{
				reqBuff.addBodyIntegerValue(0, 4);
			}
			else
			{
				reqBuff.addBodyIntegerValue(ID, 4);
			}
			reqBuff.addBodyIntegerValue(2, 4);
			reqBuff.addBodyIntegerValue(nextStartID, 4);
			reqBuff.addBodyIntegerValue(10, 4);
			// A length prefix followed by the string bytes. Both use getBytes() in the platform
			// default charset, so the count always matches the payload.
			reqBuff.addBodyIntegerValue("北".getBytes().length, 4);
			reqBuff.addBodyStringValue("北", "北".getBytes().length);
			
			SocketHandler socketHandler = new SocketHandler();
			ByteData byteData = socketHandler.sendByteArray(reqBuff.toByteArray());
			// The total reply size is used later as the upper bound for each variable-length
			// introduction.
			int dataLength = byteData.getByteArray().length;
			
			// 从0到前4个字节表示摸个信息包字节总数
			byteData.getInteger(0, 4);
			// 从第4个字节到第8个字节表示该账户当前登录总数
			byteData.getInteger(4, 4);
			// 从第8个字节到第12个字节表示该账户当前登录同步编号
			byteData.getInteger(8, 4);
			
			// The header ends at byte 56, the book count sits at 56, and records start at 60.
			byteData.getInteger(52, 4);
			
			// 从第56个字节到第60个字节表示书籍总数	
			int bookTotal = byteData.getInteger(56, 4);
			
			// 从第60个字节开始记录书籍信息
			int templength = 60;
			// Each record has 534 fixed bytes, then an introduction of variable length. For
			// example, the first record starts at 60 and its introduction length sits at 590. The
			// text starts at 594, so a 100-byte introduction puts the next record at 694.
			for (int i = 0 ; i < bookTotal ; i++)
			{
				int bookId = byteData.getInteger(templength, 4);
				templength += 4;
				
				String orgBookId = byteData.getString(templength, 64);
				templength += 64;
				
				int businessType = byteData.getInteger(templength, 4);
				templength += 4;
				
				int tuijianId = byteData.getInteger(templength, 4);
				templength += 4;
				
				int paihangId = byteData.getInteger(templength, 4);
				templength += 4;
				
				int width = byteData.getInteger(templength, 4);
				templength += 4;
				
				int height = byteData.getInteger(templength, 4);
				templength += 4;
				 
				// This single-byte field shifts every later offset by one, so each following step
				// must add exactly its own width.
				int newbook = byteData.getInteger(templength, 1);
				templength += 1;
				
				String isbn = byteData.getString(templength, 31);
				templength += 31;
				
				String bookname = byteData.getString(templength, 64);
				templength += 64;
				
				int bookFormat = byteData.getInteger(templength, 4);
				templength += 4;
				
				// This integer is read and discarded. The advance still has to happen, or every
				// later field would be read 4 bytes early.
				byteData.getInteger(templength, 4);
				templength += 4;
				
				int size = byteData.getInteger(templength, 4);
				templength += 4;
				
				int bookCoverLength = byteData.getInteger(templength, 4);
				templength += 4;
				
				int buyStatus = byteData.getInteger(templength, 4);
				templength += 4;
				
				int bookPrice = byteData.getInteger(templength, 4);
				templength += 4;
				
				int bookPrice_Now = byteData.getInteger(templength, 4);
				templength += 4;
				
				String author = byteData.getString(templength, 64);
				templength += 64;
				
				String translate = byteData.getString(templength, 64);
				templength += 64;
				
				String magazine = byteData.getString(templength, 32);
				templength += 32;
				
				String bookSellTime = byteData.getString(templength, 15);
				templength += 15;
				
				String buyTime = byteData.getString(templength, 15);
				templength += 15;
				
				String press = byteData.getString(templength, 64);
				templength += 64;
				
				// These 64 bytes are skipped the same way, to keep the offset in step.
				byteData.getString(templength, 64);
				templength += 64;
				
				int introduction_length = byteData.getInteger(templength, 4);
				templength += 4;
				// Rejects negative lengths and lengths past the end of the reply. Throwing
				// abandons the remaining records, but books already stored by earlier iterations
				// stay in the table.
				if (introduction_length < 0 || introduction_length > dataLength - templength)
				{
					throw new Exception("invalid introduction length: " + introduction_length);
				}
				
				String introduction = byteData.getString(templength, introduction_length);
				templength += introduction_length;
				
				
				// Upsert keyed on _ID: a non-null row from queryMap means the book already exists
				// and gets updated.
				if (dbFactory.queryMap(
					"select _ID,_Name from T_Book_Data where _ID=" + bookId) != null) {
				    // Every value is wrapped in quotes. Numbers are concatenated directly, and
				    // every server string goes through escapeSql, so a quote inside a name cannot
				    // end the literal.
				    String updateSql = "update T_Book_Data set " +			    		 	
			    		"_OriginalBookId='"+escapeSql(orgBookId)+"' ," +
			    		"_Type='"+businessType+"' ," +
			    		"_ISBN='"+escapeSql(isbn)+"' ," +
			    		"_RrecomendID='"+tuijianId+"' ," +
			    		"_SortID='"+paihangId+"' ," +
			    		"_Width='"+width+"' ," +
			    		"_Height='"+height+"' ," +
			    		"_NewOrOldInWeek='"+newbook+"' ," +
			    		"_Name='"+escapeSql(bookname)+"' ," +
			    		"_CommonType='"+bookFormat+"' ," +
			    		"_BookBigType='"+ID+"' ," +
			    		"_BookSmallType='"+size+"' ," +
			    		"_BookConvertLength='"+bookCoverLength+"' ," +
			    		"_CashStatus='"+buyStatus+"' ," +
			    		"_ReferencePrice='"+bookPrice+"' ," +
			    		"_Price='"+bookPrice_Now+"' ," +
			    		"_Author='"+escapeSql(author)+"' ," +
			    		"_Translator='"+escapeSql(translate)+"' ," +
			    		"_OtherInfo='"+escapeSql(magazine)+"' ," +
			    		"_Time='"+escapeSql(bookSellTime)+"' ," +
			    		"_BuyTime='"+escapeSql(buyTime)+"' ," +
			    		"_BookPubllisher='"+escapeSql(press)+"' ," +
			    		"_BookInfoIntroduceLength='"+introduction_length+"' ," +
			    		"_BookInfoIntroduceContent='"+escapeSql(introduction)+"' ," +
			    		"_ReaderId='"+escapeSql(reader.userId)+"' ," +
			    		"_ClassTag='"+moduleBookID+"' "+
			    		"where "+
			    		"_ID="+bookId;
				    dbFactory.executeUpdate(updateSql);
				} else {
				    // The insert path uses ContentValues, so the strings need no escaping here.
				    ContentValues values = new ContentValues();
	
					values.put("_ID", bookId);
					values.put("_OriginalBookId", orgBookId);
					values.put("_Type", businessType);
					values.put("_ISBN", isbn);
					values.put("_RrecomendID", tuijianId);
					values.put("_SortID", paihangId);
					values.put("_Width", width);
					values.put("_Height", height);
					values.put("_NewOrOldInWeek", newbook);
					values.put("_Name", bookname);
					values.put("_CommonType", bookFormat);
					values.put("_BookBigType", ID);
					values.put("_BookSmallType", size);
					values.put("_BookConvertLength", bookCoverLength);
					values.put("_CashStatus", buyStatus);
					values.put("_ReferencePrice", bookPrice);
					values.put("_Price", bookPrice_Now);
					values.put("_Author", author);
					values.put("_Translator", translate);
					values.put("_OtherInfo", magazine);
					values.put("_Time", bookSellTime);
					values.put("_BuyTime", buyTime);
					values.put("_BookPubllisher", press);
					values.put("_BookInfoIntroduceLength", introduction_length);
					values.put("_BookInfoIntroduceContent", introduction);
					values.put("_ReaderId", reader.userId);
					// Tags the row with the class that was requested, so it can be found by class
					// later.
					values.put("_ClassTag", moduleBookID);
					dbFactory.insert("T_Book_Data", null, values);
				}
				
				//下载图书封面
				BookConvertAction convertAction = new BookConvertAction(getContext());
				// The cover download runs synchronously for each book. A failure is only logged,
				// and the loop continues with the next record.
				Bundle convertData = new Bundle();
				convertData.putString("KEY_BOOK_ID", bookId+"");
				ActionResult convertResult = convertAction.doAction(convertData);
				if (convertResult.returnCode !=0)
				{
					MyLog.e(HomeDataSubBookAction.class.getName(),"下载图书失败 "+convertResult.returnMessage);
				}
			}
			// Closed here on success; the catch block closes it on failure.
			dbFactory.close();
		}
		catch(Exception e)
		{
			dbFactory.close();
			// String.valueOf turns a null exception message into the text "null", so the caller
			// always gets a non-null message.
			actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("ZhuanTiAction", "下载专题广告出错", e);
		}
		
		// Returns the inherited actionResult, which this method changes only on failure.
		return actionResult;
	}
}
