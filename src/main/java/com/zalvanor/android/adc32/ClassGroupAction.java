/*
 * Fetches one page of books in a category from the socket server, stores each book in T_Book_Data,
 * then runs BookConvertAction on it. Both entry points build the same fixed-layout request and
 * walk the reply with a running byte offset. For each record they either update the existing row
 * for that id or insert a new one. doFreeSpaceAction differs only in one request integer and in
 * tagging every row it writes with FREESPACEMARK in _FreeSpace. Exceptions are caught, their
 * message goes into the inherited actionResult, and that object is what both methods return.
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

public class ClassGroupAction extends ADCAction {
	/**
	 * Written into the _FreeSpace column by doFreeSpaceAction on both update and insert; doAction
	 * leaves that column out of everything it writes.
	 */
	private final String FREESPACEMARK = "_FREESPACE";

	public ClassGroupAction(Context context) {
		super(context);
	}

	// 转义SQL字符串字面量中的单引号
	private static String escape(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Requests the books starting at the bundle's _nextStartID for the bundle's classId, upserts
	 * each one and converts it in turn. It returns the inherited actionResult, which only gains a
	 * returnMessage when an exception is caught.
	 */
	@Override
	public ActionResult doAction(Bundle bundle) {

		DBFactory dbFactory = getDBFactory();
		try {
			// Credentials come from the most recently logged-in reader, and the password goes into
			// the request only as its MD5 hash.
			Reader reader = sdu.getLatestLoginReader();
			// Bundle.getInt returns 0 for a missing key, so an absent classId or _nextStartID asks
			// for category 0 from position 0.
			int classId = bundle.getInt("classId");
			// 获取分类下书籍
			int nextStartID = bundle.getInt("_nextStartID");
			ByteBuffer req = new ByteBuffer(57);
			req.addBodyStringValue(IdDataUtil.AndroidId, 36);
			req.addBodyStringValue(reader.userId, 64);
			req.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			req.addBodyIntegerValue(92400, 4);
			req.addBodyIntegerValue(11, 4);
			req.addBodyIntegerValue(0, 4);
			req.addBodyIntegerValue(0, 4);
			// A classId of -1 means no specific category: the request carries 0 in the category
			// slot, and each parsed book stores -1 as its category instead of the value read from
			// the reply.
			if (classId == -1) {
				req.addBodyIntegerValue(0, 4);
			} else {
				req.addBodyIntegerValue(classId, 4);
			}
			req.addBodyIntegerValue(0, 4);
			// Paging cursor chosen by the caller; the 10 sent next is the page size requested.
			req.addBodyIntegerValue(nextStartID, 4);
			req.addBodyIntegerValue(10, 4);
			// The reserved field is length-prefixed: its byte count under the platform default
			// charset is written as a 4-byte integer, followed by exactly that many bytes.
			req.addBodyIntegerValue("北".getBytes().length, 4);
			req.addBodyStringValue("北", "北".getBytes().length);// 保留字段
			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(req.toByteArray());
			if (data == null) {
				return null;
			}
			// The book count sits at offset 56 and the first record starts right after it at 60;
			// the bytes before 56 are not read here.
			int bookTotal = data.getInteger(56, 4);

			int templength = 60;
			// Each record is 534 fixed bytes plus a variable introduction, so the offset must
			// advance by exactly each field's width. For example, a record at 60 with an
			// introduction length of 100 puts the next record at 60 + 534 + 100 = 694.
			for (int i = 0; i < bookTotal; i++) {

				int bookId = data.getInteger(templength, 4);
				templength += 4;
				String orgBookId = data.getString(templength, 64);
				templength += 64;
				int businessType = data.getInteger(templength, 4);
				templength += 4;
				int tuijianId = data.getInteger(templength, 4);
				templength += 4;
				int paihangId = data.getInteger(templength, 4);
				templength += 4;
				int width = data.getInteger(templength, 4);
				templength += 4;
				int height = data.getInteger(templength, 4);
				templength += 4;
				int newbook = data.getInteger(templength, 1);
				templength++;
				String isbn = data.getString(templength, 31);
				templength += 31;
				String bookname = data.getString(templength, 64);
				templength += 64;
				int bookType = data.getInteger(templength, 4);
				templength += 4;
				// The 4 bytes are skipped even when classId is -1. This keeps every later field
				// aligned, although the value read is replaced by -1.
				int fenlei_id = classId==-1?-1:data.getInteger(templength, 4);
				templength += 4;
				int size = data.getInteger(templength, 4);
				templength += 4;
				int bookCoverLength = data.getInteger(templength, 4);
				templength += 4;
				int buyStatus = data.getInteger(templength, 4);
				templength += 4;
				int bookPrice = data.getInteger(templength, 4);
				templength += 4;
				int bookPrice_Now = data.getInteger(templength, 4);
				templength += 4;
				String author = data.getString(templength, 64);
				templength += 64;
				String translate = data.getString(templength, 64);
				templength += 64;
				String magazine = data.getString(templength, 32);
				templength += 32;
				String bookSellTime = data.getString(templength, 15);
				templength += 15;
				String buyTime = data.getString(templength, 15);
				templength += 15;
				String press = data.getString(templength, 64);
				templength += 64;
				// 未使用的字段
				data.getString(templength, 64);
				templength += 64;
				// The introduction is the only variable-width field and ends the record. Its
				// length comes from the reply, so a wrong value shifts the parsing of every
				// following book.
				int introduction_length = data.getInteger(templength, 4);
				templength += 4;
				String introduction = data.getString(templength, introduction_length);
				templength += introduction_length;

				// An existing row for this id makes this an update, otherwise an insert. Both
				// branches write the same columns, so a change to one needs the same change to the
				// other.
				if (dbFactory.queryMap("select _ID,_Name from T_Book_Data where _ID=" + bookId) != null) {
					// Text fields pass through escape, so an embedded single quote is doubled
					// instead of ending the SQL literal; numeric fields are also written as quoted
					// literals.
					String sql = "update T_Book_Data set " + "_OriginalBookId='" + escape(orgBookId) + "' ," + "_Type='"
							+ businessType + "' ," + "_ISBN='" + escape(isbn) + "' ," + "_RrecomendID='" + tuijianId + "' ,"
							+ "_SortID='" + paihangId + "' ," + "_Width='" + width + "' ," + "_Height='" + height
							+ "' ," + "_NewOrOldInWeek='" + newbook + "' ," + "_Name='" + escape(bookname) + "' ,"
							+ "_CommonType='" + bookType + "' ," + "_BookBigType='" + fenlei_id + "' ,"
							+ "_BookSmallType='" + size + "' ," + "_BookConvertLength='" + bookCoverLength + "' ,"
							+ "_CashStatus='" + buyStatus + "' ," + "_ReferencePrice='" + bookPrice + "' ,"
							+ "_Price='" + bookPrice_Now + "' ," + "_Author='" + escape(author) + "' ," + "_Translator='"
							+ escape(translate) + "' ," + "_OtherInfo='" + escape(magazine) + "' ," + "_Time='" + escape(bookSellTime) + "' ,"
							+ "_BuyTime='" + escape(buyTime) + "' ," + "_BookPubllisher='" + escape(press) + "' ,"
							+ "_BookInfoIntroduceLength='" + introduction_length + "' ,"
							+ "_BookInfoIntroduceContent='" + escape(introduction) + "' ," + "_ReaderId='" + escape(reader.userId)
							+ "' " + "where _ID=" + bookId;
					dbFactory.executeUpdate(sql);
				} else {
					ContentValues cv = new ContentValues();
					// New rows take the server's book id as _ID, so the next fetch of the same
					// book finds this row and updates it.
					cv.put("_ID", bookId);
					cv.put("_OriginalBookId", orgBookId);
					cv.put("_Type", businessType);
					cv.put("_ISBN", isbn);
					cv.put("_RrecomendID", tuijianId);
					cv.put("_SortID", paihangId);
					cv.put("_Width", width);
					cv.put("_Height", height);
					cv.put("_NewOrOldInWeek", newbook);
					cv.put("_Name", bookname);
					cv.put("_CommonType", bookType);
					cv.put("_BookBigType", fenlei_id);
					cv.put("_BookSmallType", size);
					cv.put("_BookConvertLength", bookCoverLength);
					cv.put("_CashStatus", buyStatus);
					cv.put("_ReferencePrice", bookPrice);
					cv.put("_Price", bookPrice_Now);
					cv.put("_Author", author);
					cv.put("_Translator", translate);
					cv.put("_OtherInfo", magazine);
					cv.put("_Time", bookSellTime);
					cv.put("_BuyTime", buyTime);
					cv.put("_BookPubllisher", press);
					cv.put("_BookInfoIntroduceLength", introduction_length);
					cv.put("_BookInfoIntroduceContent", introduction);
					cv.put("_ReaderId", reader.userId);
					dbFactory.insert("T_Book_Data", null, cv);
				}

				// 下载图书
				BookConvertAction action = new BookConvertAction(this.getContext());
				Bundle reqSubBookConvert = new Bundle();
				reqSubBookConvert.putString("KEY_BOOK_ID", bookId + "");
				// Conversion runs synchronously before the next record is parsed. A non-zero
				// returnCode is only logged, so one failed book does not stop the rest of the
				// page.
				ActionResult imageResult = action.doAction(reqSubBookConvert);
				if (!(imageResult.returnCode == 0)) {
					MyLog.e(ClassGroupAction.class.getName(), "下载图书失败 " + imageResult.returnMessage);
				}
			}
			// The database is closed on both the normal path and the exception path before
			// actionResult is returned.
			dbFactory.close();
		} catch (Exception e) {
			dbFactory.close();
			// String.valueOf turns a null exception message into the text "null", so returnMessage
			// is set to a non-null value after any caught failure.
			this.actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("ClassGroupAction", "获取分类下书籍出错", e);
		}
		return actionResult;
	}

	/**
	 * Same request, parsing and storage as doAction, except that the request carries 18 where
	 * doAction sends 11, and every row written is tagged with FREESPACEMARK.
	 */
	public ActionResult doFreeSpaceAction(Bundle bundle) {

		DBFactory dbFactory = getDBFactory();
		try {
			Reader reader = sdu.getLatestLoginReader();
			int classId = bundle.getInt("classId");
			// 获取分类下书籍
			int nextStartID = bundle.getInt("_nextStartID");
			ByteBuffer req = new ByteBuffer(57);
			req.addBodyStringValue(IdDataUtil.AndroidId, 36);
			req.addBodyStringValue(reader.userId, 64);
			req.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			req.addBodyIntegerValue(92400, 4);
			// This integer is the only difference from the request body built by doAction.
			req.addBodyIntegerValue(18, 4);
			req.addBodyIntegerValue(0, 4);
			req.addBodyIntegerValue(0, 4);
			if (classId == -1) {
				req.addBodyIntegerValue(0, 4);
			} else {
				req.addBodyIntegerValue(classId, 4);
			}
			req.addBodyIntegerValue(0, 4);
			req.addBodyIntegerValue(nextStartID, 4);
			req.addBodyIntegerValue(10, 4);
			req.addBodyIntegerValue("北".getBytes().length, 4);
			req.addBodyStringValue("北", "北".getBytes().length);// 保留字段
			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(req.toByteArray());
			if (data == null) {
				return null;
			}
			int bookTotal = data.getInteger(56, 4);

			int templength = 60;
			for (int i = 0; i < bookTotal; i++) {

				int bookId = data.getInteger(templength, 4);
				templength += 4;
				String orgBookId = data.getString(templength, 64);
				templength += 64;
				int businessType = data.getInteger(templength, 4);
				templength += 4;
				int tuijianId = data.getInteger(templength, 4);
				templength += 4;
				int paihangId = data.getInteger(templength, 4);
				templength += 4;
				int width = data.getInteger(templength, 4);
				templength += 4;
				int height = data.getInteger(templength, 4);
				templength += 4;
				int newbook = data.getInteger(templength, 1);
				templength++;
				String isbn = data.getString(templength, 31);
				templength += 31;
				String bookname = data.getString(templength, 64);
				templength += 64;
				int bookType = data.getInteger(templength, 4);
				templength += 4;
				// As in doAction, the 4 bytes are consumed even when the value is replaced by -1,
				// so the following fields stay aligned.
				int fenlei_id = classId==-1?-1:data.getInteger(templength, 4);
				templength += 4;
				int size = data.getInteger(templength, 4);
				templength += 4;
				int bookCoverLength = data.getInteger(templength, 4);
				templength += 4;
				int buyStatus = data.getInteger(templength, 4);
				templength += 4;
				int bookPrice = data.getInteger(templength, 4);
				templength += 4;
				int bookPrice_Now = data.getInteger(templength, 4);
				templength += 4;
				String author = data.getString(templength, 64);
				templength += 64;
				String translate = data.getString(templength, 64);
				templength += 64;
				String magazine = data.getString(templength, 32);
				templength += 32;
				String bookSellTime = data.getString(templength, 15);
				templength += 15;
				String buyTime = data.getString(templength, 15);
				templength += 15;
				String press = data.getString(templength, 64);
				templength += 64;
				// 未使用的字段
				data.getString(templength, 64);
				templength += 64;
				int introduction_length = data.getInteger(templength, 4);
				templength += 4;
				String introduction = data.getString(templength, introduction_length);
				templength += introduction_length;

				if (dbFactory.queryMap("select _ID,_Name from T_Book_Data where _ID=" + bookId) != null) {
					// Besides the columns doAction writes, this update also sets _FreeSpace, so a
					// book already stored by doAction becomes tagged once it is fetched here.
					String sql = "update T_Book_Data set " + "_OriginalBookId='" + escape(orgBookId) + "' ," + "_Type='"
							+ businessType + "' ," + "_ISBN='" + escape(isbn) + "' ," + "_RrecomendID='" + tuijianId + "' ,"
							+ "_SortID='" + paihangId + "' ," + "_Width='" + width + "' ," + "_Height='" + height
							+ "' ," + "_NewOrOldInWeek='" + newbook + "' ," + "_Name='" + escape(bookname) + "' ,"
							+ "_CommonType='" + bookType + "' ," + "_BookBigType='" + fenlei_id + "' ,"
							+ "_BookSmallType='" + size + "' ," + "_BookConvertLength='" + bookCoverLength + "' ,"
							+ "_CashStatus='" + buyStatus + "' ," + "_ReferencePrice='" + bookPrice + "' ,"
							+ "_Price='" + bookPrice_Now + "' ," + "_Author='" + escape(author) + "' ," + "_Translator='"
							+ escape(translate) + "' ," + "_OtherInfo='" + escape(magazine) + "' ," + "_Time='" + escape(bookSellTime) + "' ,"
							+ "_BuyTime='" + escape(buyTime) + "' ," + "_BookPubllisher='" + escape(press) + "' ,"
							+ "_BookInfoIntroduceLength='" + introduction_length + "' ,"
							+ "_BookInfoIntroduceContent='" + escape(introduction) + "' ," + "_ReaderId='" + escape(reader.userId)
							+ "' ," + "_FreeSpace='" + FREESPACEMARK + "' " + "where _ID=" + bookId;
					dbFactory.executeUpdate(sql);
				} else {
					ContentValues cv = new ContentValues();
					cv.put("_ID", bookId);
					cv.put("_OriginalBookId", orgBookId);
					cv.put("_Type", businessType);
					cv.put("_ISBN", isbn);
					cv.put("_RrecomendID", tuijianId);
					cv.put("_SortID", paihangId);
					cv.put("_Width", width);
					cv.put("_Height", height);
					cv.put("_NewOrOldInWeek", newbook);
					cv.put("_Name", bookname);
					cv.put("_CommonType", bookType);
					cv.put("_BookBigType", fenlei_id);
					cv.put("_BookSmallType", size);
					cv.put("_BookConvertLength", bookCoverLength);
					cv.put("_CashStatus", buyStatus);
					cv.put("_ReferencePrice", bookPrice);
					cv.put("_Price", bookPrice_Now);
					cv.put("_Author", author);
					cv.put("_Translator", translate);
					cv.put("_OtherInfo", magazine);
					cv.put("_Time", bookSellTime);
					cv.put("_BuyTime", buyTime);
					cv.put("_BookPubllisher", press);
					cv.put("_BookInfoIntroduceLength", introduction_length);
					cv.put("_BookInfoIntroduceContent", introduction);
					cv.put("_ReaderId", reader.userId);
					// The tag is set on insert too, so each book in this reply carries it
					// whichever branch stored it.
					cv.put("_FreeSpace", FREESPACEMARK);
					dbFactory.insert("T_Book_Data", null, cv);
				}

				// 下载图书
				BookConvertAction action = new BookConvertAction(this.getContext());
				Bundle reqSubBookConvert = new Bundle();
				reqSubBookConvert.putString("KEY_BOOK_ID", bookId + "");
				// As in doAction, a failed conversion is only logged and the loop continues with
				// the next book.
				ActionResult imageResult = action.doAction(reqSubBookConvert);
				if (!(imageResult.returnCode == 0)) {
					MyLog.e(ClassGroupAction.class.getName(), "下载图书失败 " + imageResult.returnMessage);
				}
			}
			dbFactory.close();
		} catch (Exception e) {
			dbFactory.close();
			this.actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("ClassGroupAction", "获取分类下书籍出错", e);
		}
		return actionResult;
	}
}
