/*
 * A gallery that advances its selection on a timer and turns each fling into a single one-item
 * step. Each constructor starts a TimerThread whose run calls star. star walks the selection
 * through the adapter's items and wraps back to the start; stopTimer halts the thread.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.mivizo.android.common.MyLog;
import com.mivizo.android.thread.TimerThread;

public class GarGallery extends Gallery{

	private TimerThread timerThread = null;
	int count = 0;
	private BaseAdapter adapter = null;
	
	public GarGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		starTimer(); 
	}

	public GarGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		starTimer();
	}

	public GarGallery(Context context) {
		super(context);
		starTimer();
	}
	
	/**
	 * Each call assigns a new thread to the field, started with 5000 and 5000 as its two
	 * arguments.
	 */
	public void starTimer(){
		timerThread = new TimerThread(){
			@Override
			public void run() {
				GarGallery.this.star();
			}
			
		};
		
		timerThread.start(5000, 5000);
	}
	
	public void stopTimer(){
		timerThread.stop();
	}
	
	/**
	 * count is the next position. With 3 items, selections go 0, 1, 2; then count reaches 3,
	 * resets, and 0 is selected again.
	 */
	private void star(){
		MyLog.i("Gallery",""+getCount());
		if(count == getCount()){
			count = 0;
		}
		setSelection(count);
		count ++;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		int kEvent;
        if(isScrollingLeft(e1, e2)){ // Check if scrolling left
                kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
        }
        else{ // Otherwise scrolling right
                kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        // Sending a D-pad key moves exactly one item, instead of the velocity-based scroll of the
        // default fling.
        onKeyDown(kEvent, null);

		return true;
	}
	
	/**
	 * A finger moving right (end x greater than start x) brings in the item on the left.
	 */
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
		return e2.getX() > e1.getX();  
	}
}
