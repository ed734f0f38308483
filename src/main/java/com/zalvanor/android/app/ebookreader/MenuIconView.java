/*
 * A vertical cell: the image takes all the height left after the name line (weight 1 with zero
 * height), and the black, centred name sits below it. setValues stores the id and name on public
 * fields for click handlers and loads the picture from the app folder.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 选择出版社/分类对话框里的一个图标格子：上面是图片，下面是名称。
 * 点击时监听器从 iconId、iconName 得到选中的是哪一个。
 */
public class MenuIconView extends LinearLayout {

	public String iconId = null;

	public String iconName = null;

	private final ImageView icon;

	private final TextView name;

	public MenuIconView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		icon = new ImageView(context);
		addView(icon, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		name = new TextView(context);
		name.setGravity(Gravity.CENTER);
		name.setTextColor(Color.BLACK);
		addView(name, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * picId是图片的id(出版社的图片存为 img_press/<出版社ID>)，-1表示没有图片
	 */
	public void setValues(String id, int picId, String name) {
		iconId = id;
		iconName = name;
		this.name.setText(name);
		// With picId -1 the image view is left as it was.
		if (picId != -1) {
			icon.setImageBitmap(BitmapFactory.decodeFile(SDCardUtil.APP_FORDER_PATH + "/img_press/" + picId));
		}
	}
}
