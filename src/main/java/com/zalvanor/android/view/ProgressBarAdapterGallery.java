/*
 * Reuses the parent's placeholder row and gives it Gallery layout params: full width, and the
 * fixed height passed to the constructor.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

/**
 * Gallery数据载入前占位的适配器：一项，高height像素，显示载入进度
 */
public class ProgressBarAdapterGallery extends ProgressBarAdapter {

	private final int height;

	public ProgressBarAdapterGallery(Context context, int height) {
		super(context);
		this.height = height;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Params are set on every call, so a recycled row also gets this height.
		view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		return view;
	}
}
