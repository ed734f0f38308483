/*
 * Uploads app-use records that are still unsent and returns the server's result. Rows qualify when
 * _IsDataOK=1, _SyncState=0 and _Version is above the stored APP_USER_LOG version. They are packed
 * as fixed-width fields after the device, user and hashed-password header and sent in one socket
 * request. Nothing is sent when no rows match.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.SocketHandler;

import java.util.List;
import java.util.Map;

/**
 *上传app使用记录，即：阅读时长
 *
 */
public class UploadAppUseLogAction extends ADCAction {

	public UploadAppUseLogAction(Context context) {
		super(context);
	}

	@Override
	public ActionResult doAction(Bundle args) {
		DBFactory dbFactory = getDBFactory();
		try{
			// The stored version is a lower bound: only rows with a higher _Version are selected.
			int version = (Integer)dbFactory.getVersionMap().get("APP_USER_LOG");
			String sql = "select _StartTime,_EnterTime,_EndTime,_ReaderId from T_App_Use_Log where _IsDataOK=1 and _Version>"+version+" and _SyncState=0";			
			List<Map<String,Object>> lstAppuselog = dbFactory.queryList(sql);
			if(lstAppuselog.size()>0){
				Reader reader = sdu.getLatestLoginReader();
				ByteBuffer bb = new ByteBuffer(25);
				bb.addBodyStringValue(IdDataUtil.AndroidId,36);// 设备编号
				bb.addBodyStringValue(reader.userId, 64);// 用户id
				bb.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);// 用户密码
				bb.addBodyIntegerValue(92400,4);
				bb.addBodyIntegerValue(lstAppuselog.size(), 4);// 记录条数
				// Each record takes 64+15+15+15 = 109 bytes, so three rows add 327 bytes after the
				// count field. Columns are read back by upper-case keys.
				for(int i=0;i<lstAppuselog.size();i++){
					bb.addBodyStringValue((String)lstAppuselog.get(i).get("_READERID"), 64);// 读者id					
					bb.addBodyStringValue((String)lstAppuselog.get(i).get("_STARTTIME"), 15);// 打开app时间
					bb.addBodyStringValue((String)lstAppuselog.get(i).get("_ENTERTIME"), 15);// 进入阅读的时间
					bb.addBodyStringValue((String)lstAppuselog.get(i).get("_ENDTIME"), 15);// 关闭阅读的时间					
				}				
				SocketHandler sh = new SocketHandler();
				ByteData bd = sh.sendByteArray(bb.toByteArray());
				// The result code sits at byte 48 of the reply. A non-zero code is turned into an
				// exception so that its message ends up in returnMessage.
				actionResult.returnCode = bd.getInteger(48, 4);
				if (actionResult.returnCode != 0) // 判断是否成功获取数据
					throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));						
			}	
			dbFactory.close();
		} catch (Exception e) {
			dbFactory.close();
			actionResult.returnMessage = String.valueOf(e.getMessage());
		}
		return actionResult;
		
	}

}
