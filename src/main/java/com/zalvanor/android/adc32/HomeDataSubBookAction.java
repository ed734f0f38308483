/*
 * Fetches book listings from a socket server, caches each book as a row of T_Home_Data, and has
 * HomeBookConvertAction download every returned book's cover. Each action method builds a binary
 * request (device id, user id, MD5 of the password, then 4-byte integers and a condition string),
 * sends it through SocketHandler, and checks the return code at reply offset 48. It then walks the
 * book records that start at offset 60. doAction refreshes categories, doLoadMoreBookAction pages
 * within one category, doSearchAction stores keyword hits, and doFreeBookAction and doSortAction
 * rebuild two ranking lists told apart by tag columns. The five action methods report through the
 * inherited actionResult, set returnCode to -1 on any exception, and close the DBFactory they
 * obtained on both paths.
 */
package com.zalvanor.android.adc32;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DateUtil;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * actionResult, sdu, getDBFactory() and getContext() are not declared here and come from ADCAction
 * or its ancestors. Every action method writes returnCode on the same actionResult and returns
 * that object, so it holds whatever the most recent call left.
 */
public class HomeDataSubBookAction extends ADCAction {
	private DBFactory dbFactory;

	/**
	 * Written to _MoreMark on every row that doLoadMoreBookAction inserts or updates.
	 */
	private static final String MOREMARK = "moremark";
	public static final String KEY_BOOKSID = "booksid";
	public static final String KEY_TYPENAME = "typename";
	public static final String KEY_PATH = "path";
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_USER_PASSWORD = "userPassword";
	/**
	 * Bundle key for the integer list of category ids that doAction iterates; one request goes out
	 * per entry, in list order.
	 */
	public static final String KEY_TYPE_IDS = "booktype";
	/**
	 * Key under which each book id is handed to HomeBookConvertAction, as a decimal string built
	 * from the int.
	 */
	public static final String KEY_BOOK_ID = "bookID";
	private DateUtil du = new DateUtil();
	/**
	 * Tag for the general ranking list, written to _PaiHang and matched exactly by the delete at
	 * the start of doSortAction.
	 */
	private final String PAIHANGMARK = "_PAIHANG";
	/**
	 * Tag for the free ranking list, written to _FreePaiHang; doFreeBookAction deletes every row
	 * holding it before each fetch.
	 */
	private final String FREEPAIHANGMARK = "_FREEPAIHANG";
	/**
	 * Instance-wide list that doFreeBookAction and doSortAction both append ranked book ids to.
	 * This class never clears it, so repeated or paged calls on one instance append the same ids
	 * again.
	 */
	private ArrayList<Integer> idList = new ArrayList<Integer>(); // 已取到的排行书的id

	public HomeDataSubBookAction(Context context) {
		super(context);
	}

