/*
 * Fetches one or more pages of e-book listings from a socket service and stores each listed book
 * in the local database. doAction reads the query from the Bundle and calls downloadPackage
 * repeatedly with the same arguments until the reply's state field is 1. downloadPackage builds a
 * fixed-layout request, reads the reply by byte offset, and inserts rows into T_Shop for books not
 * yet stored. For books whose cash status is 1 it also adds shelf, cash and download rows. It then
 * runs EbookCoverAction for each accepted book.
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

import java.util.Map;
import java.util.TreeMap;

public class QueryEbookAction extends ADCAction {

	public final static int DEAULT_START_ID = 0;
	public final static int ALL_PUBLISHER = 0;
	public final static int ALL_CLASS = 0;

	private static final String KEY = "QueryEbookAction";
	/**
	 * Query type codes are written unchanged into the request's query-type field; the values are
	 * not contiguous, with 3 and 8 absent.
	 */
	public final static int JINGPIN_QUERY_TYPE = 1;
	public final static int FENLEI_QUERY_TYPE = 2;
	public final static int KEYWORDS_QUERY_TYPE = 4;
	public final static int RANKING_QUERY_TYPE = 5;
	public final static int SCALE_QUERY_TYPE = 6;
	public final static int YIJING_BUY_TYPE = 7;
	public final static int ZHUANTI_QUERY_TYPE = 9;
	public final static int CLASS_RELATIVE_BUY_TYPE = 10;
	/**
	 * Bundle keys read by doAction; a missing int key reads as 0 and a missing keyWords key as
	 * null.
	 */
	public final static String KEY_QUERY_TYPE = "queryType";
	public final static String KEY_BOOK_TYPE = "bookType";
	public final static String KEY_PUBLISHER_ID = "publisherId";
	public final static String KEY_CLASS_ID = "classId";
	public final static String KEY_BOOK_START_ID = "bookStartId";
	public final static String KEY_RESULT_COUNT = "resultCount";
	public final static String KEY_ZHUANTI_ID = "zhuantiId";
	public final static String KEY_KEYWORDS = "keyWords";

	/**
	 * Values for the KEY_BOOK_TYPE entry.
	 */
	public final static int QIKAN_BOOK_TYPE = 1;
	public final static int XIAOSHUO_BOOK_TYPE = 0;

	/**
	 * Overwritten from the Bundle at the start of each doAction, so the initial value only holds
	 * before the first call.
	 */
	private int queryType = ALL_PUBLISHER;

	public QueryEbookAction(Context context) {
		super(context);

	}

	@Override
	public ActionResult doAction(Bundle bundle) {

		DBFactory db = getDBFactory();
		db.DebugAble = true;
		try {
			Reader reader = sdu.getLatestLoginReader();
			queryType = bundle.getInt(KEY_QUERY_TYPE);
			int bookType = bundle.getInt(KEY_BOOK_TYPE);
			int publisherId = bundle.getInt(KEY_PUBLISHER_ID);
			int classId = bundle.getInt(KEY_CLASS_ID);
			int bookStartId = bundle.getInt(KEY_BOOK_START_ID);
			int resultCount = bundle.getInt(KEY_RESULT_COUNT);
			int zhuantiId = bundle.getInt(KEY_ZHUANTI_ID);
			String keyWords = bundle.getString(KEY_KEYWORDS);
			// Each pass sends an identical request, and the loop ends only when the returned state
			// is 1. A nonzero return code or a malformed reply throws out of the loop into the
			// catch below.
			while (true) {
				int rlt = downloadPackage(db, reader.userId, reader.userPwd,
						queryType, bookType, publisherId, classId,
						bookStartId, resultCount, zhuantiId, keyWords);
				if (rlt == 1) {
					break;
				}
			}
			// The database is closed on both the normal and the exception path before actionResult
			// is returned.
			db.close();
		} catch (Exception ee) {
			db.close();
			// String.valueOf turns a null exception message into the text "null" rather than
			// leaving returnMessage null.
			actionResult.returnMessage = String.valueOf(ee.getMessage());
		}
		return actionResult;
	}

	/**
	 * Sends one query and stores the records from the reply, returning the reply's state word.
	 * Throws when the return code is nonzero or when a record count or note length is invalid.
	 */
	private int downloadPackage(DBFactory db, String userId, String userPwd,
			int queryType, int bookType, int publisherId, int classId,
			int bookStartId, int resultCount, int zhuantiId, String keyWords)
			throws Exception {
		ByteBuffer bb = new ByteBuffer(8);
		// Request body layout: a 36-byte device id, a 64-byte user id and the 32-byte MD5 of the
		// password. Then come eight 4-byte integers in a fixed order, and the keywords last with
		// no fixed width.
		bb.addBodyStringValue(IdDataUtil.AndroidId, 36);
		bb.addBodyStringValue(userId, 64);
		bb.addBodyStringValue(MD5.getMD5Encode(userPwd), 32);
		bb.addBodyIntegerValue(92400, 4);
		bb.addBodyIntegerValue(queryType, 4);
		bb.addBodyIntegerValue(bookType, 4);
		bb.addBodyIntegerValue(publisherId, 4);
		bb.addBodyIntegerValue(classId, 4);
		bb.addBodyIntegerValue(bookStartId, 4);
		bb.addBodyIntegerValue(resultCount, 4);
		bb.addBodyIntegerValue(zhuantiId, 4);
		bb.addBodyStringValue(keyWords);
		SocketHandler sh = new SocketHandler();
		ByteData bd = sh.sendByteArray(bb.toByteArray());
		// The reply's return code sits at byte 48; any value other than 0 is turned into an
		// exception carrying the SocketHandler message.
		actionResult.returnCode = bd.getInteger(48, 4);
		if (actionResult.returnCode != 0) {
			throw new Exception(
					SocketHandler.getResultMessage(actionResult.returnCode));
		} else {
			// After the return code come the state at byte 52 and the record count at byte 56, so
			// the first record starts at byte 60.
			int state = bd.getInteger(48 + 4, 4);
			int tempIndex = 48 + 8;
			int resultLength = bd.getInteger(tempIndex, 4);
			tempIndex += 4;
			// A negative count is rejected. A count of 0 skips the loop and just returns the
			// state.
			if (resultLength < 0) {
				throw new Exception("invalid result length: " + resultLength);
			}
			// Each record has 470 fixed bytes followed by a note of variable length. For a record
			// starting at 60, the note length field is at 526 and the note begins at 530.
			for (int i = 0; i < resultLength; i++) {
				int _id = bd.getInteger(tempIndex, 4);
				tempIndex += 4;

				String _originalBookId = bd.getString(tempIndex, 64);
				tempIndex += 64;
				MyLog.i(KEY, "_originalBookId=" + _originalBookId);
				int _busiType = bd.getInteger(tempIndex, 4);
				tempIndex += 4;
				int _tuijianLevel = bd.getInteger(tempIndex, 4);
				tempIndex += 4;
				int _rankingLevel = bd.getInteger(tempIndex, 4);
				tempIndex += 4;
				int _width = bd.getInteger(tempIndex, 4);
				tempIndex += 4;
				int _height = bd.getInteger(tempIndex, 4);
				tempIndex += 4;
				int _isNew = bd.getInteger(tempIndex, 1);
				tempIndex += 1;
				String _isbn = bd.getString(tempIndex, 31);
				tempIndex += 31;
				String _name = bd.getString(tempIndex, 64);
				tempIndex += 64;
				int _type = bd.getInteger(tempIndex, 4);
				tempIndex += 4;
				int _publisherId = bd.getInteger(tempIndex, 4);
				tempIndex += 4;
				MyLog.i(KEY, "tempStartIndex=" + tempIndex + "\t_publisherId=" + _publisherId);
				int _classId = bd.getInteger(tempIndex, 4);
				tempIndex += 4;
				MyLog.i(KEY, "tempStartIndex=" + tempIndex + "\t_classId=" + _classId);
				// 4 bytes not used by the client
				tempIndex += 4;
				int _cashStatus = bd.getInteger(tempIndex, 4);

				tempIndex += 4;
				MyLog.i(KEY, "_cashStatus=" + _cashStatus);
				int _referencePrice = bd.getInteger(tempIndex, 4);
				tempIndex += 4;
				int _price = bd.getInteger(tempIndex, 4);
				tempIndex += 4;
				String _author = bd.getString(tempIndex, 64);
				tempIndex += 64;
				String _translator = bd.getString(tempIndex, 64);
				tempIndex += 64;
				String _otherInfo = bd.getString(tempIndex, 32);
				tempIndex += 32;
				String _time = bd.getString(tempIndex, 15);
				tempIndex += 15;
				String _buyTime = bd.getString(tempIndex, 15);
				tempIndex += 15;
				String _originalPublisherName = bd.getString(tempIndex, 64);
				tempIndex += 64;
				int _noteLength = bd.getInteger(tempIndex, 4);
				tempIndex += 4;
				// The second test catches int overflow: with tempIndex 530 and a note length near
				// Integer.MAX_VALUE the sum wraps negative and is rejected.
				if (_noteLength < 0
						|| tempIndex + _noteLength < tempIndex) {
					throw new Exception("invalid note length: " + _noteLength);
				}
				if (_noteLength > 0) {
					// the whole note has to be inside the received data
					bd.getInteger(tempIndex + _noteLength - 1, 1);
				}

				// tempIndex now points at the next record. With a note length of 10, a record
				// starting at 60 ends at 540.
				String _note = bd.getString(tempIndex, _noteLength);
				tempIndex += _noteLength;
				// Records with another business type are skipped only after all their bytes are
				// consumed, so the offsets of later records stay aligned. Skipped records are
				// neither stored nor passed to the cover action.
				if (_busiType != 1) {
					continue;
				}

				// Derived flags: tuijian level 5 gives _IsTuiJian 1 and _isJingPin 0, and level 11
				// sets both. A reference price of 500 with a price of 800 gives _IsScale 1, and a
				// reference price of 0 gives _IsFree 1.
				int _isTuiJian = (_tuijianLevel > 0 ? 1 : 0);
				int _isScale = (_referencePrice < _price ? 1 : 0);
				int _isFree = (_referencePrice == 0 ? 1 : 0);
				int isJingPin = (_tuijianLevel > 10 ? 1 : 0);
				// A row is inserted only when none exists for this _ID and reader, and existing
				// rows are never updated. The shelf, cash and download inserts below happen only
				// inside this branch, so they run only the first time a book is seen.
				if (db
						.getCount("T_Shop", "_ID",
								"_ID=" + _id + " and _ReaderId='"
										+ escapeSql(userId) + "'") == 0) {
					ContentValues cv = new ContentValues();
					cv.put("_ID", _id);
					cv.put("_OriginalBookId", _originalBookId);
					cv.put("_Name", _name);
					cv.put("_Type", _type);
					cv.put("_ISBN", _isbn);
					cv.put("_ClassId", _classId);
					cv.put("_Author", _author);
					cv.put("_Translator", _translator);
					cv.put("_PublisherId", _publisherId);
					cv.put("_Time", _time);
					cv.put("_ReferencePrice", _referencePrice);
					cv.put("_Price", _price);
					cv.put("_CashStatus", _cashStatus);
					cv.put("_OtherInfo", _otherInfo);
					cv.put("_Note", _note);
					cv.put("_TuiJianLevel", _tuijianLevel);
					cv.put("_RankingLevel", _rankingLevel);
					cv.put("_IsTuiJian", _isTuiJian);
					cv.put("_IsNew", _isNew);
					cv.put("_IsScale", _isScale);
					cv.put("_IsFree", _isFree);
					cv.put("_isJingPin", isJingPin);
					cv.put("_Width", _width);
					cv.put("_Height", _height);
					cv.put("_BuyTime", _buyTime);
					cv.put("_OriginalPublisherName", _originalPublisherName);

					cv.put("_ReaderId", userId);
					db.insert("T_Shop", null, cv);

					if (_cashStatus == 1) {
						if (db
								.getCount("T_Reader_Space_Shelf", "_ID",
										"_ID=" + _id + " and _ReaderId='"
												+ escapeSql(userId) + "'") == 0) {
							// The shelf row is copied back from the T_Shop row just inserted,
							// which also picks up _ExtendNameType, a column this method never
							// sets.
							String sql = "Select ";
							sql += "'" + escapeSql(userId)
									+ "',_ID,_OriginalBookId,_Name,_ISBN,_Type,_PublisherId,_ClassId,_Author,";
							sql += "_Translator,_Time,_ReferencePrice,_Price,_CashStatus,";
							sql += "_OtherInfo,_Note,_TuiJianLevel,_RankingLevel,_IsTuiJian, _IsNew,";
							sql += "_IsScale,_IsFree,_Width,_Height,_BuyTime,_OriginalPublisherName,_ExtendNameType ";
							sql += "From T_Shop ";
							sql += "where _ID=" + _id + " and _ReaderId='"
									+ escapeSql(userId) + "'";

							// The case-insensitive TreeMap lets the mixed-case lookups below match
							// keys whatever case queryMap returns them in.
							Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
							map.putAll(db.queryMap(sql));
							ContentValues cv2 = new ContentValues();
							cv2.put("_ReaderId", userId);
							cv2.put("_Mode", 0);
							cv2.put("_PageCount", 0);
							cv2.put("_CurrentPageNo", 0);
							cv2.put("_ID", map.get("_ID").toString());
							cv2.put("_OriginalBookId", map.get("_OriginalBookId")
									.toString());
							cv2.put("_Name", map.get("_Name").toString());
							cv2.put("_ISBN", map.get("_ISBN").toString());
							cv2.put("_Type", map.get("_Type").toString());
							cv2.put("_PublisherId", map
									.get("_PublisherId").toString());
							cv2.put("_ClassId", map.get("_ClassId")
									.toString());
							cv2.put("_Author", map.get("_Author")
									.toString());
							cv2.put("_Translator", map.get("_Translator")
									.toString());
							cv2.put("_Time", map.get("_Time").toString());
							cv2.put("_ReferencePrice", map.get(
									"_ReferencePrice").toString());
							cv2.put("_Price", map.get("_Price").toString());
							cv2.put("_CashStatus", map.get("_CashStatus")
									.toString());
							cv2
									.put("_OtherInfo", map.get("_OtherInfo")
											.toString());
							cv2.put("_Note", map.get("_Note").toString());
							cv2.put("_TuiJianLevel", map.get(
									"_TuiJianLevel").toString());
							cv2.put("_RankingLevel", map.get(
									"_RankingLevel").toString());
							cv2.put("_IsTuiJian", map.get("_IsTuiJian")
									.toString());
							cv2.put("_IsNew", map.get("_IsNew").toString());
							cv2.put("_IsScale", map.get("_IsScale")
									.toString());
							cv2.put("_IsFree", map.get("_IsFree")
									.toString());
							cv2.put("_Width", map.get("_Width").toString());
							cv2.put("_Height", map.get("_Height")
									.toString());
							cv2.put("_BuyTime", map.get("_BuyTime")
									.toString());
							cv2.put("_OriginalPublisherName", map.get("_OriginalPublisherName")
									.toString());
							cv2.put("_ExtendNameType", map.get("_ExtendNameType").toString());
							// The shelf row starts as not deleted, with mode, page count and
							// current page all 0.
							cv2.put("_IsDeleted", 0);
							db.insert("T_Reader_Space_Shelf", null, cv2);
						}
						// Cash rows are keyed by original book id and reader, not by _ID. A row
						// already present for that book, from any listing, blocks a new one.
						if (db
								.getCount("T_Reader_Space_Cash", "_OriginalBookId",
										"_OriginalBookId='" + escapeSql(_originalBookId)
												+ "' and _ReaderId='" + escapeSql(userId)
												+ "'") == 0) {
							ContentValues cv3 = new ContentValues();
							cv3.put("_OriginalBookId", _originalBookId);
							cv3.put("_OriginalBookName", _name);
							cv3.put("_ReaderId", userId);
							cv3.put("_SyncState", 0);
							cv3.put("_Version", 0);
							cv3.put("_BuyState",1);
							cv3.put("_RealPrice", 0);
							cv3.put("_Source", 0);
							db.insert("T_Reader_Space_Cash", null, cv3);
						}
						// Download rows are keyed by _ID, original book id and reader. A new row
						// records the request time and starts with status and all counters at 0.
						if (db.getCount("T_Reader_Space_Download", "_ID",
								"_ID=" + _id + " and _OriginalBookId='"
										+ escapeSql(_originalBookId) + "' and _ReaderId='"
										+ escapeSql(userId) + "'") == 0) {
							DateUtil du = new DateUtil();
							String time = du
									.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);
							ContentValues cv4 = new ContentValues();
							cv4.put("_ID", _id);
							cv4.put("_OriginalBookId", _originalBookId);
							cv4.put("_RequestTime", time);
							cv4.put("_ReaderID", userId);
							cv4.put("_Status", 0);
							cv4.put("_PackageCount", 0);
							cv4.put("_RecieveCount", 0);
							cv4.put("_FileLength", 0);
							cv4.put("_ConverIndex", 0);
							cv4.put("_ConvertLength", 0);
							cv4.put("_TimeLength", 0);
							db.insert("T_Reader_Space_Download", null, cv4);
						}
					}
				}

				// The cover action runs for every accepted record, including books already in
				// T_Shop, and its result is ignored.
				EbookCoverAction ebookCoverAction = new EbookCoverAction(
						getContext());
				Bundle ecab = new Bundle();
				ecab.putInt("ebookId", _id);
				ebookCoverAction.doAction(ecab);
			}

			// doAction stops looping only when this value is 1.
			return state;
		}
	}

	// doubles single quotes so the value stays inside an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
