/*
 * Fetches one page of the logged-in reader's purchase records from the server and stores each book
 * in T_Book_Data. A book whose _ID already exists is updated, and any other book is inserted. When
 * a book has a positive resource length, BookConvertAction downloads its file inline before the
 * next record is parsed. getBookCount sends the same request but reads only one integer from the
 * reply. Both methods page with the _nextStartID and _nextCount bundle ints, which read as 0 when
 * absent.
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

import java.util.Map;

/**
 * 购买记录 的action
 * 
 * 
 */
public class BuyBookRecordAction extends ADCAction {

	/**
	 * Sent as a byte-length field followed by the text; with the empty default the length field is
	 * 0.
	 */
	private String keyword = "";

	public BuyBookRecordAction(Context context) {
		super(context);
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubling each single quote lets a value sit inside a '...' SQL literal, so it's becomes
		// it''s. A null value is returned as null, which string concatenation writes as the text
		// null.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public ActionResult doAction(Bundle data) {
		// 得到数据库对象
		DBFactory dbFactory = getDBFactory();
		try {
			int nextStartID = data.getInt("_nextStartID");
			int nextCount = data.getInt("_nextCount");

			ByteBuffer sb = new ByteBuffer(57);
			Reader reader = sdu.getLatestLoginReader();
			sb.addBodyStringValue(IdDataUtil.AndroidId, 36);// 设备唯一标识ID
			sb.addBodyStringValue(reader.userId, 64);// 用户ID
			sb.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);// 登录密码
			sb.addBodyIntegerValue(92400, 4);// 产品ID
			sb.addBodyIntegerValue(13, 4);// 产品类型代码
			sb.addBodyIntegerValue(0, 4);// 筛选条件代码
			sb.addBodyIntegerValue(0, 4);// 排序条件代码
			sb.addBodyIntegerValue(0, 4);// 排序方式编号
			sb.addBodyIntegerValue(0, 4);
			sb.addBodyIntegerValue(nextStartID, 4);// 起始ID
			sb.addBodyIntegerValue(nextCount, 4);// 返回数量
			// The length is counted in bytes of the platform default encoding, not in characters.
			sb.addBodyIntegerValue(keyword.getBytes().length, 4);// 关键字长度
			sb.addBodyStringValue(keyword, 0);// 关键字

			SocketHandler sh = new SocketHandler();
			ByteData byteData = sh.sendByteArray(sb.toByteArray());

			int start = 48;
			// The result code is only logged here; parsing goes on whatever its value is.
			int returnCode = byteData.getInteger(start, 4);
			MyLog.d("MyLog", "returnCode = " + returnCode);
			int StillHaveBookOrNo = byteData.getInteger(start + 4, 4);// 剩余图书情况

			MyLog.d("MyLog", "StillHaveBookOrNo = " + StillHaveBookOrNo);
			int ReturnBookNum = byteData.getInteger(start + 8, 4);// 返回图书种数

			MyLog.d("MyLog", "ReturnBookNum = " + ReturnBookNum);
			// Records begin at 60, right after the three four-byte header fields at 48, 52 and 56.
			int tempStartIndex = 60;
			// Each record has 534 bytes of fixed fields followed by an introduction of variable
			// length. For example, if the first record's introduction is 100 bytes, the second
			// record starts at 60 + 534 + 100 = 694.
			for (int j = 0; j < ReturnBookNum; j++) {
				int _ID = byteData.getInteger(tempStartIndex, 4);// 图书内码
				tempStartIndex += 4;
				String originalID = byteData.getString(tempStartIndex, 64);// 图书唯一标识ID
				tempStartIndex += 64;
				MyLog.d("MyLog", "originalID = " + originalID);
				int operatType = byteData.getInteger(tempStartIndex, 4);// 产品类型代码
				tempStartIndex += 4;
				int recomendID = byteData.getInteger(tempStartIndex, 4);// 关联推荐ID
				tempStartIndex += 4;
				int sortID = byteData.getInteger(tempStartIndex, 4);// 期刊

				tempStartIndex += 4;
				MyLog.d("MyLog", "sortID = " + sortID);
				int screeWidth = byteData.getInteger(tempStartIndex, 4);// 屏幕宽度

				tempStartIndex += 4;
				int screeHeight = byteData.getInteger(tempStartIndex, 4);// 屏幕高度

				tempStartIndex += 4;
				int newOrOldInWeek = byteData.getInteger(tempStartIndex, 1);// 一周内新书

				tempStartIndex += 1;
				String ISBN = byteData.getString(tempStartIndex, 31);// ISBN号

				tempStartIndex += 31;
				String bookName = byteData.getString(tempStartIndex, 64);// 书籍名称
				tempStartIndex += 64;
				MyLog.d("MyLog", "书籍/期刊名称=" + bookName);
				int commonType = byteData.getInteger(tempStartIndex, 4);// 类别
				tempStartIndex += 4;
				int bookBigType = byteData.getInteger(tempStartIndex, 4);// 大分类代码

				tempStartIndex += 4;
				int bookSmallType = byteData.getInteger(tempStartIndex, 4);// 小分类代码

				tempStartIndex += 4;
				int bookConvertLength = byteData.getInteger(tempStartIndex, 4);// 电子书资源长度

				tempStartIndex += 4;
				int buyOrNo_Status = byteData.getInteger(tempStartIndex, 4);// 是否购买标志

				tempStartIndex += 4;
				MyLog.d("MyLog", "buyOrNo_Status = " + buyOrNo_Status);
				int bookReferencePrice = byteData.getInteger(tempStartIndex, 4);// 定价

				tempStartIndex += 4;
				MyLog.d("MyLog", "bookReferencePrice = " + bookReferencePrice);
				int bookPrice = byteData.getInteger(tempStartIndex, 4);// 售价

				tempStartIndex += 4;
				MyLog.d("MyLog", "bookPrice = " + bookPrice);
				String authorIntroduce = byteData.getString(tempStartIndex, 64);// 作者

				tempStartIndex += 64;
				String translatorIntroduce = byteData.getString(tempStartIndex, 64);// 译者

				tempStartIndex += 64;
				String mangazineInfo = byteData.getString(tempStartIndex, 32);// 期刊信息

				tempStartIndex += 32;
				String bookAddedTime = byteData.getString(tempStartIndex, 15);// 电子书添加时间

				tempStartIndex += 15;
				String bookBoughtTime = byteData.getString(tempStartIndex, 15);// 电子书购买时间

				tempStartIndex += 15;
				String bookPublisher = byteData.getString(tempStartIndex, 64);// 出版社

				tempStartIndex += 64;

				// ios的list加密字符
				String ios_key = byteData.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				MyLog.d("MyLog", "ios_key = " + ios_key);
				int bookInfoIntroduceLength = byteData.getInteger(tempStartIndex, 4);// 书籍简介详细内容长度
				tempStartIndex += 4;
				String bookInfoIntroduceContent = byteData.getString(tempStartIndex, bookInfoIntroduceLength);// 书籍简介详细内容

				// The offset of every later record depends on this length, so a wrong length
				// misaligns all records after it.
				tempStartIndex += bookInfoIntroduceLength;

				// 判断当前的书籍是否已经存在
				Map<String, Object> mapUser = dbFactory.queryMap("select _ID,_Name from T_Book_Data where _ID=" + _ID);
				MyLog.i("buybook", "bookName:" + bookName);
				// 判断是否已经存在书籍的记录,存在则更新否则插入
				if (mapUser != null) {
					// 更新书籍
					String sql = "update T_Book_Data set _OriginalBookId='" + escapeSql(originalID) + "' ," + "_Type='"
							+ operatType + "' ," + "_ISBN='" + escapeSql(ISBN) + "' ," + "_RrecomendID='" + recomendID + "' ,"
							+ "_SortID='" + sortID + "' ," + "_Width='" + screeWidth + "' ," + "_Height='"
							+ screeHeight + "' ," + "_NewOrOldInWeek='" + newOrOldInWeek + "' ," + "_Name='" + escapeSql(bookName)
							+ "' ," + "_CommonType='" + commonType + "' ," + "_BookBigType='" + bookBigType + "' ,"
							+ "_BookSmallType='" + bookSmallType + "' ," + "_BookConvertLength='" + bookConvertLength
							+ "' ," + "_CashStatus='" + buyOrNo_Status + "' ," + "_ReferencePrice='"
							+ bookReferencePrice + "' ," + "_Price='" + bookPrice + "' ," + "_Author='"
							+ escapeSql(authorIntroduce) + "' ," + "_Translator='" + escapeSql(translatorIntroduce) + "' ," + "_OtherInfo='"
							+ escapeSql(mangazineInfo) + "' ," + "_Time='" + escapeSql(bookAddedTime) + "' ," + "_BuyTime='" + escapeSql(bookBoughtTime)
							+ "' ," + "_BookPubllisher='" + escapeSql(bookPublisher) + "' ," + "_BookInfoIntroduceLength='"
							+ bookInfoIntroduceLength + "' ," + "_BookInfoIntroduceContent='" + escapeSql(bookInfoIntroduceContent)
							+ "' ," + "_ReaderId='" + escapeSql(reader.userId) + "' " + "where _ID=" + _ID;
					// 执行更新操作
					dbFactory.executeUpdate(sql);

				} else {
					// 否则插入记录信息到数据库中
					ContentValues cv = new ContentValues();
					cv.put("_ID", _ID);
					cv.put("_OriginalBookId", originalID);
					cv.put("_Type", operatType);
					cv.put("_ISBN", ISBN);
					cv.put("_RrecomendID", recomendID);
					cv.put("_SortID", sortID);
					cv.put("_Width", screeWidth);
					cv.put("_Height", screeHeight);
					cv.put("_NewOrOldInWeek", newOrOldInWeek);
					cv.put("_Name", bookName);
					cv.put("_CommonType", commonType);
					cv.put("_BookBigType", bookBigType);
					cv.put("_BookSmallType", bookSmallType);
					cv.put("_BookConvertLength", bookConvertLength);
					cv.put("_CashStatus", buyOrNo_Status);
					cv.put("_ReferencePrice", bookReferencePrice);
					cv.put("_Price", bookPrice);
					cv.put("_Author", authorIntroduce);
					cv.put("_Translator", translatorIntroduce);
					cv.put("_OtherInfo", mangazineInfo);
					cv.put("_Time", bookAddedTime);
					cv.put("_BuyTime", bookBoughtTime);
					cv.put("_BookPubllisher", bookPublisher);
					cv.put("_BookInfoIntroduceLength", bookInfoIntroduceLength);
					cv.put("_BookInfoIntroduceContent", bookInfoIntroduceContent);
					cv.put("_ReaderId", reader.userId);

					dbFactory.insert("T_Book_Data", null, cv);

				}
				// The download runs synchronously, so parsing of the next record waits until this
				// book's file has been fetched.
				if (bookConvertLength > 0) {
					// 去下载购买的图书
					BookConvertAction action = new BookConvertAction(getContext());
					Bundle reqSubBookConvert = new Bundle();
					reqSubBookConvert.putString("KEY_BOOK_ID", _ID + "");
					ActionResult imageResult = action.doAction(reqSubBookConvert);
					// 判断下载图书是否成功
					if (imageResult.returnCode != 0) {
						MyLog.e(ClassGroupAction.class.getName(), "下载图书失败 " + imageResult.returnMessage);
					}
				}
			}
		} catch (Exception e) {
			// Any exception stops processing the remaining records, while rows already written
			// stay in the table.
			e.printStackTrace();
		} finally {
			// The finally block closes the database once, whether the loop finished or threw.
			if (dbFactory != null && !dbFactory.isClosed()) {
				dbFactory.close();
			}
		}
		return actionResult;
	}

	/**
	 * 得到用户购买记录的数量
	 * 
	 * @param data
	 * @return
	 */
	public int getBookCount(Bundle data) {
		int booknum = 0;
		try {
			int nextStartID = data.getInt("_nextStartID");
			int nextCount = data.getInt("_nextCount");

			ByteBuffer sb = new ByteBuffer(57);
			Reader reader = sdu.getLatestLoginReader();
			sb.addBodyStringValue(IdDataUtil.AndroidId, 36);// 设备唯一标识ID
			sb.addBodyStringValue(reader.userId, 64);// 用户ID
			sb.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);// 登录密码
			sb.addBodyIntegerValue(92400, 4);// 产品ID
			sb.addBodyIntegerValue(13, 4);// 产品类型代码
			sb.addBodyIntegerValue(0, 4);// 筛选条件代码
			sb.addBodyIntegerValue(0, 4);// 排序条件代码
			sb.addBodyIntegerValue(0, 4);// 排序方式编号
			sb.addBodyIntegerValue(0, 4);
			sb.addBodyIntegerValue(nextStartID, 4);// 起始ID
			sb.addBodyIntegerValue(nextCount, 4);// 返回数量
			sb.addBodyIntegerValue(keyword.getBytes().length, 4);// 关键字长度
			sb.addBodyStringValue(keyword, 0);// 关键字

			SocketHandler sh = new SocketHandler();
			ByteData byteData = sh.sendByteArray(sb.toByteArray());

			if (byteData != null) {
				// Offset 56 is the same field that doAction reads as ReturnBookNum, the number of
				// books in the returned page. A null reply or any exception leaves the result at
				// 0.
				Integer integer = byteData.getInteger(56, 4);
				booknum = integer;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return booknum;
	}
}
