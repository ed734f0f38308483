/*
 * Adapter whose only row is inflated from a progress layout; getItem and getItemId echo the
 * position, and a recycled view comes back unchanged, so one inflated row is reused.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zalvanor.android.app.ebookreader.R;

/**
 * 数据载入前占位的适配器：只有一行，显示载入进度
 */
public class ProgressBarAdapter extends BaseAdapter {

	private final Context context;

	public ProgressBarAdapter(Context context) {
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
		if (convertView == null) {
			// The parent supplies layout params while inflating, but the row is not attached to
			// it.
			convertView = LayoutInflater.from(context).inflate(R.layout.progersscar_adapteritem, parent, false);
		}
		return convertView;
	}
}
