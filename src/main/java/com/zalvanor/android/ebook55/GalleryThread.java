/*
 * AsyncTask that, once started, hands the incoming and outgoing page views to the subclass's
 * onComplete on the UI thread. start sets the running flag, then executes with a count and a
 * period. The background step stores both values and publishes one progress update, and that
 * update triggers onComplete. stop clears the flag and cancels the task.
 */
package com.zalvanor.android.ebook55;

import android.os.AsyncTask;

public abstract class GalleryThread extends AsyncTask<Object, Object, Object> {

	private volatile boolean doRunning = false;
	private int actionIndex = 0;
	private int requestCount = 0;
	private long requestPeriod = 0;

	private PageView pageViewIn = null;
	private PageView pageViewOut = null;

	public GalleryThread(PageView pageViewIn, PageView pageViewOut) {
		this.pageViewIn = pageViewIn;
		this.pageViewOut = pageViewOut;
	}

	@Override
	protected Object doInBackground(Object... params) {

		try {
			// params must be an Integer then a Long, as start passes them; a wrong type is caught
			// and printed, so no progress is published.
			requestCount = (Integer) params[0];
			requestPeriod = (Long) params[1];
			
			// doRunning is set before execute, so progress is published unless stop has been
			// called.
			if (doRunning) {
				publishProgress(actionIndex, requestCount + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * AsyncTask allows execute only once per instance, so a second start throws
	 * IllegalStateException.
	 */
	public void start(int count, long period) {
		doRunning = true;
		execute(count, period);
	}

	/**
	 * If this runs before the background check, no update is published and onComplete is never
	 * called.
	 */
	public void stop() {
		doRunning = false;
		cancel(true);
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);

		int index = (Integer) values[0];
		int count = (Integer) values[1];

		onComplete(pageViewIn, pageViewOut);
	}

	public abstract void onComplete(PageView pageViewIn, PageView pageViewOut);

	public abstract void run(PageView pageViewIn, PageView pageViewOut,
			int index, int count);

}
