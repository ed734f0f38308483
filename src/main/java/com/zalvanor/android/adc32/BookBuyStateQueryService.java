/*
 * Runs as an unbound background service that starts a polling thread when created and stops only
 * when the process exits. Every two seconds, while external storage is mounted, doFliterAction
 * reads the rows whose _BuyState is 0 from T_Reader_Space_Cash. It then runs
 * QueryEbookBuyStateAction for each row, with product type 0 and the row's book and reader IDs.
 */
package com.zalvanor.android.adc32;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.thread.AnsyThread;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 查询图书购买状态服务
 * 
 */
public class BookBuyStateQueryService extends Service {

	private AnsyThread thread = null;

	public BookBuyStateQueryService() {

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startTimer();
	}

	private void startTimer() {

		thread = new AnsyThread() {
			@Override
			public void run() {
				// The loop has no exit condition, and an interrupt is only printed, so polling
				// continues until the process ends.
				while (true) {
					// 仅在存储卡已挂载时查询
					String state = Environment.getExternalStorageState();
					boolean bookState = state.equals(Environment.MEDIA_MOUNTED);
					if (bookState) {
						doFliterAction();
					}
					// 休眠时间
					try {
						Thread.sleep(2000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}

	private void doFliterAction() {
		// A new DBFactory is opened on each pass and closed on both the success and failure paths
		// before any server request is made.
		DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		List<Map<String, Object>> listBooks = new ArrayList<Map<String, Object>>();
		try {
			String sqlList = "select _OriginalBookId,_ReaderId,_Source ";
			sqlList += " from T_Reader_Space_Cash ";
			sqlList += " where _BuyState=0 ";
			// If the query throws, listBooks keeps its empty list, so the loop below sends nothing
			// on this pass.
			listBooks = dbFactory.queryList(sqlList);

			dbFactory.close();

		} catch (Exception e) {
			dbFactory.close();
		}

		int i = 0;
		try {
			while (i < listBooks.size()) {
				Map<String, Object> book = listBooks.get(i);
				String readerId = (String) book.get("_READERID");
				Bundle bundle1 = new Bundle();
				bundle1.putString("originalBookId", (String) book.get("_ORIGINALBOOKID"));
				bundle1.putInt("productType", 0);
				bundle1.putString("readerId", readerId);
				QueryEbookBuyStateAction action1 = new QueryEbookBuyStateAction(BookBuyStateQueryService.this);
				ActionResult result1 = action1.doAction(bundle1);
				// The first failed book throws out of the loop, so the books after it are queried
				// on the next pass, two seconds later.
				if (result1.returnCode != 0) {
					throw new Exception("查询电子书购买状态失败 originalBookId=" + (String) book.get("_ORIGINALBOOKID"));
				}
				i = i + 1;
			}
		} catch (Exception e) {
			MyLog.e("BookBuyStateQueryService", "业务交易信息处理失败", e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ending the process here also stops the polling thread, which has no other stop signal.
		System.exit(0);
	}

}
