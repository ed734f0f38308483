/*
 * Two-method callback for a window becoming visible or hidden.
 */
package com.mivizo.android.view;

/**
 * 窗口显示与隐藏的通知（页面显示时播放进场动画，隐藏时播放退场动画）
 */
public interface OnWindowVisibilityChangedListener {
	void onVisible();

	void onUnVisible();
}
