/*
 * Turns every fling into a single left or right D-pad key press, so the gallery moves exactly one
 * item instead of scrolling by the fling's velocity.
 */
package com.zalvanor.android.ebook55;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 相册画廊：每次滑动只翻一张图片
 */
public class EbookGallery extends Gallery {

	public EbookGallery(Context context) {
		super(context);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 向右滑看上一张，向左滑看下一张
		int kEvent = e2.getX() > e1.getX() ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
		// The key event argument is null; only the key code is passed on.
		onKeyDown(kEvent, null);
		return true;
	}
}
