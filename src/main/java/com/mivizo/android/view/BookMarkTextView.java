/*
 * A TextView row that also carries a page number, a position percentage and a title, as public
 * fields the caller fills in.
 */
package com.mivizo.android.view;

import android.content.Context;
import android.widget.TextView;

/**
 * 书签、目录列表的一行，行上带着它指向的页码、位置和标题
 */
public class BookMarkTextView extends TextView {
	/** 页码 */
	public int pageNo;
	/** 位置百分比 */
	public String percent;
	/** 目录标题 */
	public String titleNm;

	public BookMarkTextView(Context context) {
		super(context);
	}
}
