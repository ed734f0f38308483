/*
 * Builds a fixed bottom menu bar with four icon buttons at absolute pixel positions scaled from
 * the screen width, and forwards each button's click to an optional EbookMenuViewListener. The
 * constructor also writes the display width and a height derived from it into the shared static
 * ShowConstant fields, which other code can read afterwards. The listener can be set at any time
 * after construction, because each click handler checks it for null when it fires.
 */
package com.zalvanor.android.ebook55;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.zalvanor.android.app.ebookreader.EbookMenuViewListener;
import com.zalvanor.android.app.ebookreader.RResource;
import com.zalvanor.android.view.ShowConstant;

public class EbookMenuView extends AbsoluteLayout{

	private ImageView menu0 = null;
	private ImageView menu1 = null;
	private ImageView menu2 = null;
	private ImageView menu3 = null;
	private ImageView menu4 = null;
	
	private EbookMenuViewListener ebookMenuViewListener = null;

	/**
	 * Height-to-width ratio of 5:3. The layout height is taken as width times this rather than the
	 * real screen height, so a 480 px wide screen is treated as 800 px high.
	 */
	private float rate = 1.66666666666667f;
	
	public EbookMenuView(Context context) {
		super(context);
		// Any exception while building is printed and swallowed, which leaves the bar with
		// whatever children were added before the failure.
		try{
			setBackgroundResource(RResource.getDrawable("bookmarkbottombg"));
			ShowConstant.displayWidth=this.getResources().getDisplayMetrics().widthPixels;
			ShowConstant.displayHeight=ShowConstant.displayWidth*rate;
			menu0 = new ImageView(context);
			// The params are width, height, x, y. On a 480 px screen each icon is 33 by 60 px at x
			// 42, y 4, and the next three differ only in x (0.345, 0.593 and 0.845 of the width).
			addView(menu0, new AbsoluteLayout.LayoutParams((int)(ShowConstant.displayWidth*0.0708f),(int)(ShowConstant.displayHeight*0.075f),(int)(ShowConstant.displayWidth*0.089f),(int)(ShowConstant.displayHeight*0.005f)));
			menu0.setImageResource(RResource.getDrawable("bookmark_check"));
			
			menu1 = new ImageView(context);
			addView(menu1, new AbsoluteLayout.LayoutParams((int)(ShowConstant.displayWidth*0.0708f),(int)(ShowConstant.displayHeight*0.075f),(int)(ShowConstant.displayWidth*0.345f),(int)(ShowConstant.displayHeight*0.005f)));
			menu1.setImageResource(RResource.getDrawable("schedulebt_check"));
			
			menu2 = new ImageView(context);
			addView(menu2, new AbsoluteLayout.LayoutParams((int)(ShowConstant.displayWidth*0.0708f),(int)(ShowConstant.displayHeight*0.075f),(int)(ShowConstant.displayWidth*0.593f),(int)(ShowConstant.displayHeight*0.005f)));
			menu2.setImageResource(RResource.getDrawable("settingsbt_check"));
			
			menu3 = new ImageView(context);
			addView(menu3, new AbsoluteLayout.LayoutParams((int)(ShowConstant.displayWidth*0.0708f),(int)(ShowConstant.displayHeight*0.075f),(int)(ShowConstant.displayWidth*0.845f),(int)(ShowConstant.displayHeight*0.005f)));
			menu3.setImageResource(RResource.getDrawable("commentsbt_check"));
			
			// Consumes every touch that reaches the bar itself so it does not fall through to
			// views behind it. The icons still receive their own touches first.
			setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			
			
			menu0.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(ebookMenuViewListener!=null)
					ebookMenuViewListener.onMenu0Click();				
				}
			});
			
			menu1.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(ebookMenuViewListener!=null)
					ebookMenuViewListener.onMenu1Click();					
				}
			});
			
			menu2.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(ebookMenuViewListener!=null)
					ebookMenuViewListener.onMenu2Click();						
				}
			});
			
			menu3.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(ebookMenuViewListener!=null)
					ebookMenuViewListener.onMenu3Click();
				}
			});
		}catch(Exception e){
		    e.printStackTrace();
		}
	}
	
	public void setEbookMenuViewListener(EbookMenuViewListener ebookMenuViewListener){
		this.ebookMenuViewListener=ebookMenuViewListener;
	}
}
