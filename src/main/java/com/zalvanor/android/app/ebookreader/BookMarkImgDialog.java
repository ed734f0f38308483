/*
 * Shows a small untitled dialog whose only content is a bookmark image, drawn as the background of
 * an empty layout and placed near the top right of the screen. The constructor applies the
 * translucent theme. onCreate then reads the display size, moves the window and sizes the layout,
 * in that order.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * <pre>
 * 书签提示
 * 
 * <pre>
 */
public class BookMarkImgDialog extends Dialog {
	/** 布局 */
	private RelativeLayout mainLayout = null;
	/** 主窗体宽度 */
	private int mainWidth;
	/** 主窗体高度 */
	private int mainHeight;
	/** 屏幕宽度 */
	private int screenWidth = 480;
	/** 屏幕高度 */
	private int screenHeight = 800;

	/**
	 * 构造函数
	 * 
	 * @param context
	 */
	public BookMarkImgDialog(Context context) {
		super(context);
		try {
			getContext().setTheme(
					RResource.getStyle("Dialog_Translucent_NoTitle"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setCanceledOnTouchOutside(true);
			WindowManager windowManager = (WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			// Because gravity is LEFT|TOP, x is an offset from the left edge; on a 480-wide screen
			// it is (int)(480 * 0.83) = 398, leaving the image in the right-hand strip.
			lp.x = (int) (screenWidth * 0.83F); // 新位置X坐标
			lp.y = 0; // 新位置Y坐标
			getWindow().setAttributes(lp);
			// Landscape uses a fixed 42x73 px, while portrait scales with the screen; on the
			// default 480x800 portrait screen the scaling gives the same 42x73.
			if (screenWidth > screenHeight) {// 横屏
				mainWidth = 42;
				mainHeight = 73;
			} else {
				mainWidth = (int) (screenWidth * 0.0875F);
				mainHeight = (int) (screenHeight * 0.09125F);
			}
			mainLayout = new RelativeLayout(getContext());
			setContentView(mainLayout, new FrameLayout.LayoutParams(mainWidth, mainHeight));
			mainLayout.setBackgroundResource(RResource
					.getDrawable("book_mark_img"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
