/*
 * Buys one e-book for the last logged-in reader and mirrors the purchase in local tables. doAction
 * first rejects a book already on the reader's shelf. It then writes a T_Reader_Space_Cash row
 * with _BuyState 0 and sends the purchase request through SocketHandler. Only after a zero return
 * code does it set _BuyState to 1, copy the book's T_Group_Shop row onto T_Reader_Space_Shelf and
 * queue a T_Reader_Space_Download row. Any exception along the way lands in one catch, which sets
 * _BuyState to 2 and stores the message in actionResult.
 */
package com.zalvanor.android.adc32;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DateUtil;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;

import java.util.Map;
import java.util.TreeMap;

public class BuyEbookAction extends ADCAction {

	// 书的ID
	public static final String KEY_EBOOK_ID = "ebookId";
	// 购买方式
	public static final String KEY_BUY_TYPE = "buyType";
	// 购买渠道
	public static final String KEY_BUY_CHANNEL = "buyChannel";
	// 购买的数量
	public static final String KEY_SUM = "sum";
	// 开始的序列号
	public static final String KEY_START_SERIAL_NUMBER = "startSerialNumber";
	// 当前的价格
	public static final String KEY_PRICE = "price";
	// 可优惠金额
	public static final String KEY_DISCOUNT_AMOUNT = "discountAmount";

	public static final int DEFAULT_START_SERIAL_NUMBER = 0;
	public static final int BUY_BOOK_TYPE = 1;
	public static final int BUY_CLIENT_MOUTH_TYPE = 2;// 客户书单
	public static final int DEFAULT_BUY_CHANNEL = 0;

	private DateUtil du;

	public BuyEbookAction(Context context) {
		super(context);
		du = new DateUtil();
	}

