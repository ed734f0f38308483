/*
 * Abstract base for an on-screen widget that holds its owning EbookActivity and a root view, looks
 * up child views only inside that root, and reports position and size directly from its
 * absolute-layout params. Subclasses supply the create and destroy steps.
 */
package com.zalvanor.android.app.ebookreader;

import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.HashMap;

/**
 * 视点控件
 */
public abstract class ViewWidget {
	
	public AbsoluteLayout.LayoutParams layoutParams = null;
	public View contextView = null;
	public EbookActivity ebookActivity = null;
	public HashMap<String, Object> elemData;
	
	public ViewWidget(EbookActivity activity, View contextView){
		ebookActivity = activity;
		this.contextView = contextView;
	}
	
	public View findViewById(int id) {
		return contextView.findViewById(id);
	}
	
	/**
	 * 创建View
	 */
	public abstract void onCreated();
	
	/**
	 * 销毁View
	 */
	public abstract void onDestroy();
	
	/**
	 * 获得X
	 */
	public int getX() {
		// Each of the four getters reads layoutParams, which starts as null, so it must be
		// assigned before any getter is called or a NullPointerException follows.
		return layoutParams.x;
	}
	
	/**
	 * 获得Y
	 */
	public int getY() {
		return layoutParams.y;
	}
	
	/**
	 * 获得宽度
	 */
	public int getWidth() {
		return layoutParams.width;
	}
	
	/**
	 * 获得高度
	 */
	public int getHeight() {
		return layoutParams.height;
	}

}
