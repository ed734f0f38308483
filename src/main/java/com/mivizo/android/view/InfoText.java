/*
 * A vertically centred row wrapping one full-width TextView. Callers fill the label through
 * getLabel; infoId starts as null until a caller sets it.
 */
package com.mivizo.android.view;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 选择列表里的一行：label显示名称，infoId是这一行数据的_ID(null表示“不做任何选择”)
 */
public class InfoText extends LinearLayout {

	public String infoId = null;

	private final TextView label;

	public InfoText(Context context) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		label = new TextView(context);
		addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public TextView getLabel() {
		return label;
	}
}
