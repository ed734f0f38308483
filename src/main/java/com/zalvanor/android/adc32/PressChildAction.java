/*
 * Loads the columns under one publisher. The "publisherID" from args is sent together with the
 * latest login and a sort value. The returned fixed-width column records replace every T_Module
 * row whose _ModuleMark equals that id. Unlike PressAction, it downloads no pictures and does not
 * apply the "tempUser" substitution. Failures are printed, and the inherited actionResult is
 * returned.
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

public class PressChildAction extends ADCAction {

	public PressChildAction(Context context) {
		super(context);
	}

	/**
	 * The bundle must carry "publisherID"; if the key is missing, getInt yields 0, and that 0 is
	 * then sent and used as the mark.
	 */
	@Override
	public ActionResult doAction(Bundle args) {
		DBFactory db = getDBFactory();
		ByteBuffer req = new ByteBuffer(55);
		try {
			int MarkId = args.getInt("publisherID");
			Reader reader = sdu.getLatestLoginReader();
			req.addBodyStringValue(IdDataUtil.AndroidId, 36);
			req.addBodyStringValue(reader.userId, 64);
			req.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);

			req.addBodyIntegerValue(92400, 4);
			// 方式类别ID
			req.addBodyIntegerValue(MarkId, 4);
			// 新闻栏目按照什么顺序排列 默认为0 顺序排列
			req.addBodyIntegerValue(0, 4);
			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(req.toByteArray());

			// The header values at bytes 0, 4 and 8 are only logged.
			int returnLength = data.getInteger(0, 4);
			MyLog.d("MyLog",
					"HomeDataTotalAction returnLength is  = " + returnLength);

			int returnNum = data.getInteger(4, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnNum is = " + returnNum);

			int returnFlush = data.getInteger(8, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnFlush is = "
					+ returnFlush);

			int returnCode = data.getInteger(48, 4);
			MyLog.d("MyLog",
					"HomeDataTotalAction actionResult.returnCode is = "
							+ returnCode);

			// The exception is raised before the delete, so this publisher's existing rows survive
			// a server error.
			if (returnCode != 0) {
				throw new Exception(
						SocketHandler.getResultMessage(returnCode));
			}

			int mes_count = data.getInteger(52, 4);
			MyLog.d("MyLog", "mes_count = " + mes_count);
			int tempIndex = 56;

			// Deleting and inserting with the same MarkId means a repeat call replaces this
			// publisher's rows rather than adding copies.
			String sqlDel2 = "delete from T_Module where _ModuleMark=" + MarkId;
			db.executeUpdate(sqlDel2);
			// Same 336-byte record layout as PressAction. With three records, for example, the
			// loop reads bytes 56 up to 56 + 3 × 336 = 1064.
			for (int i = 0; i < mes_count; i++) {
				int lanmu = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				MyLog.d("MyLog", "lanmu = " + lanmu);

				String lanmu_name = data.getString(tempIndex, 64);
				tempIndex = tempIndex + 64;
				MyLog.d("MyLog", "lanmu_name = " + lanmu_name);

				String lanmu_title = data.getString(tempIndex, 256);
				tempIndex = tempIndex + 256;
				MyLog.d("MyLog", "lanmu_title = " + lanmu_title);

				int lanmu_type = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				MyLog.d("MyLog", "lanmu_type = " + lanmu_type);

				int lanmu_status = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				MyLog.d("MyLog", "lanmu_status = " + lanmu_status);

				int lanmu_picId = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				MyLog.d("MyLog", "lanmu_picId = " + lanmu_picId);

				ContentValues cv = new ContentValues();
				cv.put("_ID", lanmu);
				cv.put("_ModuleName", lanmu_name);
				cv.put("_ModuleTitle", lanmu_title);
				cv.put("_ModuleType", lanmu_type);
				cv.put("_ModuleStatus", lanmu_status);
				cv.put("_ModulePicID", lanmu_picId);
				cv.put("_ModuleMark", MarkId);

				// Every row stores MarkId as _ModuleMark, so the next call's delete finds them
				// all.
				db.insert("T_Module", null, cv);

			}

			db.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return actionResult;
	}

}
