/*
 * Fills a list with exactly one row, an ImageView showing the search_result_null drawable. The
 * item and the id are both just the position.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalvanor.android.app.ebookreader.R;

/**
 * 搜索没有结果时的列表：只有一行“没有找到”的图片
 */
public class SearchResultNullAdapter extends BaseAdapter {

	private final Context context;

	public SearchResultNullAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is built on every call and convertView is ignored; with a single row this
		// costs little.
		ImageView view = new ImageView(context);
		view.setImageResource(R.drawable.search_result_null);
		return view;
	}
}
