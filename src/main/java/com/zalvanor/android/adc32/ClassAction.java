/*
 * Downloads the book categories, either all of them or those of one publisher, and replaces the
 * contents of T_Class with them. The reply is parsed at fixed offsets, and a final row with _ID -1
 * holds the sum of all book counts.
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

public class ClassAction extends ADCAction {

	/**
	 * Tag and publisherId are fields, so a call with null params reuses the previous call's
	 * values, which start as 0 and "1024".
	 */
	private int Tag = 0; // 全部0；出版社1
	private String publisherId = "1024";

	public ClassAction(Context context) {
		super(context);
	}

	@Override
	public ActionResult doAction(Bundle params) {
		DBFactory dbFactory = getDBFactory();
		try {
			if (params != null) {
				Tag = params.getInt("Tag");
				// Bundle.getString gives null for a missing key; in that case no publisher id is
				// written for Tag 1.
				publisherId = params.getString("publisherID");
			}
			Reader reader = sdu.getLatestLoginReader();
			ByteBuffer bByteBuffer = new ByteBuffer(55);
			bByteBuffer.addBodyStringValue(IdDataUtil.AndroidId, 36);
			bByteBuffer.addBodyStringValue(reader.userId, 64);
			bByteBuffer.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			// 当前版本号
			bByteBuffer.addBodyIntegerValue(92400, 4);
			// 出版社
			if (Tag == 1) {

				// 出版社id
				if (publisherId != null) {
					// A non-numeric id throws NumberFormatException and ends in the catch.
					int publisher = Integer.parseInt(publisherId);
					bByteBuffer.addBodyIntegerValue(publisher, 4);
				}

				int sameparentid = 99;
				bByteBuffer.addBodyIntegerValue(sameparentid, 4);

			} else if (Tag == 0) {
				bByteBuffer.addBodyIntegerValue(1024, 4);
				bByteBuffer.addBodyIntegerValue(1, 4); // 0:平级 1：下级
														// 2:上级，
														// 8:同级的上级，
														// 9：同级的平级。
			}

			SocketHandler m = new SocketHandler();
			ByteData data = m.sendByteArray(bByteBuffer.toByteArray());
			int returnCode = data.getInteger(48, 4);
			if (returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(returnCode));
			}
			// The category count sits at offset 52, right after the return code at 48, and records
			// start at 56. Each record takes 72 bytes (4-byte id, 64-byte name, 4-byte count), so
			// the second one begins at 128.
			int sum = 56;
			// 分类数量
			int fenlei_count = data.getInteger(sum - 4, 4);

			String sqlDel2 = "delete from T_Class";
			// Old rows are removed only after a zero return code; a failure while parsing leaves
			// only the rows inserted so far.
			dbFactory.executeUpdate(sqlDel2);

			int sumbookCount = 0;
			for (int i = 0; i < fenlei_count; i++) {
				// 分类ID
				int id = data.getInteger(sum, 4);
				sum += 4;
				// 分类名
				String name = data.getString(sum, 64);
				sum += 64;
				// 书本量
				int bookCount = data.getInteger(sum, 4);
				sum += 4;
				sumbookCount = sumbookCount + bookCount;

				ContentValues cv = new ContentValues();
				cv.put("_ID", id);
				cv.put("_Name", name);
				cv.put("_BookCount", bookCount);
				cv.put("_Tag", Tag);
				dbFactory.insert("T_Class", null, cv);

			}

			String qSql = "insert into T_Class (_ID,_Name,_BookCount,_Tag)" + " values " + "('-1','全部书籍','"
					+ sumbookCount + "','" + Tag + "')";

			dbFactory.executeUpdate(qSql);

			dbFactory.close();

		} catch (Exception e) {
			dbFactory.close();
			actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("ClassAction", "分类出错", e);
		}

		return actionResult;
	}

}
