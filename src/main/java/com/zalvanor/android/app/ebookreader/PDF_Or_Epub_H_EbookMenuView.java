/*
 * Builds a fixed bottom bar of four image buttons in a RelativeLayout, laid out left to right and
 * sized from ShowConstant.displayWidth. Each button's click goes to one optional
 * EbookMenuViewListener, which may be set at any time after construction because every handler
 * reads the field when it fires. The bar itself swallows every touch that misses a button, so no
 * touch reaches the views beneath it.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.view.ShowConstant;

public class PDF_Or_Epub_H_EbookMenuView extends RelativeLayout{

	private ImageView menu0=null;
	private ImageView menu1=null;
	private ImageView menu2=null;
	private ImageView menu3=null;
	/**
	 * These defaults hold only until the constructor reads the real display metrics. After that,
	 * screenWidth sets the left margin of menu1 to menu3, and screenHeight is only logged.
	 */
	private int screenWidth = 480;  
	private int screenHeight = 800; 
	private EbookMenuViewListener ebookMenuViewListener=null;
	
	public PDF_Or_Epub_H_EbookMenuView(Context context,int type) {
		super(context);
		// RResource lookups throw checked exceptions. A failure is printed here, and any views
		// after the failing step are never added.
		try{
			this.setBackgroundResource(RResource.getDrawable("bookmarkbottombg"));
			screenWidth = getResources().getDisplayMetrics().widthPixels;  
			screenHeight = getResources().getDisplayMetrics().heightPixels;
			MyLog.d("MyLog", "screenWidth = "+screenWidth);
			MyLog.d("MyLog", "screenHeight = "+screenHeight);
			menu0=new ImageView(context);
			menu0.setId(10);
			// Each button is 25% of displayWidth wide and 15.62% of it tall. With displayWidth 480
			// that is 120 by 74 pixels after int truncation, with a 48-pixel left margin.
			RelativeLayout.LayoutParams ebookMenuPram = new RelativeLayout.LayoutParams(
					(int)(ShowConstant.displayWidth*0.25f), (int)(ShowConstant.displayWidth*0.1562));
			// Only menu0 takes its margin from ShowConstant.displayWidth; the later buttons take
			// theirs from screenWidth.
			ebookMenuPram.setMargins((int)(ShowConstant.displayWidth*0.1f), 0, 0, 0);
			ebookMenuPram.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			ebookMenuPram.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			addView(menu0,ebookMenuPram);
			menu0.setImageResource(RResource.getDrawable("catalog_check"));
			
			menu1=new ImageView(context);
			menu1.setId(1);
			 ebookMenuPram = new RelativeLayout.LayoutParams(
					(int)(ShowConstant.displayWidth*0.25f), (int)(ShowConstant.displayWidth*0.1562));
			ebookMenuPram.setMargins((int)(screenWidth*0.1f), 0, 0, 0);
			ebookMenuPram.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// RIGHT_OF chains each button to the previous one by id, which is why menu0 to menu2
			// get explicit ids. menu3 needs none because nothing is anchored to it.
			ebookMenuPram.addRule(RelativeLayout.RIGHT_OF,menu0.getId());
			addView(menu1,ebookMenuPram);
			menu1.setImageResource(R.drawable.schedulebt_check);
	
			
			menu2=new ImageView(context);
			menu2.setId(2);
			 ebookMenuPram = new RelativeLayout.LayoutParams(
					(int)(ShowConstant.displayWidth*0.25f), (int)(ShowConstant.displayWidth*0.1562));
			ebookMenuPram.setMargins((int)(screenWidth*0.1f), 0, 0, 0);
			ebookMenuPram.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			ebookMenuPram.addRule(RelativeLayout.RIGHT_OF,menu1.getId());
			addView(menu2,ebookMenuPram);
			menu2.setImageResource(R.drawable.settingsbt_unable);
		
			
			menu3=new ImageView(context);
			 ebookMenuPram = new RelativeLayout.LayoutParams(
					(int)(ShowConstant.displayWidth*0.25f), (int)(ShowConstant.displayWidth*0.1562));
			ebookMenuPram.setMargins((int)(screenWidth*0.1f), 0, 0, 0);
			ebookMenuPram.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			ebookMenuPram.addRule(RelativeLayout.RIGHT_OF,menu2.getId());
			addView(menu3,ebookMenuPram);
			menu3.setImageResource(R.drawable.commentsbt_check);
			// Returning true consumes touches that miss the buttons, so they do not fall through
			// to the page underneath.
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			menu0.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ebookMenuViewListener!=null)ebookMenuViewListener.onMenu0Click();
				}
			});
			menu1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ebookMenuViewListener!=null)ebookMenuViewListener.onMenu1Click();
				}
			});
			menu2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ebookMenuViewListener!=null)ebookMenuViewListener.onMenu2Click();
				}
			});
			menu3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ebookMenuViewListener!=null)ebookMenuViewListener.onMenu3Click();
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public void setEbookMenuViewListener(EbookMenuViewListener ebookMenuViewListener){
		this.ebookMenuViewListener = ebookMenuViewListener;
	}

}
