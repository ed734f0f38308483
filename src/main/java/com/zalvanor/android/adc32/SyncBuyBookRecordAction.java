/*
 * Fetches the reader's purchased-book records from the server and mirrors each purchase into the
 * local shelf, download and payment tables. doAction reads the stored BUY_BOOK_RECORD version and
 * sends it through SocketHandler with the device ID, account and hashed password. It then parses
 * the reply as a count followed by variable-length records. For each record it matches the
 * original book ID against both T_Group_Shop and T_Publisher_Shop. For every matching shop _ID not
 * yet on the shelf it copies the shop row into T_Reader_Space_Shelf and adds one
 * T_Reader_Space_Download row and one T_Reader_Space_Cash row. Any exception ends the sync, and
 * its message becomes the result's returnMessage.
 */
package com.zalvanor.android.adc32;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DateUtil;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.SocketHandler;

import java.util.List;
import java.util.Map;

/**
 * @Title: SyncBuyBookRecordAction.java 
 * @Package com.zalvanor.android.adc32 
 * @Description: 同步购买的书籍记录
 */
public class SyncBuyBookRecordAction extends ADCAction {

	/**
	 * Shared formatter for the request time written into each new download row; one instance
	 * serves every record in a call.
	 */
	private DateUtil du = new DateUtil();

