/*
 * Resets an existing download task in T_Reader_Space_Download so the ebook is fetched again from
 * scratch. It checks that a task row exists for the id, deletes the partly downloaded .US file,
 * then zeroes the package count, receive count and status and stamps a new request time.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DateUtil;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;

public class ReStartDownloadEbookTaskAction extends ADCAction{

	private DateUtil du = new DateUtil();
	public static final String KEY_EBOOK_ID = "ebookId";
	public ReStartDownloadEbookTaskAction(Context context) {
		super(context);
	}
	
	public ActionResult doAction(Bundle bundle) {
		DBFactory dbFactory = getDBFactory();
		try{
			Reader reader = sdu.getLatestLoginReader();
			int ebookId = bundle.getInt(KEY_EBOOK_ID);
			String time = du.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);
			// A missing bundle id gives 0 from getInt. With no matching row, the action fails with
			// a message and no file is touched.
			if(dbFactory.getCount("T_Reader_Space_Download", "_ID", "_ID=" + ebookId) <= 0){
				throw new Exception("当前任务不存在");
			}
			//删除书籍下载文件（覆盖下载）
			File file = new File(SDCardUtil.APP_FORDER_PATH + "/downloads/" + ebookId + ".US");
			if(file.exists()){
				file.delete();
			}
			// The counters go back to 0 together with the file deletion above, so the stored
			// progress matches an empty download.
			String sql = "update T_Reader_Space_Download set ";
			sql += " _RequestTime='" + time + "', ";
			sql += " _PackageCount=0, ";
			sql += " _RecieveCount=0, ";
			sql += " _Status=0 ";
			sql += " where _ID=" + ebookId;
			dbFactory.executeUpdate(sql);
			dbFactory.close();
			// returnCode is set here only on the success path.
			actionResult.returnCode = 0;
	  	}catch(Exception e){
	  		dbFactory.close();
	  		actionResult.returnMessage = String.valueOf(e.getMessage());
	  	}
	  	return actionResult;
	}

	
}