	/**
	 *首页取书目录的数据
	 */
	@Override
	public ActionResult doAction(Bundle bundle) {
		// Sends one request per category id in KEY_TYPE_IDS and replaces the cached row of each
		// returned book under that category. A null list throws inside the try and gives -1. An
		// empty list sends nothing, and returnCode keeps whatever value it already had. A non-zero
		// reply for one category stops the loop: later categories are not fetched, and rows
		// already written for earlier ones stay.
		DBFactory dbFactory = getDBFactory();
		StringBuilder bui = new StringBuilder();
		try {
			String userId = bundle.getString(KEY_USER_ID);
			String userPassword = bundle.getString(KEY_USER_PASSWORD);
			ArrayList<Integer> typeidList = bundle.getIntegerArrayList(KEY_TYPE_IDS);
			for (int i = 0, count = typeidList.size(); i < count; i++) {
				int bookTypeID = typeidList.get(i);
				// A fresh request is built for every category. The order of the addBody calls is
				// the order of fields on the wire, and the server reads them by position.
				ByteBuffer req = new ByteBuffer(57);
				req.addBodyStringValue(IdDataUtil.AndroidId, 36);
				// Credentials go out only when both the user id and the password are present. If
				// either is null, both fields are written blank at the same widths, so every later
				// field keeps its offset.
				if (userId != null && userPassword != null) {
					req.addBodyStringValue(userId, 64);
					// Only the MD5.getMD5Encode result of the password is sent, never the password
					// itself.
					req.addBodyStringValue(MD5.getMD5Encode(userPassword), 32);
				} else {
					req.addBodyStringValue("", 64);
					req.addBodyStringValue("", 32);
				}
				// The first two integers are constants that differ per method: 11 here and in
				// doLoadMoreBookAction, 12 in doSearchAction, 16 in doFreeBookAction and 17 in
				// doSortAction.
				req.addBodyIntegerValue(92400, 4);
				req.addBodyIntegerValue(11, 4);
				req.addBodyIntegerValue(0, 4); // 业务类型
				req.addBodyIntegerValue(typeidList.get(i), 4); // 大类别
				req.addBodyIntegerValue(0, 4); // 种类
				req.addBodyIntegerValue(0, 4); // 按年月日取
				// doAction always starts at 0, so it fetches the first page of each category;
				// later pages come from doLoadMoreBookAction.
				req.addBodyIntegerValue(0, 4); // 用于翻页显示(开始id)一般为0.
				req.addBodyIntegerValue(10, 4); // 连接条件数目
				// The length field and the string bytes both come from getBytes() under the
				// platform default charset, so the count matches the bytes that follow it.
				req.addBodyIntegerValue("北".getBytes().length, 4); // 连接条件的长度
				req.addBodyStringValue("北", "北".getBytes().length);
				SocketHandler sh = new SocketHandler();
				// The whole reply is held in one ByteData and read below by absolute byte offsets.
				ByteData data = sh.sendByteArray(req.toByteArray());
				// Offset 48 of the reply holds the server's return code. Any non-zero value
				// becomes an exception whose message is the text SocketHandler gives for that
				// code.
				actionResult.returnCode = data.getInteger(48, 4);
				if (actionResult.returnCode != 0) {
					throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
				}
				int StillHaveBookOrNo = data.getInteger(52, 4);
				// Offset 56 holds the number of book records in this reply, and it alone bounds
				// the loop.
				int ReturnBookNum = data.getInteger(56, 4);
				MyLog.i("HomeDataSubBookAction", "ReturnBookNum  is " + ReturnBookNum);
				// Records start right after the 60-byte header and are packed back to back;
				// tempStartIndex is the running cursor. Each record is 534 fixed bytes plus its
				// introduction. With an introduction length of 100, the first record spans bytes
				// 60 to 693 and the second starts at 694.
				int tempStartIndex = 60;

				for (int j = 0; j < ReturnBookNum; j++) {
					int _ID = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					String originalID = data.getString(tempStartIndex, 64);
					tempStartIndex += 64;
					int operatType = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					int recomendID = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					int sortID = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					int screeWidth = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					int screeHeight = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					// This is the only 1-byte field. It sits at record offset 88, and together
					// with the 31-byte ISBN that follows it brings the cursor to record offset
					// 120.
					int newOrOldInWeek = data.getInteger(tempStartIndex, 1);
					tempStartIndex += 1;
					String ISBN = data.getString(tempStartIndex, 31);
					tempStartIndex += 31;
					String bookName = data.getString(tempStartIndex, 64);
					tempStartIndex += 64;
					int commonType = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					int bookBigType = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					int bookSmallType = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					int bookConvertLength = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					int buyOrNo_Status = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					int bookReferencePrice = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					int bookPrice = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					String authorIntroduce = data.getString(tempStartIndex, 64);
					tempStartIndex += 64;
					String translatorIntroduce = data.getString(tempStartIndex, 64);
					tempStartIndex += 64;
					String mangazineInfo = data.getString(tempStartIndex, 32);
					tempStartIndex += 32;
					String bookAddedTime = data.getString(tempStartIndex, 15);
					tempStartIndex += 15;
					String bookBoughtTime = data.getString(tempStartIndex, 15);
					tempStartIndex += 15;
					String bookPublisher = data.getString(tempStartIndex, 64);
					tempStartIndex += 64;
					// These 64 bytes must still be consumed, because the introduction length
					// follows them.
					String outlineString = data.getString(tempStartIndex, 64);
					tempStartIndex += 64;
					// The introduction is the only variable-length field. Its 4-byte length comes
					// first, and the cursor moves by that length, so the position of every later
					// record in the reply depends on it.
					int bookInfoIntroduceLength = data.getInteger(tempStartIndex, 4);
					tempStartIndex += 4;
					String bookInfoIntroduceContent = data.getString(tempStartIndex, bookInfoIntroduceLength);
					tempStartIndex += bookInfoIntroduceLength;

					// The column names must match those in the update statements of the other
					// methods, unusual spellings such as _RrecomendID and _BookPubllisher
					// included.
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
					// _ReaderId is null for an anonymous request, because userId came straight
					// from the bundle.
					cv.put("_ReaderId", userId);
					// typeid ties the row to the category it was fetched for. Rows are keyed by
					// the pair of _ID and typeid, so one book can be cached once per category.
					cv.put("typeid", bookTypeID);
					
					// This is a plain insert, unlike the other methods. Rows for a book already
					// cached under this typeid are deleted first, so the insert replaces them.
					dbFactory.delete("T_Home_Data", "_ID=? and typeid=?", new String[] { String.valueOf(_ID), String.valueOf(bookTypeID) });
					dbFactory.insert("T_Home_Data", null, cv);
					// 下载图书缩略图
					HomeBookConvertAction action = new HomeBookConvertAction(getContext());
					Bundle reqSubBookConvert = new Bundle();
					reqSubBookConvert.putString(KEY_USER_ID, userId);
					reqSubBookConvert.putString(KEY_USER_PASSWORD, userPassword);
					reqSubBookConvert.putString(KEY_BOOK_ID, _ID + "");
					ActionResult imageResult = action.doAction(reqSubBookConvert);
					if (imageResult.returnCode != 0) {
						MyLog.e(HomeDataSubBookAction.class.getName(), ("下载图书失败 " + _ID + imageResult.returnMessage));
					}
					MyLog.i("HomeDataSubBookAction", "doAction is complete");
				}
			}
			// Reached only after every category succeeded; on failure the catch closes the factory
			// instead.
			dbFactory.close();
		} catch (Exception e) {
			// Any exception, including a non-zero server return code, ends up here. The caller
			// sees only actionResult.returnCode, which is -1 for every failure.
			actionResult.returnCode = -1;
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
		}
		// With at least one category, returnCode is 0 here only if every reply returned 0 and
		// nothing threw.
		return actionResult;
	}


