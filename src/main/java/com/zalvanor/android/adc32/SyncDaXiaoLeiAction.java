/*
 * Replaces the locally stored publisher and class lists with the lists the server sends. doAction
 * sends the device ID, account, hashed password and protocol version, then checks the reply's
 * return code. It reads two one-byte counts at offsets 60 and 61 and fixed-size entries from
 * offset 62, publishers first and classes right after. Each table is cleared and refilled only
 * when its count is above zero.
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

/**
 * @Title: SyncDaXiaoLeiAction.java
 * @Package com.zalvanor.android.adc32
 * @Description: 同步大小类
 */
public class SyncDaXiaoLeiAction extends ADCAction {

	public SyncDaXiaoLeiAction(Context context) {
		super(context);
	}

	@Override
	public ActionResult doAction(Bundle bundles) {
		DBFactory db = getDBFactory();
		try {
			Reader reader = sdu.getLatestLoginReader();
			ByteBuffer content = new ByteBuffer(37);
			content.addBodyStringValue(IdDataUtil.AndroidId,
					36);// 操作设备phone ID（36）
			content.addBodyStringValue(reader.userId,
					64);// 读者账号
			content.addBodyStringValue(MD5.getMD5Encode(reader.userPwd),
					32);// MD5（读者密码）
			content.addBodyIntegerValue(92400,
					4);// 通信协议版本号（4）
			// The last request field is fixed at 0 rather than taken from the version map.
			content.addBodyIntegerValue(0, 4);
			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(content.toByteArray());
			// The code is kept local, so on failure actionResult.returnCode is not set here; only
			// success sets it, to 0.
			int returnCode = data.getInteger(48, 4);
			if (returnCode != 0) {
				// 抛出异常
				throw new Exception(SocketHandler.getResultMessage(returnCode));
			}
			int length = data.getInteger(56, 4);// 数据长度
			MyLog.i("SyncDaXiaoLeiAction","数据总长度="+length);
			int tempStartIndex = 60+1+1;
			// A data length of 0 or less leaves both tables untouched.
			if (length > 0) {
				//处理数据是否更新,更新则清空数据
				int countDa = data.getInteger(60, 1);// 出版商个数
				// A zero count keeps the existing publisher rows, since the delete runs only
				// inside this branch.
				if (countDa > 0) {
					// 删除原数据
					String deletePublisherSql = "delete from T_Publisher";
					db.executeUpdate(deletePublisherSql);
					tempStartIndex = 60+1+1;
					// Each publisher entry takes 38 bytes: ID (2), name (32), icon file length
					// (4); with 3 publishers the class entries start at 62 + 114 = 176.
					for (int i = 0; i < countDa; i++) {
						// 编号
						int _id = data.getInteger(tempStartIndex, 2, true, true);
						tempStartIndex = tempStartIndex + 2;
						// 名称
						String _name = data.getString(tempStartIndex, 32);
						tempStartIndex = tempStartIndex + 32;
						// 图标文件长度
						int _iconFileLength = data.getInteger(tempStartIndex, 4);
						tempStartIndex = tempStartIndex + 4;
						//插入数据库
						ContentValues PublisherContentValues = new ContentValues();
						PublisherContentValues.put("_ID", _id);
						PublisherContentValues.put("_Name", _name);
						PublisherContentValues.put("_IconFileLength", _iconFileLength);
						db.insert("T_Publisher", null, PublisherContentValues);
					}
				}
				// If no publishers were sent, the class loop starts reading at offset 62.
				int countXiaoLei = data.getInteger(61, 1);// 小类个数
				if (countXiaoLei > 0) {
					// 删除原数据
					String deleteClassSql = "delete from T_Class";
					db.executeUpdate(deleteClassSql);
					// Each class entry takes 36 bytes: ID (2), a second 2-byte ID stored in the
					// _Publisher column, and name (32).
					for (int i = 0; i < countXiaoLei; i++) {
						// 编号
						int _id = data.getInteger(tempStartIndex, 2, true, true);
						tempStartIndex = tempStartIndex + 2;
						// 大类id
						int _BigId = data.getInteger(tempStartIndex, 2, true, true);
						tempStartIndex = tempStartIndex + 2;
						// 名称
						String _name = data.getString(tempStartIndex, 32);
						tempStartIndex = tempStartIndex + 32;
						//插入数据库
						ContentValues classContentValues = new ContentValues();
						classContentValues.put("_ID", _id);
						classContentValues.put("_Name", _name);
						classContentValues.put("_Publisher", _BigId);
						db.insert("T_Class", null, classContentValues);
					}
				}
			}
			actionResult.returnCode = 0;
			db.close();
		} catch (Exception e) {
			db.close();
			actionResult.returnMessage = e.getMessage() + "";
			MyLog.e("SyncDaXiaoLeiAction","同步大小类出错",e);
		}

		return actionResult;
	}
}
