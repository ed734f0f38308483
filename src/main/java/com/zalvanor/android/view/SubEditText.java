/*
 * Edit text that stops its parent from intercepting a touch gesture while it is being edited, and
 * lets the parent intercept again when the finger lifts.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class SubEditText extends EditText {

	public SubEditText(Context context) {
		super(context);
	}

	public SubEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean canFouce = isFocusable() && isEnabled();
		// True unless the view can take focus but does not have it yet, so a down on an already
		// focused field claims the gesture.
		if (!(canFouce && !(isFocused() && isFocusable() && isEnabled()))
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		return super.onTouchEvent(event);
	}
}
