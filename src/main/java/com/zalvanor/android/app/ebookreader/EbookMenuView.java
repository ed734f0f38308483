/*
 * Builds a bar of five image buttons over a menu_bar background and turns a press on each image
 * into a call on a registered listener. The constructor places the images at fixed pixel offsets,
 * then attaches touch handlers that read the listener field at touch time. Because of that,
 * setEbookMenuViewListener may be called before or after construction. All touches that land on
 * the bar itself are consumed.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

public class EbookMenuView extends AbsoluteLayout {
	private ImageView menu0 = null;
	private ImageView menu1 = null;

	private ImageView menu2 = null;

	private ImageView menu3 = null;

	private ImageView menu4 = null;

	private EbookMenuViewListener ebookMenuViewListener = null;

	/**
	 * Each image is 60 by 54 pixels at y 6, with x offsets 116, 255, 395, 535 and 647; these are
	 * absolute pixels and do not scale with the screen. Any exception during setup is printed and
	 * leaves the bar holding only the views added before it.
	 */
	public EbookMenuView(Context context) {
		super(context);
		try {
			this.setBackgroundResource(RResource.getDrawable("menu_bar"));
			this.menu0 = new ImageView(getContext());
			this.addView(this.menu0, new AbsoluteLayout.LayoutParams(60, 54,
					116, 6));
			this.menu0.setImageResource(RResource
					.getDrawable("preview_returns_the_bookshelf"));

			this.menu1 = new ImageView(getContext());
			this.addView(this.menu1, new AbsoluteLayout.LayoutParams(60, 54,
					255, 6));
			this.menu1.setImageResource(RResource
					.getDrawable("preview_view_directory"));

			this.menu2 = new ImageView(getContext());
			this.addView(this.menu2, new AbsoluteLayout.LayoutParams(60, 54,
					395, 6));
			this.menu2.setImageResource(RResource
					.getDrawable("preview_brightness_adjustment"));

			this.menu3 = new ImageView(getContext());
			this.addView(this.menu3, new AbsoluteLayout.LayoutParams(60, 54,
					535, 6));
			this.menu3.setImageResource(RResource
					.getDrawable("preview_comment"));

			this.menu4 = new ImageView(getContext());
			this.addView(this.menu4, new AbsoluteLayout.LayoutParams(60, 54,
					647, 6));
			this.menu4.setImageResource(RResource
					.getDrawable("preview_bookmark"));

			// swallow touches so they do not reach views below the menu bar
			this.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			// Only ACTION_DOWN fires the callback, so one tap gives one call; returning true for
			// every action consumes the whole gesture, including moves and the release. With no
			// listener set, presses are consumed and ignored. The four handlers below follow the
			// same pattern.
			this.menu0.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (null != ebookMenuViewListener
							&& event.getAction() == MotionEvent.ACTION_DOWN) {
						ebookMenuViewListener.onMenu0Click();
					}
					return true;
				}
			});

			this.menu1.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (null != ebookMenuViewListener
							&& event.getAction() == MotionEvent.ACTION_DOWN) {
						ebookMenuViewListener.onMenu1Click();
					}
					return true;
				}
			});

			this.menu2.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (null != ebookMenuViewListener
							&& event.getAction() == MotionEvent.ACTION_DOWN) {
						ebookMenuViewListener.onMenu2Click();
					}
					return true;
				}
			});

			this.menu3.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (null != ebookMenuViewListener
							&& event.getAction() == MotionEvent.ACTION_DOWN) {
						ebookMenuViewListener.onMenu3Click();
					}
					return true;
				}
			});

			this.menu4.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (null != ebookMenuViewListener
							&& event.getAction() == MotionEvent.ACTION_DOWN) {
						ebookMenuViewListener.onMenu4Click();
					}
					return true;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inside this class the parameter type resolves to the nested EbookMenuViewListener, not the
	 * top-level interface of the same name in this package. Passing null silences all five
	 * buttons.
	 */
	public void setEbookMenuViewListener(
			EbookMenuViewListener ebookMenuViewListener) {
		this.ebookMenuViewListener = ebookMenuViewListener;
	}

	/**
	 * The callbacks map one to one onto the images in left-to-right order, from menu0 to menu4.
	 */
	public static interface EbookMenuViewListener {
		public void onMenu0Click();

		public void onMenu1Click();

		public void onMenu2Click();

		public void onMenu3Click();

		public void onMenu4Click();
	}
}
