/*
 * Callback with no arguments; it signals only that confirmation happened.
 */
package com.zalvanor.android.ebook55;

public interface AlertListener {
	/**
	 * 返回alert对话框的简单实现，当用户按确定的时候调用
	 */
	void onClick();
}
