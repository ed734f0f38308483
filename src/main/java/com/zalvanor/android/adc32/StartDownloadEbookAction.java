/*
 * Resumes a paused ebook download by moving its T_Reader_Space_Download row from status 5 to
 * status 1. The result reports code 0 on success or carries the error message on failure.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DateUtil;

/**
 * 下载电子书  Action
 */
public class StartDownloadEbookAction extends ADCAction
{
	public final static String KEY_EBOOK_ID = "ebookId";                       // 书架ID
	
	private int currentPackageIndex = 0;
	private int ebookFileLength = 0;
	private int packageCount = 0;
	private long startMillisTime = 0;
	private DateUtil du = new DateUtil();
	

	public StartDownloadEbookAction(Context context)
	{
		super(context);
	}
	
	@Override
	public ActionResult doAction(Bundle bundle)
	{
		DBFactory dbFactory = getDBFactory();
		try
		{
			// Bundle.getInt gives 0 when the key is absent.
			int ebookId = bundle.getInt(KEY_EBOOK_ID);
			
			//查看下载状态更改  继续下载
			if(dbFactory.getCount("T_Reader_Space_Download", "_ID", "_ID=" + ebookId + " and _Status=5") == 0)
			{
				// Thrown when no row has this _ID with _Status=5, so only paused tasks can be
				// resumed.
				throw new Exception("不存在暂停的电子书" + ebookId + "下载任务");
			}
			
			String sql = "update T_Reader_Space_Download set _Status=1"  + " where _ID=" + ebookId;
			dbFactory.executeUpdate(sql);
			dbFactory.close();
			actionResult.returnCode = 0;
		}
		catch (Exception e)
		{
			// Closes the database on the failure path too.
			dbFactory.close();
			// String.valueOf stores "null" rather than null when the exception has no message.
			actionResult.returnMessage = String.valueOf(e.getMessage());
		}
		
		return actionResult;
		
	}
	
}
