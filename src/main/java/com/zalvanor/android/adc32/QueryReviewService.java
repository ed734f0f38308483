/*
 * Polls for new ebook reviews in the background: each pass opens the local ebook database and, for
 * every distinct _ID in T_Shop, hands QueryReviewAction a request carrying that ebook's highest
 * stored review id, then sleeps five minutes and starts a new thread for the next pass.
 */
package com.zalvanor.android.adc32;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.thread.AnsyThread;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.Map;

public class QueryReviewService extends Service{
	private AnsyThread thread = null;
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		startTimer();
	}
	
	private void startTimer(){
		thread = new AnsyThread(){
			@Override
			public void run() {
				doQueryTask();
				// 5分钟
				try{
					Thread.sleep(5 * 60 * 1000);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
				// Each pass ends by starting a fresh thread, which replaces the one held in
				// thread.
				startTimer();
			}
		};
		thread.start();
	}
	
	private void doQueryTask(){
		DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		try{
			String sqlTask = "select distinct _ID from T_Shop ";
			for(Map<String, Object> task : dbFactory.queryList(sqlTask)){
				// Any failure here, such as a non-numeric _ID, jumps to the catch and ends the
				// whole pass for all remaining ebooks.
				int _Id = Integer.parseInt(((String)task.get("_ID")));
				// This id is sent as the last review id.
				long maxValue = dbFactory.getMaxValue("T_Review", "_ID", "_EbookId=" + _Id);
				//此处调用服务器
				Bundle reqReview = new Bundle();
				reqReview.putInt(QueryReviewAction.KEY_QUERY_TYPE, QueryReviewAction.LOCAL_EBOOK_TYPE);
				reqReview.putInt(QueryReviewAction.KEY_EBOOK_ID, _Id);
				reqReview.putInt(QueryReviewAction.KEY_REVIEW_TYPE, 0);
				reqReview.putInt(QueryReviewAction.KEY_ORIGINAL_ELEM_ID, 0);
				reqReview.putInt(QueryReviewAction.KEY_LAST_REVIEW_ID, (int)maxValue);
				QueryReviewAction queryReviewAction = new QueryReviewAction(this);
				queryReviewAction.doAction(reqReview);
			}
			dbFactory.close();
		}catch(Exception e){
			dbFactory.close();
			MyLog.e("QueryReviewService", Log.getStackTraceString(e));
		}
	}
}
