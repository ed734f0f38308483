/*
 * Queues an ebook download locally. It inserts a row keyed by the requested ebook id into
 * T_Reader_Space_Download with the request time, the latest logged-in reader's id and status 0,
 * and refuses an id that already has a row.
 */
package com.zalvanor.android.adc32;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DateUtil;

/**
 * 增加下载电子书
 */
public class AddDownloadEbookTaskAction extends ADCAction {
	public static final String KEY_EBOOK_ID = "ebookId";
	private DateUtil du = new DateUtil();

	public AddDownloadEbookTaskAction(Context context) {
		super(context);
	}

	@Override
	public ActionResult doAction(Bundle params) {
		DBFactory dbFactory = getDBFactory();
		try {
			Reader reader = sdu.getLatestLoginReader();
			// A missing ebookId key reads as 0 and is queued as id 0.
			int id = params.getInt(KEY_EBOOK_ID);
			String requestTime = du
					.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);
			// Counts rows with this _ID, so any count above 0 fails with the "task exists" message
			// and returnCode stays -1.
			long l = dbFactory.getCount("T_Reader_Space_Download",
					"_ID", "_ID=" + id);
			if (l > 0) {
				throw new Exception("该任务已存在");
			}
			ContentValues cv = new ContentValues();
			cv.put("_ID", id);
			cv.put("_RequestTime", requestTime);
			cv.put("_ReaderId", reader.userId);
			cv.put("_Status", 0);
			dbFactory.insert("T_Reader_Space_Download", null, cv);
			// The DB handle is closed on both the success and the failure path; on failure only
			// returnMessage is set.
			dbFactory.close();
			actionResult.returnCode = 0;

		} catch (Exception e) {
			dbFactory.close();
			actionResult.returnMessage = e.getMessage()+"";
		}
		return actionResult;
	}
}
