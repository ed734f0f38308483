/*
 * Steps a timeline through its indices. start executes the task with the step count,
 * doInBackground publishes the current actionIndex with that count, and onProgressUpdate passes
 * both to the subclass's run on the UI thread. To move to another step, callers set actionIndex
 * and call doInBackground again; stop cancels the task.
 */
package com.zalvanor.android.ebook55;

import android.os.AsyncTask;

abstract class TimelineThread extends AsyncTask<Object, Object, Object>{
	private boolean doRunning = false;
	private TimelineListener timelineListener = null;
	/**
	 * This field is public so the animation's end listener can set the next step before publishing
	 * again.
	 */
	public int actionIndex = 0;
	private boolean repeatable = false;
	public TimelineThread(){
		
	}
	@Override
	protected Object doInBackground(Object... params) {
		int count = 0;
		try{
			count = (Integer)params[0];
			publishProgress(actionIndex, count);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	public void start(int count){
		
		this.execute(count);
		doRunning = true;
	}
	public void stop(){
		doRunning = false;
		this.cancel(true);
	}
	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		int i = (Integer) values[0];
		int total = (Integer) values[1];
		run(i, total);
	}
	abstract public void run(int index, int total);
	public void setTimelineListener(TimelineListener timelineListener) {
		this.timelineListener = timelineListener;
	}
	public void setRepeatable(boolean repeatable){
		this.repeatable = repeatable;
	}
	public interface TimelineListener{
		public long getNextPreiod(int index);
	}
}
