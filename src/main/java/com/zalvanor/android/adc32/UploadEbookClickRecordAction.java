/*
 * Uploads unsent e-book click records and returns the server's result. It selects rows with
 * _SyncState=0 and a _Version above the stored EBOOK_CLICK_RECORD version. It writes the same
 * device, user and hashed-password header as the app-use upload, then one fixed-width record per
 * row, and checks the reply code. No request is made when nothing matches.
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
 *上传电子书阅读记录
 *
 */
public class UploadEbookClickRecordAction extends ADCAction {

	public UploadEbookClickRecordAction(Context context) {
		super(context);
	}

	@Override
	public ActionResult doAction(Bundle args) {
		DBFactory dbFactory = getDBFactory();
		try{
			// The reader is fetched before the query, so a failure here ends the action before the
			// database is read, and its message goes to returnMessage.
			Reader reader=sdu.getLatestLoginReader();
			int version = (Integer)dbFactory.getVersionMap().get("EBOOK_CLICK_RECORD");
			String sql = "select _ID,_Source,_Time,_ReaderId from T_Ebook_Click_Record where _SyncState=0 and _Version>"+version+"";			
			List<Map<String,Object>> lstEbookClickRecord = dbFactory.queryList(sql);		
			if(lstEbookClickRecord.size()>0){
				ByteBuffer bb = new ByteBuffer(49);
				bb.addBodyStringValue(IdDataUtil.AndroidId,36);// 设备编号
				bb.addBodyStringValue(reader.userId, 64);// 用户id	
				bb.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);// 用户密码
				bb.addBodyIntegerValue(92400, 4);
				bb.addBodyIntegerValue(lstEbookClickRecord.size(), 4);//记录条数
				for (int i = 0; i < lstEbookClickRecord.size(); i++) {
					Map<String,Object> map = lstEbookClickRecord.get(i);
					String source = (String)map.get("_SOURCE");
					// _ID comes back as a string and is parsed to int. A non-numeric value throws
					// NumberFormatException, which the outer catch stores in returnMessage, and no
					// request is sent.
					int bookId = Integer.parseInt((String)map.get("_ID"));
					String readerId = (String)map.get("_READERID");
					String time = (String)map.get("_TIME");
					// Each record is 64+2+15+4 = 85 bytes: reader id, source, time, then book id.
					bb.addBodyStringValue(readerId,64);
					bb.addBodyStringValue(source, 2);					
					bb.addBodyStringValue(time, 15);
					bb.addBodyIntegerValue(bookId, 4);				
				}
				SocketHandler sh = new SocketHandler();
				ByteData bd = sh.sendByteArray(bb.toByteArray());
				// A non-zero code at byte 48 becomes an exception whose message is stored.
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
