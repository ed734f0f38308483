/*
 * An absolute-layout container for one page. It tells the attached pageWidget when its window
 * becomes visible or hidden, and passes each touch to it before running the layout's own touch
 * handling.
 */
package com.zalvanor.android.ebook55;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

/**
 * 一页的容器，页面元素按绝对位置摆放。窗口显示、隐藏时通知页面播放进场、退场动画，
 * 触摸交给页面上可以接受触摸的元素。
 */
public class PageView extends AbsoluteLayout {

	/**
	 * Until this is set, visibility changes and touches are not forwarded to any page.
	 */
	public PageWidget pageWidget = null;

	public PageView(Context context) {
		super(context);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (pageWidget != null) {
			if (visibility == View.VISIBLE) {
				pageWidget.onVisible();
			} else {
				pageWidget.onUnVisible();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (pageWidget != null) {
			pageWidget.depatchEventToSomeWidget(event);
		}
		// 不消费，翻页手势仍由画廊处理
		return super.onTouchEvent(event);
	}
}
