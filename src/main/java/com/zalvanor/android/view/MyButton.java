/*
 * Button preset for the title bar: its constructor sets the back background and white, centered,
 * single-line text after the XML attributes are applied, so these settings override them.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;

import com.zalvanor.android.app.ebookreader.R;

/**
 * 标题栏左边的返回按钮(写在布局XML里)：返回样式的背景，文字是要回到的界面名称(书房、推荐、分类…)
 */
public class MyButton extends Button {

	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.button_back);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setSingleLine();
	}
}