	/**
	 * 点击“更多”显示更多的书
	 */
	@Override
	public ActionResult doLoadMoreBookAction(Bundle bundle, int bookTypeID, int nextStartID) {
		// Fetches one page of one category, starting at nextStartID, and upserts each book keyed
		// on _ID and typeid, with MOREMARK in _MoreMark. An existing row is updated rather than
		// deleted and re-inserted as in doAction. Columns the update does not name, such as a
		// ranking tag, therefore keep their stored values.
		DBFactory dbFactory = getDBFactory();
		try {
			String userId = bundle.getString(KEY_USER_ID);
			String userPassword = bundle.getString(KEY_USER_PASSWORD);
			ByteBuffer req = new ByteBuffer(57);
			req.addBodyStringValue(IdDataUtil.AndroidId, 36);
			if (userId != null && userPassword != null) {
				req.addBodyStringValue(userId, 64);
				req.addBodyStringValue(MD5.getMD5Encode(userPassword), 32);
			} else {
				req.addBodyStringValue("", 64);
				req.addBodyStringValue("", 32);
			}
			req.addBodyIntegerValue(92400, 4);
			req.addBodyIntegerValue(11, 4);
			req.addBodyIntegerValue(0, 4); // 业务类型
			req.addBodyIntegerValue(bookTypeID, 4); // 大类别
			req.addBodyIntegerValue(0, 4); // 种类
			req.addBodyIntegerValue(0, 4); // 按年月日取
			// Here the caller's nextStartID picks the page, where doAction always sends 0.
			req.addBodyIntegerValue(nextStartID, 4); // 用于翻页显示(开始id)
			// This slot carries 5 here, while doAction and doSearchAction send 10 in the same
			// position.
			req.addBodyIntegerValue(5, 4); // 连接条件数目
			req.addBodyIntegerValue("北".getBytes().length, 4); // 连接条件的长度
			req.addBodyStringValue("北", "北".getBytes().length);
			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(req.toByteArray());
			actionResult.returnCode = data.getInteger(48, 4);
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}
			int StillHaveBookOrNo = data.getInteger(52, 4);
			int ReturnBookNum = data.getInteger(56, 4);
			MyLog.i("HomeDataSubBookAction", "ReturnBookNum  is " + ReturnBookNum);
			// The reply uses the same record layout as doAction: 534 fixed bytes plus the
			// introduction length per record.
			int tempStartIndex = 60;

			for (int j = 0; j < ReturnBookNum; j++) {
				int _ID = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				String originalID = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				int operatType = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int recomendID = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int sortID = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int screeWidth = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int screeHeight = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int newOrOldInWeek = data.getInteger(tempStartIndex, 1);
				tempStartIndex += 1;
				String ISBN = data.getString(tempStartIndex, 31);
				tempStartIndex += 31;
				String bookName = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				int commonType = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int bookBigType = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int bookSmallType = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int bookConvertLength = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int buyOrNo_Status = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int bookReferencePrice = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int bookPrice = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				String authorIntroduce = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				String translatorIntroduce = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				String mangazineInfo = data.getString(tempStartIndex, 32);
				tempStartIndex += 32;
				String bookAddedTime = data.getString(tempStartIndex, 15);
				tempStartIndex += 15;
				String bookBoughtTime = data.getString(tempStartIndex, 15);
				tempStartIndex += 15;
				String bookPublisher = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				String outlineString = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				int bookInfoIntroduceLength = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				String bookInfoIntroduceContent = data.getString(tempStartIndex, bookInfoIntroduceLength);
				tempStartIndex += bookInfoIntroduceLength;

				// 插入数据库前先判断该书是否已经存在
				Map<String, Object> findMap = dbFactory.queryMap("select _ID,_Name from T_Home_Data where _ID="
						+ _ID + " and typeid=" + bookTypeID);

				// 如果找不到该条数据，插入；找到了，更新
				if (findMap == null) {
					// The lookup above matches both _ID and typeid, so a book cached under another
					// category is left alone and gets its own row here.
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
					cv.put("_ReaderId", userId);
					cv.put("typeid", bookTypeID);
					// The tag is set on the insert path and in the update below, so every row this
					// method touches carries it.
					cv.put("_MoreMark", MOREMARK);
					dbFactory.insert("T_Home_Data", null, cv);
				} else {
					// String values go inside single quotes after escapeSql has doubled any quote
					// within them. The numeric fields are ints concatenated as decimal text.
					String sql2 = "update T_Home_Data set _OriginalBookId='" + escapeSql(originalID) + "' ,"
							+ "_Type='" + operatType + "' ," + "_ISBN='" + escapeSql(ISBN) + "' ," + "_RrecomendID='"
							+ recomendID + "' ," + "_SortID='" + sortID + "' ," + "_Width='" + screeWidth
							+ "' ," + "_Height='" + screeHeight + "' ," + "_NewOrOldInWeek='" + newOrOldInWeek
							+ "' ," + "_Name='" + escapeSql(bookName) + "' ," + "_CommonType='" + commonType + "' ,"
							+ "_BookBigType='" + bookBigType + "' ," + "_BookSmallType='" + bookSmallType
							+ "' ," + "_BookConvertLength='" + bookConvertLength + "' ," + "_CashStatus='"
							+ buyOrNo_Status + "' ," + "_ReferencePrice='" + bookReferencePrice + "' ,"
							+ "_Price='" + bookPrice + "' ," + "_Author='" + escapeSql(authorIntroduce) + "' ,"
							+ "_Translator='" + escapeSql(translatorIntroduce) + "' ," + "_OtherInfo='" + escapeSql(mangazineInfo)
							+ "' ," + "_Time='" + escapeSql(bookAddedTime) + "' ," + "_BuyTime='" + escapeSql(bookBoughtTime)
							+ "' ," + "_BookPubllisher='" + escapeSql(bookPublisher) + "' ," + "_BookInfoIntroduceLength='"
							+ bookInfoIntroduceLength + "' ," + "_BookInfoIntroduceContent='"
							+ escapeSql(bookInfoIntroduceContent) + "' ," + "_ReaderId='" + escapeSql(userId) + "' ,"
							+ "_MoreMark='" + MOREMARK + "' " + "where _ID=" + _ID + " and typeid="
							+ bookTypeID;
					// The where clause uses the same _ID and typeid pair as the lookup, so only
					// that one row changes.
					dbFactory.executeUpdate(sql2);
				}
				// 下载图书缩略图
				HomeBookConvertAction action = new HomeBookConvertAction(getContext());
				Bundle reqSubBookConvert = new Bundle();
				reqSubBookConvert.putString(KEY_USER_ID, userId);
				reqSubBookConvert.putString(KEY_USER_PASSWORD, userPassword);
				reqSubBookConvert.putString(KEY_BOOK_ID, _ID + "");
				ActionResult imageResult = action.doAction(reqSubBookConvert);
				if (imageResult.returnCode != 0) {
					MyLog.e(HomeDataSubBookAction.class.getName(), "下载图书失败 " + imageResult.returnMessage);
				}
				MyLog.i("HomeDataSubBookAction", "doAction is complete");
			}
			dbFactory.close();
		} catch (Exception e) {
			actionResult.returnCode = -1;
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
		}
		return actionResult;
	}

	/**
	 * 首页搜索书的结果
	 */
	@Override
	public ActionResult doSearchAction(Bundle bundle,String keyWord,int nextStartID) {
		// Sends the keyword as the condition and caches each hit, stamping rows with the keyword
		// and a search time. The lookup and update match on _ID alone. A hit therefore rewrites
		// every cached row with that _ID, including category rows written by doAction. The factory
		// is obtained inside the try, so the catch checks it for null.
		DBFactory dbFactory = null;
		try {
			String userId = bundle.getString(KEY_USER_ID);
			String userPassword = bundle.getString(KEY_USER_PASSWORD);
			// One timestamp, taken before the request, is shared by all rows stored from this
			// call. It is milliseconds since the epoch, stored as decimal text in _SearchTime.
			long currentTime = System.currentTimeMillis();
			String searchTime = String.valueOf(currentTime);
			dbFactory = getDBFactory();
			ByteBuffer req = new ByteBuffer(57);
			req.addBodyStringValue(IdDataUtil.AndroidId, 36);
			if (userId != null && userPassword != null) {
				req.addBodyStringValue(userId, 64);
				req.addBodyStringValue(MD5.getMD5Encode(userPassword), 32);
			} else {
				req.addBodyStringValue("", 64);
				req.addBodyStringValue("", 32);
			}
			req.addBodyIntegerValue(92400, 4);
			req.addBodyIntegerValue(12, 4);
			req.addBodyIntegerValue(0, 4); // 业务类型
			// Unlike the category requests, this slot is 0 here, and the keyword travels in the
			// condition string instead.
			req.addBodyIntegerValue(0, 4); // 大类别
			req.addBodyIntegerValue(0, 4); // 种类
			req.addBodyIntegerValue(0, 4); // 按年月日取
			req.addBodyIntegerValue(nextStartID, 4); // 用于翻页显示(开始id)
			req.addBodyIntegerValue(10, 4); // 连接条件数目
			// keyWord must not be null, since getBytes() would throw here and the call would end
			// with -1. An empty keyword sends a length of 0 and no condition bytes.
			req.addBodyIntegerValue(keyWord.getBytes().length, 4); // 关键字的长度
			req.addBodyStringValue(keyWord, keyWord.getBytes().length);
			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(req.toByteArray());
			actionResult.returnCode = data.getInteger(48, 4);
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}
			MyLog.i("HomeDataSubBookAction", "nextStartID  is " + nextStartID);
			// Offset 52 is only logged by this method.
			int StillHaveBookOrNo = data.getInteger(52, 4);
			MyLog.i("HomeDataSubBookAction", "StillHaveBookOrNo  is " + StillHaveBookOrNo);
			int ReturnBookNum = data.getInteger(56, 4);
			MyLog.i("HomeDataSubBookAction", "ReturnBookNum  is " + ReturnBookNum);
			int tempStartIndex = 60;

			for (int j = 0; j < ReturnBookNum; j++) {
				int _ID = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				String originalID = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				int operatType = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int recomendID = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int sortID = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int screeWidth = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int screeHeight = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int newOrOldInWeek = data.getInteger(tempStartIndex, 1);
				tempStartIndex += 1;
				String ISBN = data.getString(tempStartIndex, 31);
				tempStartIndex += 31;
				String bookName = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				int commonType = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int bookBigType = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int bookSmallType = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int bookConvertLength = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int buyOrNo_Status = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int bookReferencePrice = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int bookPrice = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				String authorIntroduce = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				String translatorIntroduce = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				String mangazineInfo = data.getString(tempStartIndex, 32);
				tempStartIndex += 32;
				String bookAddedTime = data.getString(tempStartIndex, 15);
				tempStartIndex += 15;
				String bookBoughtTime = data.getString(tempStartIndex, 15);
				tempStartIndex += 15;
				String bookPublisher = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				String outlineString = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				int bookInfoIntroduceLength = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				String bookInfoIntroduceContent = data.getString(tempStartIndex, bookInfoIntroduceLength);
				tempStartIndex += bookInfoIntroduceLength;

				// 插入数据库前先判断该书是否已经存在
				Map<String, Object> findMap = dbFactory.queryMap("select _ID,_Name from T_Home_Data where _ID="
						+ _ID);

				// 如果找不到该条数据，插入；找到了，更新
				if (findMap == null) {
					// No typeid is put on this insert, unlike in doAction and
					// doLoadMoreBookAction.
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
					cv.put("_ReaderId", userId);
					// These two columns mark search rows: the keyword exactly as passed in, and
					// the time of this call.
					cv.put("_KeyWord", keyWord);
					cv.put("_SearchTime", searchTime);
					dbFactory.insert("T_Home_Data", null, cv);
				} else {
					// With only _ID in the where clause, every row holding this _ID gets these
					// values plus this keyword and search time, across categories and ranking
					// lists.
					String sql3 = "update T_Home_Data set _OriginalBookId='" + escapeSql(originalID) + "' ,"
							+ "_Type='" + operatType + "' ," + "_ISBN='" + escapeSql(ISBN) + "' ," + "_RrecomendID='"
							+ recomendID + "' ," + "_SortID='" + sortID + "' ," + "_Width='" + screeWidth
							+ "' ," + "_Height='" + screeHeight + "' ," + "_NewOrOldInWeek='" + newOrOldInWeek
							+ "' ," + "_Name='" + escapeSql(bookName) + "' ," + "_CommonType='" + commonType + "' ,"
							+ "_BookBigType='" + bookBigType + "' ," + "_BookSmallType='" + bookSmallType
							+ "' ," + "_BookConvertLength='" + bookConvertLength + "' ," + "_CashStatus='"
							+ buyOrNo_Status + "' ," + "_ReferencePrice='" + bookReferencePrice + "' ,"
							+ "_Price='" + bookPrice + "' ," + "_Author='" + escapeSql(authorIntroduce) + "' ,"
							+ "_Translator='" + escapeSql(translatorIntroduce) + "' ," + "_OtherInfo='" + escapeSql(mangazineInfo)
							+ "' ," + "_Time='" + escapeSql(bookAddedTime) + "' ," + "_BuyTime='" + escapeSql(bookBoughtTime)
							+ "' ," + "_BookPubllisher='" + escapeSql(bookPublisher) + "' ,"
							+ "_BookInfoIntroduceLength='" + bookInfoIntroduceLength + "' ,"
							+ "_BookInfoIntroduceContent='" + escapeSql(bookInfoIntroduceContent) + "' ,"
							+ "_ReaderId='" + escapeSql(userId) + "' ," + "_KeyWord='" + escapeSql(keyWord) + "' ,"
							+ "_SearchTime='" + searchTime + "' " + "where _ID=" + _ID;
					dbFactory.executeUpdate(sql3);
				}

				// 下载图书缩略图
				HomeBookConvertAction action = new HomeBookConvertAction(getContext());
				Bundle reqSubBookConvert = new Bundle();
				reqSubBookConvert.putString(KEY_USER_ID, userId);
				reqSubBookConvert.putString(KEY_USER_PASSWORD, userPassword);
				reqSubBookConvert.putString(KEY_BOOK_ID, _ID + "");
				ActionResult imageResult = action.doAction(reqSubBookConvert);
				if (imageResult.returnCode != 0) {
					MyLog.e(HomeDataSubBookAction.class.getName(), "下载图书失败 " + imageResult.returnMessage);
				}
			}
			dbFactory.close();
		} catch (Exception e) {
			actionResult.returnCode = -1;
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
		}
		return actionResult;
	}

	/**
	 * Rebuilds the free ranking list. Rows tagged FREEPAIHANGMARK are cleared, requestNum books
	 * are requested starting at nextStartID, and each result is upserted by _ID with the tag set.
	 * Credentials come from sdu.getLatestLoginReader() rather than from the bundle. Because the
	 * delete runs on every call, a call with a non-zero nextStartID still clears the whole list
	 * first, and only the newest page keeps the tag.
	 */
	public ActionResult doFreeBookAction(Bundle bundle, int requestNum, int nextStartID) {
		MyLog.i("wwww", "IntentService is dosortAction...");
		DBFactory dbFactory = getDBFactory();

		try {
			// 首先删除表中原来已有的免费排行榜数据
			String delShowBook = "Delete from T_Home_Data where _FreePaiHang="
					+"'"+FREEPAIHANGMARK+"'"+" ";
			// The delete runs before the reader lookup and the request. If either of those fails,
			// the method returns -1 and the old free list is already gone.
			dbFactory.executeUpdate(delShowBook);
			// 从数据库中获得最近登录的读者id和密码
			Reader reader = sdu.getLatestLoginReader();
			String userId = reader.userId;
			String userPassword = reader.userPwd;
			ByteBuffer req = new ByteBuffer(57);
			// Unlike the first three methods, the device field here is a fixed string literal
			// rather than IdDataUtil.AndroidId.
			req.addBodyStringValue("DEVICE_ID_PLACEHOLDER", 36);
			if (userId != null && userPassword != null) {
				req.addBodyStringValue(userId, 64);
				req.addBodyStringValue(MD5.getMD5Encode(userPassword), 32);
			} else {
				req.addBodyStringValue("", 64);
				req.addBodyStringValue("", 32);
			}
			req.addBodyIntegerValue(92400, 4);
			req.addBodyIntegerValue(16, 4);
			// This slot carries 1106 here, where the listing and search requests send 0.
			req.addBodyIntegerValue(1106, 4); // 所要获得的返回数据的业务类别
			req.addBodyIntegerValue(0, 4); // 大类别
			req.addBodyIntegerValue(0, 4); // 种类
			req.addBodyIntegerValue(0, 4); // 按年月日取
			req.addBodyIntegerValue(nextStartID, 4); // 用于翻页显示(开始id)
			// requestNum fills the slot where the listing requests send their 10 or 5.
			req.addBodyIntegerValue(requestNum, 4); // 每次向服务端请求的数目
			// The 0 sits where the listing and search requests put the condition length, and the
			// condition string that follows is empty, written with width 0.
			req.addBodyIntegerValue(0, 4); // 连接条件数目
			req.addBodyStringValue("", 0); // 查询的书本条件
			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(req.toByteArray());
			actionResult.returnCode = data.getInteger(48, 4);
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}

			// Offsets 0, 4 and 8 of the reply header are read only for logging.
			int returnLength = data.getInteger(0, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnLength is " + " = " + returnLength);
			int returnNum = data.getInteger(4, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnNum is " + " = " + returnNum);
			int returnFlush = data.getInteger(8, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnFlush is " + " = " + returnFlush);

			int StillHaveBookOrNo = data.getInteger(52, 4);
			MyLog.d("MyLog", "本类查询的书籍总数 " + " = " + StillHaveBookOrNo);
			int ReturnBookNum = data.getInteger(56, 4);
			MyLog.d("MyLog", "本次返回排行书本信息的数目" + " = " + ReturnBookNum);
			// The records use the same 534-bytes-plus-introduction layout as the listing replies,
			// though two of the fields are stored under different columns below.
			int tempStartIndex = 60;

			for (int i = 0; i < ReturnBookNum; i++) {
				Map<String, Object> bookMap = new HashMap<String, Object>();
				MyLog.d("MyLog", "-----------------------------start--" + tempStartIndex + "-----------------");

				int _ID = data.getInteger(tempStartIndex, 4);
				MyLog.i("yyyy", "_ID ===================================================== " + _ID);
				idList.add(_ID);
				bookMap.put("_ID", _ID);
				tempStartIndex += 4;
				String originalID = data.getString(tempStartIndex, 64);
				bookMap.put("_ORIGINALBOOKID", originalID);
				tempStartIndex += 64;
				int operatType = data.getInteger(tempStartIndex, 4);
				bookMap.put("_TYPE", operatType);
				tempStartIndex += 4;
				MyLog.d("MyLog", "HomeDataTotalAction 业务类型  = " + operatType + "-----------" + tempStartIndex);
				int recomendID = data.getInteger(tempStartIndex, 4);
				bookMap.put("_RRECOMENDID", recomendID);
				tempStartIndex += 4;
				int sortID = data.getInteger(tempStartIndex, 4);
				bookMap.put("_SORTID", sortID);
				tempStartIndex += 4;
				int screeWidth = data.getInteger(tempStartIndex, 4);
				bookMap.put("_WIDTH", screeWidth);
				tempStartIndex += 4;
				int screeHeight = data.getInteger(tempStartIndex, 4);
				bookMap.put("_HEIGHT", screeHeight);
				tempStartIndex += 4;
				int newOrOldInWeek = data.getInteger(tempStartIndex, 1);
				bookMap.put("_NEWOROLDINWEEK", newOrOldInWeek);
				tempStartIndex += 1;
				String ISBN = data.getString(tempStartIndex, 31);
				bookMap.put("_ISBN", ISBN);
				tempStartIndex += 31;
				String bookName = data.getString(tempStartIndex, 64);
				bookMap.put("_NAME", bookName);
				tempStartIndex += 64;
				int commonType = data.getInteger(tempStartIndex, 4);
				bookMap.put("_COMMONTYPE", commonType);
				tempStartIndex += 4;
				// The int read into fenlei_id sits in the same slot as bookBigType in the listing
				// records and goes to _BookBigType. The next int, BookByteSize, goes to
				// _BookSmallType.
				int fenlei_id = data.getInteger(tempStartIndex, 4);
				bookMap.put("_BOOKBIGTYPE", fenlei_id);
				tempStartIndex += 4;
				int BookByteSize = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int bookConvertLength = data.getInteger(tempStartIndex, 4);
				bookMap.put("_BOOKCONVERTLENGTH", bookConvertLength);
				tempStartIndex += 4;
				int buyOrNo_Status = data.getInteger(tempStartIndex, 4);
				bookMap.put("_CASHSTATUS", buyOrNo_Status);
				tempStartIndex += 4;
				int bookReferencePrice = data.getInteger(tempStartIndex, 4);
				bookMap.put("_REFERENCEPRICE", bookReferencePrice);
				tempStartIndex += 4;
				int bookPrice = data.getInteger(tempStartIndex, 4);
				bookMap.put("_PRICE", bookPrice);
				tempStartIndex += 4;
				String authorIntroduce = data.getString(tempStartIndex, 64);
				bookMap.put("_AUTHOR", authorIntroduce);
				tempStartIndex += 64;
				String translatorIntroduce = data.getString(tempStartIndex, 64);
				bookMap.put("_TRANSLATOR", translatorIntroduce);
				tempStartIndex += 64;
				String mangazineInfo = data.getString(tempStartIndex, 32);
				bookMap.put("_OTHERINFO", mangazineInfo);
				tempStartIndex += 32;
				String bookAddedTime = data.getString(tempStartIndex, 15);
				bookMap.put("_TIME", bookAddedTime);
				tempStartIndex += 15;
				String bookBoughtTime = data.getString(tempStartIndex, 15);
				bookMap.put("_BUYTIME", bookBoughtTime);
				tempStartIndex += 15;
				String bookPublisher = data.getString(tempStartIndex, 64);
				bookMap.put("_BOOKPUBLLISHER", bookPublisher);
				tempStartIndex += 64;
				String outlineString = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				int bookInfoIntroduceLength = data.getInteger(tempStartIndex, 4);
				bookMap.put("_BOOKINFOINTRODUCELENGTH", bookInfoIntroduceLength);
				tempStartIndex += 4;
				String bookInfoIntroduceContent = data.getString(tempStartIndex, bookInfoIntroduceLength);
				bookMap.put("_BOOKINFOINTRODUCECONTENT", bookInfoIntroduceContent);
				tempStartIndex += bookInfoIntroduceLength;

				// 插入数据库前先判断该书是否已经存在
				Map<String, Object> findMap = dbFactory.queryMap("select _ID,_Name from T_Home_Data where _ID="
						+ _ID);
				// 如果找不到该条数据，插入；找到了，更新
				if (findMap == null) {
					// The lookup above matches _ID alone. A book already cached by a category, a
					// search or the other ranking list is updated in place and gains the tag,
					// instead of getting a second row.
					ContentValues cv = new ContentValues();
					cv.put("_ID", _ID);
					cv.put("_OriginalBookId", originalID);
					cv.put("_Type", operatType);
					cv.put("_ISBN", ISBN);
					cv.put("_RrecomendID", recomendID);
					// The ranking position goes to _RankSortID rather than _SortID, so a category
					// row's own sort value stays as it was when that book also ranks.
					cv.put("_RankSortID", sortID);
					cv.put("_Width", screeWidth);
					cv.put("_Height", screeHeight);
					cv.put("_NewOrOldInWeek", newOrOldInWeek);
					cv.put("_Name", bookName);
					cv.put("_CommonType", commonType);
					cv.put("_BookBigType", fenlei_id);
					cv.put("_BookSmallType", BookByteSize);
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
					cv.put("_ReaderId", userId);
					cv.put("_FreePaiHang", FREEPAIHANGMARK);
					dbFactory.insert("T_Home_Data", null, cv);
				} else {
					// This sets the tag on the matched row. Columns it does not name, such as
					// typeid, _SortID, _PaiHang or _KeyWord, keep their stored values.
					String sql4 = "update T_Home_Data set _OriginalBookId='" + escapeSql(originalID) + "' ,"
							+ "_Type='" + operatType + "' ," + "_ISBN='" + escapeSql(ISBN) + "' ," + "_RrecomendID='"
							+ recomendID + "' ," + "_RankSortID='" + sortID + "' ," + "_Width='" + screeWidth
							+ "' ," + "_Height='" + screeHeight + "' ," + "_NewOrOldInWeek='" + newOrOldInWeek
							+ "' ," + "_Name='" + escapeSql(bookName) + "' ," + "_CommonType='" + commonType + "' ,"
							+ "_BookBigType='" + fenlei_id + "' ," + "_BookSmallType='" + BookByteSize
							+ "' ," + "_BookConvertLength='" + bookConvertLength + "' ," + "_CashStatus='"
							+ buyOrNo_Status + "' ," + "_ReferencePrice='" + bookReferencePrice + "' ,"
							+ "_Price='" + bookPrice + "' ," + "_Author='" + escapeSql(authorIntroduce) + "' ,"
							+ "_Translator='" + escapeSql(translatorIntroduce) + "' ," + "_OtherInfo='" + escapeSql(mangazineInfo)
							+ "' ," + "_Time='" + escapeSql(bookAddedTime) + "' ," + "_BuyTime='" + escapeSql(bookBoughtTime)
							+ "' ," + "_BookPubllisher='" + escapeSql(bookPublisher) + "' ,"
							+ "_BookInfoIntroduceLength='" + bookInfoIntroduceLength + "' ,"
							+ "_BookInfoIntroduceContent='" + escapeSql(bookInfoIntroduceContent) + "' ,"
							+ "_ReaderId='" + escapeSql(userId) + "' ," + "_FreePaiHang='"
							+ FREEPAIHANGMARK + "' " + "where _ID=" + _ID;
					dbFactory.executeUpdate(sql4);
				}

				// 下载排行榜图书缩略图
				HomeBookConvertAction action = new HomeBookConvertAction(getContext());
				Bundle reqSubBookConvert = new Bundle();
				reqSubBookConvert.putString(KEY_USER_ID, userId);
				reqSubBookConvert.putString(KEY_USER_PASSWORD, userPassword);
				reqSubBookConvert.putString(KEY_BOOK_ID, _ID + "");
				ActionResult imageResult = action.doAction(reqSubBookConvert);
				// Cover failures for ranked books are logged under their own message, and the loop
				// continues.
				if (imageResult.returnCode != 0) {
					MyLog.e(HomeDataSubBookAction.class.getName(), "排行书籍封面下载图书失败 "
							+ imageResult.returnMessage);
				}

			}

			dbFactory.close();
		} catch (Exception e) {
			actionResult.returnCode = -1;
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
		}
		return actionResult;
	}

	/**
	 * 首页排行榜取书本数据
	 */
	@Override
	public ActionResult doSortAction(Bundle bundle, int requestNum, int nextStartID) {
		// Follows the same flow as doFreeBookAction, but for the general ranking list. Rows with
		// PAIHANGMARK in _PaiHang are deleted, then fetched books are upserted by _ID with that
		// tag, again using the latest logged-in reader's credentials. The two lists keep their
		// tags in separate columns, so one row can carry both. Deleting either list's rows removes
		// whole rows, and the other list's tag goes with them.
		MyLog.i("wwww", "IntentService is dosortAction...");
		DBFactory dbFactory = getDBFactory();

		try {
			//首先删除表中原来已有的排行榜数据
			String delShowBook = "Delete from T_Home_Data where _PaiHang = "+"'"+PAIHANGMARK +"'";
			dbFactory.executeUpdate(delShowBook);
			// 从数据库中获得最近登录的读者id和密码
			Reader reader = sdu.getLatestLoginReader();
			String userId = reader.userId;
			String userPassword = reader.userPwd;
			ByteBuffer req = new ByteBuffer(57);
			req.addBodyStringValue("DEVICE_ID_PLACEHOLDER", 36);
			if (userId != null && userPassword != null) {
				req.addBodyStringValue(userId, 64);
				req.addBodyStringValue(MD5.getMD5Encode(userPassword), 32);
			} else {
				req.addBodyStringValue("", 64);
				req.addBodyStringValue("", 32);
			}
			req.addBodyIntegerValue(92400, 4);
			// The request differs from the free ranking request in three slots: 17 instead of 16,
			// 1284 in the category slot, and 1 in the slot commented as by year, month or day.
			req.addBodyIntegerValue(17, 4);
			req.addBodyIntegerValue(1106, 4); // 所要获得的返回数据的业务类别
			req.addBodyIntegerValue(1284, 4); // 大类别
			req.addBodyIntegerValue(0, 4); // 种类
			req.addBodyIntegerValue(1, 4); // 按年月日取
			req.addBodyIntegerValue(nextStartID, 4); // 用于翻页显示(开始id)
			req.addBodyIntegerValue(requestNum, 4); // 每次向服务端请求的数目
			req.addBodyIntegerValue(0, 4); // 连接条件数目
			req.addBodyStringValue("", 0); // 查询的书本条件
			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(req.toByteArray());
			actionResult.returnCode = data.getInteger(48, 4);
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}

			int returnLength = data.getInteger(0, 4);
			int returnNum = data.getInteger(4, 4);
			int returnFlush = data.getInteger(8, 4);

			int StillHaveBookOrNo = data.getInteger(52, 4);
			// Offset 56 gives the record count, the same as in every other reply in this class.
			int ReturnBookNum = data.getInteger(56, 4);
			int tempStartIndex = 60;

			for (int i = 0; i < ReturnBookNum; i++) {
				Map<String, Object> bookMap = new HashMap<String, Object>();

				int _ID = data.getInteger(tempStartIndex, 4);
				MyLog.i("yyyy", "_ID ===================================================== " + _ID);

				// Ids from this list are appended to the same idList that doFreeBookAction fills,
				// so entries from both ranking lists mix there.
				idList.add(_ID);
				bookMap.put("_ID", _ID);
				tempStartIndex += 4;
				String originalID = data.getString(tempStartIndex, 64);
				bookMap.put("_ORIGINALBOOKID", originalID);
				tempStartIndex += 64;
				int operatType = data.getInteger(tempStartIndex, 4);
				bookMap.put("_TYPE", operatType);
				tempStartIndex += 4;
				int recomendID = data.getInteger(tempStartIndex, 4);
				bookMap.put("_RRECOMENDID", recomendID);
				tempStartIndex += 4;
				int sortID = data.getInteger(tempStartIndex, 4);
				bookMap.put("_SORTID", sortID);
				tempStartIndex += 4;
				int screeWidth = data.getInteger(tempStartIndex, 4);
				bookMap.put("_WIDTH", screeWidth);
				tempStartIndex += 4;
				int screeHeight = data.getInteger(tempStartIndex, 4);
				bookMap.put("_HEIGHT", screeHeight);
				tempStartIndex += 4;
				int newOrOldInWeek = data.getInteger(tempStartIndex, 1);
				bookMap.put("_NEWOROLDINWEEK", newOrOldInWeek);
				tempStartIndex += 1;
				String ISBN = data.getString(tempStartIndex, 31);
				bookMap.put("_ISBN", ISBN);
				tempStartIndex += 31;
				String bookName = data.getString(tempStartIndex, 64);
				bookMap.put("_NAME", bookName);
				tempStartIndex += 64;
				int commonType = data.getInteger(tempStartIndex, 4);
				bookMap.put("_COMMONTYPE", commonType);
				tempStartIndex += 4;
				int fenlei_id = data.getInteger(tempStartIndex, 4);
				bookMap.put("_BOOKBIGTYPE", fenlei_id);
				tempStartIndex += 4;
				int BookByteSize = data.getInteger(tempStartIndex, 4);
				tempStartIndex += 4;
				int bookConvertLength = data.getInteger(tempStartIndex, 4);
				bookMap.put("_BOOKCONVERTLENGTH", bookConvertLength);
				tempStartIndex += 4;
				int buyOrNo_Status = data.getInteger(tempStartIndex, 4);
				bookMap.put("_CASHSTATUS", buyOrNo_Status);
				tempStartIndex += 4;
				int bookReferencePrice = data.getInteger(tempStartIndex, 4);
				bookMap.put("_REFERENCEPRICE", bookReferencePrice);
				tempStartIndex += 4;
				int bookPrice = data.getInteger(tempStartIndex, 4);
				bookMap.put("_PRICE", bookPrice);
				tempStartIndex += 4;
				String authorIntroduce = data.getString(tempStartIndex, 64);
				bookMap.put("_AUTHOR", authorIntroduce);
				tempStartIndex += 64;
				String translatorIntroduce = data.getString(tempStartIndex, 64);
				bookMap.put("_TRANSLATOR", translatorIntroduce);
				tempStartIndex += 64;
				String mangazineInfo = data.getString(tempStartIndex, 32);
				bookMap.put("_OTHERINFO", mangazineInfo);
				tempStartIndex += 32;
				String bookAddedTime = data.getString(tempStartIndex, 15);
				bookMap.put("_TIME", bookAddedTime);
				tempStartIndex += 15;
				String bookBoughtTime = data.getString(tempStartIndex, 15);
				bookMap.put("_BUYTIME", bookBoughtTime);
				tempStartIndex += 15;
				String bookPublisher = data.getString(tempStartIndex, 64);
				bookMap.put("_BOOKPUBLLISHER", bookPublisher);
				tempStartIndex += 64;
				String outlineString = data.getString(tempStartIndex, 64);
				tempStartIndex += 64;
				int bookInfoIntroduceLength = data.getInteger(tempStartIndex, 4);
				bookMap.put("_BOOKINFOINTRODUCELENGTH", bookInfoIntroduceLength);
				tempStartIndex += 4;
				String bookInfoIntroduceContent = data.getString(tempStartIndex, bookInfoIntroduceLength);
				bookMap.put("_BOOKINFOINTRODUCECONTENT", bookInfoIntroduceContent);
				tempStartIndex += bookInfoIntroduceLength;
				
				//插入数据库前先判断该书是否已经存在
				Map<String, Object> findMap = dbFactory.queryMap("select _ID,_Name from T_Home_Data where _ID="
						+ _ID);
				// 如果找不到该条数据，插入；找到了，更新
				if (findMap == null) {
					// Same rule as the free ranking insert: the ranking position goes to
					// _RankSortID and no typeid is set.
					ContentValues cv = new ContentValues();
					cv.put("_ID", _ID);
					cv.put("_OriginalBookId", originalID);
					cv.put("_Type", operatType);
					cv.put("_ISBN", ISBN);
					cv.put("_RrecomendID", recomendID);
					cv.put("_RankSortID", sortID);
					cv.put("_Width", screeWidth);
					cv.put("_Height", screeHeight);
					cv.put("_NewOrOldInWeek", newOrOldInWeek);
					cv.put("_Name", bookName);
					cv.put("_CommonType", commonType);
					cv.put("_BookBigType", fenlei_id);
					cv.put("_BookSmallType", BookByteSize);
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
					cv.put("_ReaderId", userId);
					cv.put("_PaiHang", PAIHANGMARK);
					dbFactory.insert("T_Home_Data", null, cv);
				} else {
					// The where clause is _ID alone, so every row holding this _ID receives the
					// _PaiHang tag and these values.
					String sql4 = "update T_Home_Data set _OriginalBookId='" + escapeSql(originalID) + "' ,"
							+ "_Type='" + operatType + "' ," + "_ISBN='" + escapeSql(ISBN) + "' ," + "_RrecomendID='"
							+ recomendID + "' ," + "_RankSortID='" + sortID + "' ," + "_Width='" + screeWidth
							+ "' ," + "_Height='" + screeHeight + "' ," + "_NewOrOldInWeek='" + newOrOldInWeek
							+ "' ," + "_Name='" + escapeSql(bookName) + "' ," + "_CommonType='" + commonType + "' ,"
							+ "_BookBigType='" + fenlei_id + "' ," + "_BookSmallType='" + BookByteSize + "' ,"
							+ "_BookConvertLength='" + bookConvertLength + "' ," + "_CashStatus='"
							+ buyOrNo_Status + "' ," + "_ReferencePrice='" + bookReferencePrice + "' ,"
							+ "_Price='" + bookPrice + "' ," + "_Author='" + escapeSql(authorIntroduce) + "' ,"
							+ "_Translator='" + escapeSql(translatorIntroduce) + "' ," + "_OtherInfo='" + escapeSql(mangazineInfo)
							+ "' ," + "_Time='" + escapeSql(bookAddedTime) + "' ," + "_BuyTime='" + escapeSql(bookBoughtTime)
							+ "' ," + "_BookPubllisher='" + escapeSql(bookPublisher) + "' ,"
							+ "_BookInfoIntroduceLength='" + bookInfoIntroduceLength + "' ,"
							+ "_BookInfoIntroduceContent='" + escapeSql(bookInfoIntroduceContent) + "' ,"
							+ "_ReaderId='" + escapeSql(userId) + "' ," + "_PaiHang='" + PAIHANGMARK + "' "
							+ "where _ID=" + _ID;
					dbFactory.executeUpdate(sql4);
				}

				// 下载排行榜图书缩略图
				HomeBookConvertAction action = new HomeBookConvertAction(getContext());
				Bundle reqSubBookConvert = new Bundle();
				reqSubBookConvert.putString(KEY_USER_ID, userId);
				reqSubBookConvert.putString(KEY_USER_PASSWORD, userPassword);
				reqSubBookConvert.putString(KEY_BOOK_ID, _ID + "");
				ActionResult imageResult = action.doAction(reqSubBookConvert);
				if (imageResult.returnCode != 0) {
					MyLog.e(HomeDataSubBookAction.class.getName(), "排行书籍封面下载图书失败 "
							+ imageResult.returnMessage);
				}

			}
			// The factory is closed before the final log line; if anything above throws, the catch
			// closes it instead.
			dbFactory.close();
			MyLog.i("yyyy", "_ID ===============homesortover======================= ");
		} catch (Exception e) {
			actionResult.returnCode = -1;
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
		}
		return actionResult;
	}

	// 转义单引号，使字符串可安全放入SQL字符串字面量
	private static String escapeSql(String value) {
		// Doubles each single quote, which is how SQL writes a quote inside a quoted literal. The
		// text it's becomes it''s, so it cannot end the surrounding literal early. Only single
		// quotes are changed, and a null argument is returned as null. Callers must still wrap the
		// result in quotes themselves.
		return value == null ? null : value.replace("'", "''");
	}
}
