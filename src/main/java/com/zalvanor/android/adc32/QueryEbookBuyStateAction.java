/*
 * Asks the socket service whether one book has been bought and, when the reply status is 0,
 * updates local purchase and download rows. The reader's stored password is looked up locally,
 * then hashed and sent with the device id, reader id, product type and book id. Any failure is
 * caught, logged, and reported through actionResult.returnMessage.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;

import java.util.Map;

public class QueryEbookBuyStateAction extends ADCAction {

	private static final String KEY = "QueryEbookBuyStateAction";

	/**
	 * Bundle keys and values read by doAction; KEY_SOURCE and the two source codes are not read
	 * here.
	 */
	public final static int DEFAULT_PRODUCT_TYPE = 0;
	public final static String KEY_PRODUCT_TYPE = "productType";
	public final static String KEY_ORIGINAL_BOOK_ID = "originalBookId";
	public final static String KEY_READER_ID = "readerId";

	public final static int SOURCE_PUBLISHER = 1;
	public final static int SOURCE_GROUP = 0;
	public final static String KEY_SOURCE = "source";

	public QueryEbookBuyStateAction(Context context) {
		super(context);

	}

	@Override
	public ActionResult doAction(Bundle bundle) {
		DBFactory db = getDBFactory();
		try {
			int productType = bundle.getInt(KEY_PRODUCT_TYPE);
			String originalBookId = bundle.getString(KEY_ORIGINAL_BOOK_ID);
			String readerId = bundle.getString(KEY_READER_ID);
			// The stored password for the reader must exist; if no row is found, an exception ends
			// the action before anything is sent.
			String sql = "select _Password"
					+ " from T_Reader_Info where _ID='" + escapeSql(readerId) + "'";
			Map<String, Object> mapUser = db.queryMap(sql);
			if (mapUser == null) {
				throw new Exception("查询账单状态，发现readerId=" + readerId
						+ "不存在");
			}
			String _password = (String) mapUser.get("_PASSWORD");

			// Request body layout: a 36-byte device id, a 64-byte reader id, the 32-byte MD5 of
			// the password, a fixed integer, the 4-byte product type and a 64-byte book id.
			ByteBuffer bb = new ByteBuffer(50);
			bb.addBodyStringValue(IdDataUtil.AndroidId, 36);
			bb.addBodyStringValue(readerId, 64);
			bb.addBodyStringValue(MD5.getMD5Encode(_password), 32);
			bb.addBodyIntegerValue(92400, 4);

			bb.addBodyIntegerValue(productType, 4);
			bb.addBodyStringValue(originalBookId, 64);
			SocketHandler sh = new SocketHandler();
			ByteData bd = sh.sendByteArray(bb.toByteArray());
			actionResult.returnCode = bd.getInteger(48, 4);
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler
						.getResultMessage(actionResult.returnCode));
			} else {
				MyLog.i(KEY, "处理信息 _OriginalBookId=" + originalBookId);
				// The purchase status is read at byte 120 of the reply, after the return code at
				// byte 48.
				int status = bd.getInteger(120, 4);
				MyLog.i(KEY, "处理信息  返回status=" + status);
				// Status 0 marks the cash row as bought and moves matching download rows from
				// status -1 back to 0. The download update matches on book id and status alone.
				if (status == 0) {
					String sql2 = "update T_Reader_Space_Cash set _BuyState=1 ";
					sql2 += " where _OriginalBookId='" + escapeSql(originalBookId) + "' ";
					sql2 += " and _ReaderId='" + escapeSql(readerId) +"'";
					db.executeUpdate(sql2);
					sql2 = "update T_Reader_Space_Download set ";
					sql2 += " _Status=0 ";
					sql2 += " where _OriginalBookId='" + escapeSql(originalBookId)
							+ "' and _Status=-1 ";
					db.executeUpdate(sql2);

				}
			}
			db.close();
		} catch (Exception ee) {
			// The database is closed on both paths, and the exception is logged with its stack
			// trace.
			db.close();
			actionResult.returnMessage = String.valueOf(ee.getMessage());
			MyLog.e(KEY, "查询书籍购买记录失败", ee);
		}
		return actionResult;
	}

	// doubles single quotes so the value stays inside an SQL string literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

}
