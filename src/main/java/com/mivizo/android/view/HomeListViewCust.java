/*
 * Adds every adapter row at once to a LinearLayout so the list can sit inside a ScrollView. Each
 * row's id is its position, and all rows share one click listener.
 */
package com.mivizo.android.view;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * 放在ScrollView里的列表：把适配器的每一行都加进这个LinearLayout，不回收。
 * 行的id就是它的位置，点击监听器由 v.getId() 得到点中的行。
 */
public class HomeListViewCust extends LinearLayout {

	private View.OnClickListener onClickListener = null;

	public HomeListViewCust(Context context) {
		super(context);
	}

	public void setAdapter(Adapter adapter) {
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, this);
			row.setId(i);
			row.setOnClickListener(onClickListener);
			addView(row);
		}
	}

	/**
	 * Also applies the listener to rows already added, so it works whether set before or after
	 * setAdapter.
	 */
	public void setOnclickLinstener(View.OnClickListener listener) {
		onClickListener = listener;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setOnClickListener(listener);
		}
	}
}
