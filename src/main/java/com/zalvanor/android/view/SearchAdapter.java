/*
 * Shows a list of search keywords, one row per map, with the map's _KEYWORD value in the text_data
 * view of the g_search_hothistoryitem row layout. A recycled row is reused when one is passed in.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvanor.android.app.ebookreader.R;

import java.util.List;
import java.util.Map;

/**
 * 搜索热词和搜索历史的列表：每行显示一条的_KEYWORD
 */
public class SearchAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * Kept by reference, so changes the owner makes to this list show only after
	 * notifyDataSetChanged.
	 */
	private final List<Map<String, Object>> keywords;

	public SearchAdapter(Context context, List<Map<String, Object>> keywords) {
		this.context = context;
		this.keywords = keywords;
	}

	@Override
	public int getCount() {
		return keywords.size();
	}

	@Override
	public Object getItem(int position) {
		return keywords.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order and are not stable when rows
		// move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.g_search_hothistoryitem, parent, false);
		}
		TextView keyword = (TextView) convertView.findViewById(R.id.text_data);
		// The cast fails with ClassCastException if a row's _KEYWORD value is not a String.
		keyword.setText((String) keywords.get(position).get("_KEYWORD"));
		return convertView;
	}
}
