/*
 * Shows the same four-button bottom bar with the buttons packed edge to edge, and also controls
 * menu2's icon. That icon can be a day or night settings image or an unavailable image. The
 * constructor's boolean picks the first settings image, setDayOrNight swaps it later, and
 * setTypePdfOrEpub(2) switches to the unavailable image. Clicks go to the optional
 * EbookMenuViewListener, and stray touches on the bar are consumed.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvanor.android.view.ShowConstant;

public class PDF_Or_Epub_P_EbookMenuView extends RelativeLayout{

	private ImageView menu0=null;
	private ImageView menu1=null;
	private ImageView menu2=null;
	private ImageView menu3=null;
	private EbookMenuViewListener ebookMenuViewListener=null;
	/**
	 * Stays 0 until setTypePdfOrEpub is called, and only the value 2 has any effect.
	 */
	private int mType;
	
	public PDF_Or_Epub_P_EbookMenuView(Context context,boolean type) {
		super(context);
		try{
			this.setBackgroundResource(RResource.getDrawable("bookmarkbottombg"));
			
			menu0=new ImageView(context);
			menu0.setId(10);
			// Each button is 0.25 of displayWidth wide and 0.1562 of it tall, with no margins, so
			// the four buttons together span the full displayWidth. At 480 each one is 120 by 74.
			RelativeLayout.LayoutParams ebookMenuPram = new RelativeLayout.LayoutParams(
					(int)(ShowConstant.displayWidth*0.25f), (int)(ShowConstant.displayWidth*0.1562));
			ebookMenuPram.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			ebookMenuPram.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			addView(menu0,ebookMenuPram);
			menu0.setImageResource(RResource.getDrawable("catalog_check"));
			
			menu1=new ImageView(context);
			menu1.setId(1);
			RelativeLayout.LayoutParams ebookMenuPram1 = new RelativeLayout.LayoutParams(
					(int)(ShowConstant.displayWidth*0.25f), (int)(ShowConstant.displayWidth*0.1562));
			ebookMenuPram1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			ebookMenuPram1.addRule(RelativeLayout.RIGHT_OF,menu0.getId());
			addView(menu1,ebookMenuPram1);
			menu1.setImageResource(R.drawable.schedulebt_check);
	
			
			menu2=new ImageView(context);
			menu2.setId(2);
			RelativeLayout.LayoutParams ebookMenuPram2 = new RelativeLayout.LayoutParams(
					(int)(ShowConstant.displayWidth*0.25f), (int)(ShowConstant.displayWidth*0.1562));
			ebookMenuPram2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			ebookMenuPram2.addRule(RelativeLayout.RIGHT_OF,menu1.getId());
			addView(menu2,ebookMenuPram2);
			// mType still holds its default 0 during construction, so this check cannot pass here.
			// The icon is chosen by type instead: false gives selectesettingsbt, true gives
			// settingsbt.
			if (mType==2)menu2.setImageResource(R.drawable.settingsbt_unable);
			 else 
			 {
				 if (!type)menu2.setImageResource(R.drawable.selectesettingsbt);
				 else menu2.setImageResource(R.drawable.settingsbt);
			 }
		
			
			menu3=new ImageView(context);
			RelativeLayout.LayoutParams ebookMenuPram3 = new RelativeLayout.LayoutParams(
					(int)(ShowConstant.displayWidth*0.25f), (int)(ShowConstant.displayWidth*0.1562));
			ebookMenuPram3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			ebookMenuPram3.addRule(RelativeLayout.RIGHT_OF,menu2.getId());
			addView(menu3,ebookMenuPram3);
			menu3.setImageResource(R.drawable.commentsbt_check);
			// Consuming every touch keeps taps on the bar's background from reaching the views
			// behind it.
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
  /**
   * Uses the same false/true mapping as the constructor and ignores mType. Calling it after
   * setTypePdfOrEpub(2) therefore replaces the unavailable icon.
   */
  public void setDayOrNight(boolean type){
	  if (!type)menu2.setImageResource(R.drawable.selectesettingsbt);
		 else menu2.setImageResource(R.drawable.settingsbt);
  }

/**
 * Sets mType to the type passed; when it is 2, menu2 shows the unavailable icon.
 */
public void setTypePdfOrEpub(int type){
mType = type;
// Any other value leaves menu2's current icon untouched and does not restore a settings icon.
if (mType==2)menu2.setImageResource(R.drawable.settingsbt_unable);
}
}