	@Override
	public ActionResult doAction(Bundle params) {
		DBFactory dbFactory = getDBFactory();
		// Declared before the try so the catch can flag the right book; Bundle.getInt yields 0 for
		// a missing key, so an absent id becomes book 0.
		int eBookId = 0;
		try {

			Reader reader = sdu.getLatestLoginReader();
			Map<String, Integer> versionMap = dbFactory.getVersionMap();
			eBookId = params.getInt(KEY_EBOOK_ID);
			int buyType = params.getInt(KEY_BUY_TYPE);
			int buyChannel = params.getInt(KEY_BUY_CHANNEL);
			int sum = params.getInt(KEY_SUM);
			int startSerialNumber = params.getInt(KEY_START_SERIAL_NUMBER);
			int price = params.getInt(KEY_PRICE);
			int discountAmount = params.getInt(KEY_DISCOUNT_AMOUNT);

			MyLog.d("MyLog", "-------------------------begin--------------------------------");
			MyLog.d("MyLog", "**************书的ID" + eBookId);
			MyLog.d("MyLog", "**************书的buyType" + buyType);
			MyLog.d("MyLog", "**************书的buyChannel" + buyChannel);
			MyLog.d("MyLog", "**************书的sum" + sum);
			MyLog.d("MyLog", "**************书的startSerialNumber" + startSerialNumber);
			MyLog.d("MyLog", "**************书的价格" + price);
			MyLog.d("MyLog", "**************书的discountAmount" + discountAmount);
			MyLog.d("MyLog", "-------------------------end-----------------------------------");

			// ////////////////判断书本的状态////////////////////////////
			long count = dbFactory.getCount("T_Reader_Space_Shelf", "_ID", "_ID=" + eBookId + " and _ReaderId="
					+ DatabaseUtils.sqlEscapeString(reader.userId) + " and _BuyState in (0,1)");
			// Rows in state 0 or 1 both count as bought, so a purchase still pending also blocks a
			// second one; this exception also goes through the catch below.
			if (count > 0) {
				throw new Exception("已经购买了该本电子书");
			}
			// ////////////////增加收藏基础表///////////////////////////////////
			// 取CASH表版本
			int cashVersion = versionMap.get("READER_CASH");

			// cashVersion holds the stored READER_CASH version plus one, e.g. 7 becomes 8, and
			// only the local copy is incremented; a missing READER_CASH entry fails on unboxing
			// before this row is written.
			ContentValues cv = new ContentValues();
			cv.put("_ID", eBookId);
			cv.put("_ReaderId", reader.userId);
			cv.put("_SyncState", 0);
			cv.put("_Version", ++cashVersion);
			// 0 开始网络同步，1网络同步结束
			cv.put("_BuyState", 0);
			cv.put("_RealPrice", price);
			// Inserted before the network call, so a failed request still leaves a row that the
			// catch can mark as 2.
			dbFactory.insert("T_Reader_Space_Cash", null, cv);

			// Body for action code 19 in the order the server reads it: device id, user id and
			// password hash as strings of width 36, 64 and 32, then integers of width 4, except
			// the start serial number, which has width 32.
			ByteBuffer uBuffer = new ByteBuffer(19);
			uBuffer.addBodyStringValue(IdDataUtil.AndroidId, 36);
			uBuffer.addBodyStringValue(reader.userId, 64);
			uBuffer.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			// 当前版本号
			uBuffer.addBodyIntegerValue(92400, 4);
			uBuffer.addBodyIntegerValue(buyType, 4);
			uBuffer.addBodyIntegerValue(buyChannel, 4);
			uBuffer.addBodyIntegerValue(eBookId, 4);
			uBuffer.addBodyIntegerValue(sum, 4);
			uBuffer.addBodyIntegerValue(startSerialNumber, 32);
			uBuffer.addBodyIntegerValue(price, 4);
			uBuffer.addBodyIntegerValue(discountAmount, 4);
			SocketHandler m = new SocketHandler();
			ByteData data = m.sendByteArray(uBuffer.toByteArray());
			// The server status is the 4-byte integer at offset 48 of the reply; anything but 0
			// aborts with the server's message, and a null reply also throws here.
			actionResult.returnCode = data.getInteger(48, 4);
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}
			// ///////////////////////////修改收藏状态////////////////
			String sql = "update T_Reader_Space_Cash" + " set _BuyState=1 where _ID=" + eBookId + " ";
			dbFactory.executeUpdate(sql);
			// ///////////////////////////更新书架信息和下载信息/////////////////////////////////
			String psql = "Select ";
			// The escaped reader id is selected as a literal first column, followed by the shop
			// columns that are copied onto the shelf below.
			psql += DatabaseUtils.sqlEscapeString(reader.userId) + ",_ID,_OriginalBookId,_Name,_ISBN,_Type,_PublisherId,_ClassId,_Author,";
			psql += "_Translator,_Time,_ReferencePrice,_Price,_CashStatus,_DiscountStartTime,";
			psql += "_DiscountEndTime,_OtherInfo,_Note,_TuiJianLevel,_RankingLevel,_IsTuiJian, _IsNew,";
			psql += "_IsScale,_IsFree,_Width,_Height,_BuyTime,_OriginalPublisherName,_ExtendNameType ";
			psql += "From T_Group_Shop ";
			psql += "where _ID=" + eBookId;
			// Case-insensitive keys let the lookups below find each column whatever case queryMap
			// uses for its names.
			Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
			map.putAll(dbFactory.queryMap(psql));

			cv = new ContentValues();
			cv.put("_ReaderId", reader.userId);
			// A missing shop row throws and sends the purchase to state 2, even though the server
			// already accepted it.
			cv.put("_ID", map.get("_ID").toString());
			// A null in any copied column also throws from toString and ends in state 2.
			cv.put("_OriginalBookId", map.get("_OriginalBookId").toString());
			cv.put("_Name", map.get("_Name").toString());
			cv.put("_ISBN", map.get("_ISBN").toString());
			cv.put("_Type", map.get("_Type").toString());
			cv.put("_PublisherId", map.get("_PublisherId").toString());
			cv.put("_ClassId", map.get("_ClassId").toString());
			cv.put("_Author", map.get("_Author").toString());
			cv.put("_Translator", map.get("_Translator").toString());
			cv.put("_Time", map.get("_Time").toString());
			cv.put("_ReferencePrice", map.get("_ReferencePrice").toString());
			cv.put("_Price", map.get("_Price").toString());
			cv.put("_CashStatus", map.get("_CashStatus").toString());
			cv.put("_DiscountStartTime", map.get("_DiscountStartTime").toString());
			cv.put("_DiscountEndTime", map.get("_DiscountEndTime").toString());
			cv.put("_OtherInfo", map.get("_OtherInfo").toString());
			cv.put("_Note", map.get("_Note").toString());
			cv.put("_TuiJianLevel", map.get("_TuiJianLevel").toString());
			cv.put("_RankingLevel", map.get("_RankingLevel").toString());
			cv.put("_IsTuiJian", map.get("_IsTuiJian").toString());
			cv.put("_IsNew", map.get("_IsNew").toString());
			cv.put("_IsScale", map.get("_IsScale").toString());
			cv.put("_IsFree", map.get("_IsFree").toString());
			cv.put("_Width", map.get("_Width").toString());
			cv.put("_Height", map.get("_Height").toString());
			cv.put("_BuyTime", map.get("_BuyTime").toString());
			cv.put("_OriginalPublisherName", map.get("_OriginalPublisherName").toString());
			cv.put("_ExtendNameType", map.get("_ExtendNameType").toString());
			dbFactory.insert("T_Reader_Space_Shelf", null, cv);

			String time = du.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);
			cv = new ContentValues();
			// The download entry starts with status 0 and no packages counted.
			cv.put("_ID", eBookId);
			cv.put("_RequestTime", time);
			cv.put("_ReaderId", reader.userId);
			cv.put("_Status", 0);
			cv.put("_PackageCount", 0);
			cv.put("_RecieveCount", 0);
			dbFactory.insert("T_Reader_Space_Download", null, cv);

			// Closed here on success; the catch closes it on every failure path, even when its own
			// update throws.
			dbFactory.close();
		} catch (Exception e) {
			// Runs for every failure, from the shelf check to the last insert, and marks cash rows
			// with this book id as 2, even rows that already reached 1.
			String sql = "update T_Reader_Space_Cash" + " set _BuyState=2 where _ID=" + eBookId + " ";
			try {
				dbFactory.executeUpdate(sql);
				dbFactory.close();
			} catch (Exception ex) {
				dbFactory.close();
			}
			// An exception without a message is stored as the text "null".
			actionResult.returnMessage = String.valueOf(e.getMessage());
		}

		return actionResult;

	}

}
