/*
 * Receives the menu key press when registered through EbookActivity.setOnMenuKeyListener.
 */
package com.zalvanor.android.app.ebookreader;

/**
 * 菜单键监听
 */
public interface OnMenuKeyListener {
	void onClick();
}
