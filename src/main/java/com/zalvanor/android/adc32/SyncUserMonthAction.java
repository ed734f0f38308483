/*
 * Pulls the reader's monthly-subscription records newer than the stored READER_MONTH version and
 * inserts the ones not yet held in T_Reader_Month. The reply carries a return code at offset 48, a
 * record count at 52, and fixed-size records from offset 60.
 */
package com.zalvanor.android.adc32;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.SocketHandler;

/**
 * @Title: SyncUserMonthAction.java 
 * @Package com.zalvanor.android.adc32
 * @Description: 同步用户的包月记录
 */
public class SyncUserMonthAction extends ADCAction {

	public SyncUserMonthAction(Context context) {
		super(context);
	}
	@Override
	public ActionResult doAction(Bundle bundles) {
		DBFactory db = getDBFactory();
		try {
			Reader reader = sdu.getLatestLoginReader();
			// Throws on unboxing if no READER_MONTH version is stored; the catch reports it
			// through returnMessage.
			int latestVersion = (Integer) db.getVersionMap().get("READER_MONTH");
			ByteBuffer content = new ByteBuffer(48);
			content.addBodyStringValue(IdDataUtil.AndroidId, 36);//操作设备phone ID（36）
			content.addBodyStringValue(reader.userId, 64);//读者账号
			content.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);//MD5（读者密码）
			content.addBodyIntegerValue(92400, 4);//通信协议版本号（4）
			content.addBodyIntegerValue(latestVersion, 4);//请求记录版本号
			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(content.toByteArray());
			actionResult.returnCode = data.getInteger(48, 4);
			if (actionResult.returnCode != 0) {
				//抛出异常
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}
			//分析接收到的返回数据
			int _recordCount = data.getInteger(52, 4);//记录个数
			// Each record spans 38 bytes (SEQ 4, version 4, start and end times 15 each), so
			// record i starts at 60 + 38 × i, e.g. the third at 136.
			int tempStartIndex = 60;
			int _SEQ, _version;
			String _startTime, _endTime;
			for (int i = 0; i < _recordCount; i++) {
				_SEQ = data.getInteger(tempStartIndex, 4);
				tempStartIndex+=4;
				_version = data.getInteger(tempStartIndex, 4);
				tempStartIndex+=4;
				_startTime = data.getString(tempStartIndex, 15);
				tempStartIndex+=15;
				_endTime = data.getString(tempStartIndex, 15);
				tempStartIndex+=15;
				
				//当包月记录不存在的情况
				if(db.getCount("T_Reader_Month", "_SEQ", "_SEQ="+_SEQ)==0){
					//插入包月记录
					ContentValues vals = new ContentValues();
					// Records are keyed by _SEQ alone: one whose _SEQ already exists is left as
					// stored, even if its version or times differ.
					vals.put("_SEQ", _SEQ);
					// The reader account is what goes into _ReaderId here.
					vals.put("_ReaderId", reader.userId);
					vals.put("_StartTime", _startTime);
					vals.put("_EndTime", _endTime);
					vals.put("_SyncState", 1);
					vals.put("_Version", _version);
					//插入到包月记录表
					db.insert("T_Reader_Month", null, vals);
				}
			}
			db.close();
		}catch(Exception e){
			db.close();
			actionResult.returnMessage = e.getMessage()+"";
		}
		return actionResult;
	}
}