	public SyncBuyBookRecordAction(Context context) {
		super(context);
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote so the reader ID can sit inside a quoted SQL literal, e.g.
		// ab'c becomes ab''c; null is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public ActionResult doAction(Bundle bundles) {
		DBFactory db = getDBFactory();
		try {
			Reader reader = sdu.getLatestLoginReader();
			// Unboxing the map entry throws if BUY_BOOK_RECORD has no stored version; the catch
			// below turns that into returnMessage.
			int latestVersion = (Integer) db.getVersionMap().get("BUY_BOOK_RECORD");
			ByteBuffer content = new ByteBuffer(41);
			content.addBodyStringValue(IdDataUtil.AndroidId, 36);//操作设备phone ID（36）
			content.addBodyStringValue(reader.userId, 64);//读者账号
			content.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);//MD5（读者密码）
			content.addBodyIntegerValue(92400, 4);//通信协议版本号（4）
			content.addBodyIntegerValue(latestVersion, 4);//请求记录版本号
			SocketHandler sh = new SocketHandler();
			// The reply is read by absolute byte offsets: the return code at 48, the record count
			// at 52, and records from 60 onward.
			ByteData data = sh.sendByteArray(content.toByteArray());
			// Stored before the check so the caller sees the server's code even when the exception
			// path is taken.
			actionResult.returnCode = data.getInteger(48, 4);
			if (actionResult.returnCode != 0) {
				//抛出异常
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}
			//分析接收到的返回数据
			int _recordCount = data.getInteger(52, 4);//记录个数
			// Each record has 40 fixed bytes plus a name of the length it declares. The fields are
			// SEQ, version and original book ID (4 bytes each), one skipped byte, a skipped 4-byte
			// value, the discount price (4), a skipped 15-byte string, the name length (4) and the
			// name. A first record with a 10-byte name spans 50 bytes, so the next one starts at
			// 110.
			int tempStartIndex = 60;
			int _SEQ, _version, _discountPrice;
			int _bookNameLength;
			
			String _id,_originalBookId;
			for (int i = 0; i < _recordCount; i++) {
				_SEQ = data.getInteger(tempStartIndex, 4);
				tempStartIndex+=4;
				_version = data.getInteger(tempStartIndex, 4);
				tempStartIndex+=4;
				_originalBookId = String.valueOf(data.getInteger(tempStartIndex, 4));
				tempStartIndex+=4;
				// Fields this sync does not store are still read past; the offset must advance by
				// their exact width or every later field and record is misread.
				data.getInteger(tempStartIndex, 1);
				tempStartIndex+=1;
				data.getInteger(tempStartIndex, 4);
				tempStartIndex+=4;
				_discountPrice = data.getInteger(tempStartIndex, 4);
				tempStartIndex+=4;
				data.getString(tempStartIndex, 15);
				tempStartIndex+=15;
				_bookNameLength = data.getInteger(tempStartIndex, 4);
				tempStartIndex+=4;
				// The name is skipped using the length just read, so this advance is what places
				// the next record.
				data.getString(tempStartIndex, _bookNameLength);
				tempStartIndex+=_bookNameLength;
				
				//从团购商店记录中获取book id
				String sqlGroupShopIds = "select _ID from T_Group_Shop where _OriginalBookId="+_originalBookId;
				// The original book ID is the decimal form of the 4-byte value and goes into the
				// query unquoted; one purchase may match several shop rows, and each is handled.
				List<String> listGroupShopIds = db.queryOneFieldList(sqlGroupShopIds, "_ID");
				for (int j = 0; j < listGroupShopIds.size(); j++) {
					_id = listGroupShopIds.get(j);
					// The shelf check looks only at _ID, not at the reader, so a book already
					// shelved under any reader gets no new shelf, download or cash rows.
					if(db.getCount("T_Reader_Space_Shelf", "_ID", "_ID="+_id)==0){
						
						String groupShelfSql = "Select ";
						groupShelfSql +="'"+escapeSql(reader.userId)+"',_ID,_OriginalBookId,_Name,_ISBN,_Type,_PublisherId,_ClassId,_Author,";
						groupShelfSql +="_Translator,_Time,_ReferencePrice,_Price,_CashStatus,_DiscountStartTime,";
						groupShelfSql +="_DiscountEndTime,_OtherInfo,_Note,_TuiJianLevel,_RankingLevel,_IsTuiJian, _IsNew,";
						groupShelfSql +="_IsScale,_IsFree,_Width,_Height,_BuyTime,_OriginalPublisherName,_ExtendNameType ";
						groupShelfSql +="From T_Group_Shop ";
						groupShelfSql +="where _ID="+_id;
						
						// queryMap returns the columns of the selected shop row; _ReaderId is
						// taken from reader.userId rather than from this map.
						Map<String,Object> groupBookMap = db.queryMap(groupShelfSql);
						ContentValues groupBookContentValues = new ContentValues();
						groupBookContentValues.put("_ReaderId", reader.userId);
						// Every copied column is converted with toString, so a null column throws
						// and ends the whole sync. Rows inserted for earlier books stay in place.
						groupBookContentValues.put("_ID",groupBookMap.get("_ID").toString());
						groupBookContentValues.put("_OriginalBookId",groupBookMap.get("_OriginalBookId").toString());
						groupBookContentValues.put("_Name",groupBookMap.get("_Name").toString());
						groupBookContentValues.put("_ISBN",groupBookMap.get("_ISBN").toString());
						groupBookContentValues.put("_Type",groupBookMap.get("_Type").toString());
						groupBookContentValues.put("_PublisherId",groupBookMap.get("_PublisherId").toString());
						groupBookContentValues.put("_ClassId",groupBookMap.get("_ClassId").toString());
						groupBookContentValues.put("_Author",groupBookMap.get("_Author").toString());
						groupBookContentValues.put("_Translator",groupBookMap.get("_Translator").toString());
						groupBookContentValues.put("_Time",groupBookMap.get("_Time").toString());
						groupBookContentValues.put("_ReferencePrice",groupBookMap.get("_ReferencePrice").toString());
						groupBookContentValues.put("_Price",groupBookMap.get("_Price").toString());
						groupBookContentValues.put("_CashStatus",groupBookMap.get("_CashStatus").toString());
						groupBookContentValues.put("_DiscountStartTime",groupBookMap.get("_DiscountStartTime").toString());
						groupBookContentValues.put("_DiscountEndTime",groupBookMap.get("_DiscountEndTime").toString());
						groupBookContentValues.put("_OtherInfo",groupBookMap.get("_OtherInfo").toString());
						groupBookContentValues.put("_Note",groupBookMap.get("_Note").toString());
						groupBookContentValues.put("_TuiJianLevel",groupBookMap.get("_TuiJianLevel").toString());
						groupBookContentValues.put("_RankingLevel",groupBookMap.get("_RankingLevel").toString());
						groupBookContentValues.put("_IsTuiJian",groupBookMap.get("_IsTuiJian").toString());
						groupBookContentValues.put("_IsNew",groupBookMap.get("_IsNew").toString());
						groupBookContentValues.put("_IsScale",groupBookMap.get("_IsScale").toString());
						groupBookContentValues.put("_IsFree",groupBookMap.get("_IsFree").toString());
						groupBookContentValues.put("_Width",groupBookMap.get("_Width").toString());
						groupBookContentValues.put("_Height",groupBookMap.get("_Height").toString());
						groupBookContentValues.put("_BuyTime",groupBookMap.get("_BuyTime").toString());
						groupBookContentValues.put("_OriginalPublisherName",groupBookMap.get("_OriginalPublisherName").toString());
						groupBookContentValues.put("_ExtendNameType",groupBookMap.get("_ExtendNameType").toString());

						db.insert("T_Reader_Space_Shelf", null, groupBookContentValues);
						
						// The request time is taken per inserted book, so books in one sync can
						// carry different times.
						String requesTime = du.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);
						// A fresh download entry starts at status 0 with zero packages expected
						// and received.
						ContentValues groupDownloadContentValues = new ContentValues();
						groupDownloadContentValues.put("_ID", _id);
						groupDownloadContentValues.put("_RequestTime", requesTime);
						groupDownloadContentValues.put("_ReadId", reader.userId);
						groupDownloadContentValues.put("_Status", 0);
						groupDownloadContentValues.put("_PackageCount", 0);
						groupDownloadContentValues.put("_RecieveCount", 0);
						db.insert("T_Reader_Space_Download", null, groupDownloadContentValues);
						
						// The cash row records the purchase as synced and bought (both flags 1),
						// with the server's record version and the discount price as _RealPrice.
						ContentValues groupCashContentValues = new ContentValues();
						groupCashContentValues.put("_ID", _id);
						groupCashContentValues.put("_ReaderId", reader.userId);
						groupCashContentValues.put("_SyncState", 1);
						groupCashContentValues.put("_Version", _version);
						groupCashContentValues.put("_BuyState", 1);
						groupCashContentValues.put("_RealPrice", _discountPrice);
						db.insert("T_Reader_Space_Cash", null, groupCashContentValues);
					}
				}
				
				//从出版商商店记录中获取book id
				String sqlPublisherShopIds = "select _ID from T_Publisher_Shop where _OriginalBookId="+_originalBookId;
				// Same copy as for group-shop matches, against T_Publisher_Shop; a shop _ID
				// inserted by the group loop is already on the shelf and is skipped here.
				List<String> listPublisherShopIds = db.queryOneFieldList(sqlPublisherShopIds, "_ID");
				for (int j = 0; j < listPublisherShopIds.size(); j++) {
					_id = listPublisherShopIds.get(j);
					
					if(db.getCount("T_Reader_Space_Shelf", "_ID", "_ID="+_id)==0){
						
						String publisherShelfSql = "Select ";
						publisherShelfSql +="'"+escapeSql(reader.userId)+"',_ID,_OriginalBookId,_Name,_ISBN,_Type,_PublisherId,_ClassId,_Author,";
						publisherShelfSql +="_Translator,_Time,_ReferencePrice,_Price,_CashStatus,_DiscountStartTime,";
						publisherShelfSql +="_DiscountEndTime,_OtherInfo,_Note,_TuiJianLevel,_RankingLevel,_IsTuiJian, _IsNew,";
						publisherShelfSql +="_IsScale,_IsFree,_Width,_Height,_BuyTime,_OriginalPublisherName,_ExtendNameType ";
						publisherShelfSql +="From T_Publisher_Shop ";
						publisherShelfSql +="where _ID="+_id;
						
						Map<String,Object> publisherBookMap = db.queryMap(publisherShelfSql);
						ContentValues publisherBookContentValues = new ContentValues();
						publisherBookContentValues.put("_ReaderId", reader.userId);
						publisherBookContentValues.put("_ID",publisherBookMap.get("_ID").toString());
						publisherBookContentValues.put("_OriginalBookId",publisherBookMap.get("_OriginalBookId").toString());
						publisherBookContentValues.put("_Name",publisherBookMap.get("_Name").toString());
						publisherBookContentValues.put("_ISBN",publisherBookMap.get("_ISBN").toString());
						publisherBookContentValues.put("_Type",publisherBookMap.get("_Type").toString());
						publisherBookContentValues.put("_PublisherId",publisherBookMap.get("_PublisherId").toString());
						publisherBookContentValues.put("_ClassId",publisherBookMap.get("_ClassId").toString());
						publisherBookContentValues.put("_Author",publisherBookMap.get("_Author").toString());
						publisherBookContentValues.put("_Translator",publisherBookMap.get("_Translator").toString());
						publisherBookContentValues.put("_Time",publisherBookMap.get("_Time").toString());
						publisherBookContentValues.put("_ReferencePrice",publisherBookMap.get("_ReferencePrice").toString());
						publisherBookContentValues.put("_Price",publisherBookMap.get("_Price").toString());
						publisherBookContentValues.put("_CashStatus",publisherBookMap.get("_CashStatus").toString());
						publisherBookContentValues.put("_DiscountStartTime",publisherBookMap.get("_DiscountStartTime").toString());
						publisherBookContentValues.put("_DiscountEndTime",publisherBookMap.get("_DiscountEndTime").toString());
						publisherBookContentValues.put("_OtherInfo",publisherBookMap.get("_OtherInfo").toString());
						publisherBookContentValues.put("_Note",publisherBookMap.get("_Note").toString());
						publisherBookContentValues.put("_TuiJianLevel",publisherBookMap.get("_TuiJianLevel").toString());
						publisherBookContentValues.put("_RankingLevel",publisherBookMap.get("_RankingLevel").toString());
						publisherBookContentValues.put("_IsTuiJian",publisherBookMap.get("_IsTuiJian").toString());
						publisherBookContentValues.put("_IsNew",publisherBookMap.get("_IsNew").toString());
						publisherBookContentValues.put("_IsScale",publisherBookMap.get("_IsScale").toString());
						publisherBookContentValues.put("_IsFree",publisherBookMap.get("_IsFree").toString());
						publisherBookContentValues.put("_Width",publisherBookMap.get("_Width").toString());
						publisherBookContentValues.put("_Height",publisherBookMap.get("_Height").toString());
						publisherBookContentValues.put("_BuyTime",publisherBookMap.get("_BuyTime").toString());
						publisherBookContentValues.put("_OriginalPublisherName",publisherBookMap.get("_OriginalPublisherName").toString());
						publisherBookContentValues.put("_ExtendNameType",publisherBookMap.get("_ExtendNameType").toString());

						db.insert("T_Reader_Space_Shelf", null, publisherBookContentValues);
						
						String requesTime = du.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);
						ContentValues publisherDownloadContentValues = new ContentValues();
						publisherDownloadContentValues.put("_ID", _id);
						publisherDownloadContentValues.put("_RequestTime", requesTime);
						publisherDownloadContentValues.put("_ReadId", reader.userId);
						publisherDownloadContentValues.put("_Status", 0);
						publisherDownloadContentValues.put("_PackageCount", 0);
						publisherDownloadContentValues.put("_RecieveCount", 0);
						db.insert("T_Reader_Space_Download", null, publisherDownloadContentValues);
						
						ContentValues publisherCashContentValues = new ContentValues();
						publisherCashContentValues.put("_ID", _id);
						publisherCashContentValues.put("_ReaderId", reader.userId);
						publisherCashContentValues.put("_SyncState", 1);
						publisherCashContentValues.put("_Version", _version);
						publisherCashContentValues.put("_BuyState", 1);
						publisherCashContentValues.put("_RealPrice", _discountPrice);
						db.insert("T_Reader_Space_Cash", null, publisherCashContentValues);
					}
				}
			}
			// Closed on both paths; the success path closes only after every record has been
			// processed.
			db.close();
		}catch(Exception e){
			db.close();
			// Appending an empty string keeps returnMessage as text even when the exception has no
			// message, in which case it reads "null".
			actionResult.returnMessage = e.getMessage()+"";
		}
		
		// On success returnMessage is left unchanged and returnCode holds the server's 0.
		return actionResult;
	}
}
