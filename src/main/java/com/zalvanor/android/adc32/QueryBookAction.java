/*
 * Queries one page of books for a category and writes every record into T_Home_Data, tagged with
 * the category as typeid. The request and reply layout match the book-list exchange used elsewhere
 * in this package: a fixed-width header, a book count at offset 56, and records starting at 60.
 * Here the category ID fills the slot after the first zero, and both following slots are 0. Each
 * field is logged with the offset that follows it, and every record is inserted without first
 * checking whether its _ID exists. A cover download is requested for each stored book.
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

public class QueryBookAction extends ADCAction {
    public String KEY_BOOK_ID = "bookID";
    public String KEY_USER_ID = "userId";
    public String KEY_USER_PASSWORD = "userPassword";

    public QueryBookAction(Context context) {
	super(context);
    }

    @Override
    public ActionResult doAction(Bundle data) {
	// Obtained before the try so that both the success path and the catch block can close it.
	DBFactory dbFactory = getDBFactory();
	try {
	    Reader reader = sdu.getLatestLoginReader();
	    int nextStartID = data.getInt("_nextStartID"); // 下一个起始ID
	    // Read with Bundle.getInt, so a missing _ID becomes 0. That value is both sent in the
	    // request and stored as typeid.
	    int ID = data.getInt("_ID");

	    // Field order and widths must match the server's positional layout: 36, 64 and 32 bytes of
	    // strings, then 4-byte integers.
	    ByteBuffer reqBuff = new ByteBuffer(57);
	    reqBuff.addBodyStringValue(IdDataUtil.AndroidId, 36);
	    reqBuff.addBodyStringValue(reader.userId, 64);
	    reqBuff.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
	    reqBuff.addBodyIntegerValue(92400, 4);
	    reqBuff.addBodyIntegerValue(11, 4);
	    // 以下内容为我的书架请求包所需内容
	    reqBuff.addBodyIntegerValue(0, 4);
	    reqBuff.addBodyIntegerValue(ID, 4);
	    reqBuff.addBodyIntegerValue(0, 4);
	    reqBuff.addBodyIntegerValue(0, 4);
	    reqBuff.addBodyIntegerValue(nextStartID, 4);
	    reqBuff.addBodyIntegerValue(10, 4);
	    reqBuff.addBodyIntegerValue("北".getBytes().length, 4);
	    reqBuff.addBodyStringValue("北", "北".getBytes().length);

	    SocketHandler socketHandler = new SocketHandler();
	    ByteData byteData = socketHandler.sendByteArray(reqBuff.toByteArray());
	    // Total reply size, used as the upper bound for each introduction length.
	    int dataLength = byteData.getByteArray().length;

	    // 从0到前4个字节表示摸个信息包字节总数
	    int returnLength = byteData.getInteger(0, 4);
	    // These header values are only logged and do not affect parsing.
	    MyLog.d("MyLog", "HomeDataTotalAction returnLength is  = " + returnLength);
	    // 从第4个字节到第8个字节表示该账户当前登录总数
	    // 从第8个字节到第12个字节表示该账户当前登录同步编号
	    int returnNum = byteData.getInteger(4, 4);
	    MyLog.d("MyLog", "HomeDataTotalAction returnNum is = " + returnNum);
	    int returnFlush = byteData.getInteger(8, 4);
	    MyLog.d("MyLog", "HomeDataTotalAction returnFlush is = " + returnFlush);

	    // Bytes 52 to 56 are read and discarded. The count that drives the loop comes from offset
	    // 56.
	    byteData.getInteger(52, 4);

	    // 从第56个字节到第60个字节表示书籍总数
	    int bookTotal = byteData.getInteger(56, 4);
	    MyLog.e("MyLog", "-------------bookTotal = " + bookTotal);
	    // 从第60个字节开始记录书籍信息
	    int templength = 60;
	    // Each record has 534 fixed bytes plus its introduction. For example, a record starting at
	    // 60 has its introduction length at 590 and its text from 594.
	    for (int i = 0; i < bookTotal; i++) {
		MyLog.d("MyLog", "-----------------------------start--" + templength + "-----------------");
		int bookId = byteData.getInteger(templength, 4);
		templength += 4;
		MyLog.d("MyLog", "HomeDataTotalAction 书籍ID  = " + bookId + "-----------" + templength);

		String orgBookId = byteData.getString(templength, 64);
		templength += 64;

		MyLog.d("MyLog", "HomeDataTotalAction 原书唯一ID  = " + orgBookId + "-----------" + templength);

		int businessType = byteData.getInteger(templength, 4);
		templength += 4;
		MyLog.d("MyLog", "HomeDataTotalAction 业务类型  = " + businessType + "-----------" + templength);

		int tuijianId = byteData.getInteger(templength, 4);
		templength += 4;
		MyLog.d("MyLog", "HomeDataTotalAction 推荐ID  = " + tuijianId + "-----------" + templength);

		int paihangId = byteData.getInteger(templength, 4);
		templength += 4;
		MyLog.d("MyLog", "HomeDataTotalAction 排行ID/购买版本 = " + paihangId + "-----------" + templength);

		int width = byteData.getInteger(templength, 4);
		templength += 4;
		MyLog.d("MyLog", "HomeDataTotalAction 分辨率宽  = " + width + "-----------" + templength);

		int height = byteData.getInteger(templength, 4);
		templength += 4;
		MyLog.d("MyLog", "HomeDataTotalAction 分辨率高  = " + height + "-----------" + templength);

		// This single byte shifts all later offsets by one.
		int newbook = byteData.getInteger(templength, 1);
		templength += 1;
		MyLog.d("MyLog", "HomeDataTotalAction 是一周内的新书 = " + newbook + "-----------" + templength);

		String isbn = byteData.getString(templength, 31);
		templength += 31;
		MyLog.d("MyLog", "HomeDataTotalAction ISBN  = " + isbn + "-----------" + templength);

		String bookname = byteData.getString(templength, 64);
		templength += 64;
		MyLog.d("MyLog", "HomeDataTotalAction 书籍/期刊名称称  = " + bookname + "-----------" + templength);

		int bookFormat = byteData.getInteger(templength, 4);
		templength += 4;
		MyLog.d("MyLog", "HomeDataTotalAction 书籍格式  = " + bookFormat + "-----------" + templength);

		// This integer is kept here and stored as _BookBigType, unlike the per-class parser, which
		// stores the requested category there.
		int classifyId = byteData.getInteger(templength, 4);
		templength += 4;
		MyLog.d("MyLog", "HomeDataTotalAction 图书分类ID\t = " + classifyId + "-----------" + templength);

		int size = byteData.getInteger(templength, 4);
		templength += 4;
		MyLog.d("MyLog", "HomeDataTotalAction书籍字节数大小 = " + size + "-----------" + templength);

		int bookCoverLength = byteData.getInteger(templength, 4);
		templength += 4;
		MyLog.d("MyLog", "HomeDataTotalAction 书籍封面图片长度  = " + bookCoverLength + "-----------" + templength);

		int buyStatus = byteData.getInteger(templength, 4);
		templength += 4;
		MyLog.d("MyLog", "HomeDataTotalAction 书籍购买状态    = " + buyStatus + "-----------" + templength);

		int bookPrice = byteData.getInteger(templength, 4);
		templength += 4;
		MyLog.d("MyLog", "HomeDataTotalAction 书籍参考价钱\t = " + bookPrice + "-----------" + templength);

		int bookPrice_Now = byteData.getInteger(templength, 4);
		templength += 4;
		MyLog.d("MyLog", "HomeDataTotalAction 书籍现价/书籍已购买价  = " + bookPrice_Now + "-----------" + templength);

		String author = byteData.getString(templength, 64);
		templength += 64;
		MyLog.d("MyLog", "HomeDataTotalAction 作者信息  = " + author + "-----------" + templength);

		String translate = byteData.getString(templength, 64);
		templength += 64;
		MyLog.d("MyLog", "HomeDataTotalAction 译者信息  = " + translate + "-----------" + templength);

		String magazine = byteData.getString(templength, 32);
		templength += 32;
		MyLog.d("MyLog", "HomeDataTotalAction 期刊的期别信息  = " + magazine + "-----------" + templength);

		String bookSellTime = byteData.getString(templength, 15);
		templength += 15;
		MyLog.d("MyLog", "HomeDataTotalAction 书籍上架时间\t  = " + bookSellTime + "-----------" + templength);

		String buyTime = byteData.getString(templength, 15);
		templength += 15;
		MyLog.d("MyLog", "HomeDataTotalAction 购买时间  = " + buyTime + "-----------" + templength);

		String press = byteData.getString(templength, 64);
		templength += 64;
		MyLog.d("MyLog", "HomeDataTotalAction 出版社  = " + press + "-----------" + templength);

		// These 64 bytes are only logged, but the offset must still advance past them.
		String ios_key = byteData.getString(templength, 64);
		templength += 64;
		MyLog.d("MyLog", "ios_key = " + ios_key);

		int introduction_length = byteData.getInteger(templength, 4);
		templength += 4;
		// Rejects negative lengths and lengths past the reply end. The throw abandons the rest of
		// the page, but rows already inserted remain.
		if (introduction_length < 0 || introduction_length > dataLength - templength) {
		    throw new Exception("invalid introduction length: " + introduction_length);
		}
		MyLog.d("MyLog", "HomeDataTotalAction 书籍简介长度\t  = " + introduction_length + "-----------" + templength);

		// The offset is logged before it advances, so that log line shows where the introduction
		// starts.
		String introduction = byteData.getString(templength, introduction_length);
		MyLog.d("MyLog", "HomeDataTotalAction 书籍简介内容\t  = " + introduction + "-----------" + templength);
		templength += introduction_length;
		MyLog.d("MyLog", "-----------------------------end--" + templength + "-----------------");

		// Each record is inserted directly, with no existence lookup as in
		// PublisherClassBookAction.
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
		values.put("_BookBigType", classifyId);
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
		// Ties the row to the category ID that was requested.
		values.put("typeid", ID);
		dbFactory.insert("T_Home_Data", null, values);

		// 下载图书封面
		BookConvertAction convertAction = new BookConvertAction(getContext());
		// The cover download runs synchronously for each book. A failure is only logged, and
		// parsing continues.
		Bundle convertData = new Bundle();
		convertData.putString("KEY_BOOK_ID", bookId + "");
		ActionResult convertResult = convertAction.doAction(convertData);
		if (convertResult.returnCode != 0) {
		    MyLog.e(HomeDataSubBookAction.class.getName(), "下载图书失败 " + convertResult.returnMessage);
		}
	    }
	    // Closed here on success; the catch block closes it on failure.
	    dbFactory.close();
	} catch (Exception e) {
	    dbFactory.close();
	    // String.valueOf keeps the message non-null even when the exception has none.
	    actionResult.returnMessage = String.valueOf(e.getMessage());
	    MyLog.e("ZhuanTiAction", "下载专题广告出错", e);
	}

	// Returns the inherited actionResult, which this method changes only when an exception is
	// caught.
	return actionResult;
    }
}
