/*
 * Wraps AsyncTask.execute so a rejected submission or a second start of the same task is logged
 * and swallowed; the task then does not run and the caller gets no signal.
 */
package com.zalvanor.android.pdfreader;

import android.os.AsyncTask;

import com.mivizo.android.common.MyLog;

import java.util.concurrent.RejectedExecutionException;

/**
 * 后台任务：safeExecute 启动时若任务已启动过或线程池拒绝，只记日志，不让翻页中断
 */
public abstract class SafeAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	@SafeVarargs
	public final void safeExecute(Params... params) {
		try {
			execute(params);
		} catch (RejectedExecutionException e) {
			MyLog.e("SafeAsyncTask", "任务被拒绝", e);
		} catch (IllegalStateException e) {
			MyLog.e("SafeAsyncTask", "任务已启动过", e);
		}
	}
}
