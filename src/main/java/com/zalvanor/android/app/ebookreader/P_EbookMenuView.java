/*
 * Builds a five-icon menu bar on an AbsoluteLayout and reports presses to an optional
 * EbookMenuViewListener. Positions and sizes are fixed pixel values whatever the screen size. Each
 * icon reacts on ACTION_DOWN rather than on a completed click, so its callback fires as soon as
 * the finger lands.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

public class P_EbookMenuView extends AbsoluteLayout{

	private ImageView menu0=null;
	private ImageView menu1=null;
	private ImageView menu2=null;
	private ImageView menu3=null;
	private ImageView menu4=null;
	private EbookMenuViewListener ebookMenuViewListener=null;
	
	public P_EbookMenuView(Context context) {
		super(context);
		try{
			
			// RResource lookups throw checked exceptions. If one fails, the trace is printed and
			// the later icons and listeners are never attached.
			this.setBackgroundResource(RResource.getDrawable("menu_bar"));
			menu0=new ImageView(getContext());
			// The LayoutParams arguments are width, height, x and y. Every icon is 60 by 54 at y
			// 6, with x at 116, 255, 395, 535 and 647, so the rightmost icon ends at x 707.
			addView(menu0,new AbsoluteLayout.LayoutParams(60,54,116,6));
			menu0.setImageResource(RResource.getDrawable("preview_returns_the_bookshelf"));
			
			menu1=new ImageView(getContext());
			addView(menu1,new AbsoluteLayout.LayoutParams(60,54,255,6));
			menu1.setImageResource(RResource.getDrawable("preview_view_directory"));
			
			menu2=new ImageView(getContext());
			addView(menu2,new AbsoluteLayout.LayoutParams(60,54,395,6));
			menu2.setImageResource(RResource.getDrawable("preview_brightness_adjustment"));
			
			menu3=new ImageView(getContext());
			addView(menu3,new AbsoluteLayout.LayoutParams(60,54,535,6));
			menu3.setImageResource(RResource.getDrawable("preview_comment"));
			
			menu4=new ImageView(getContext());
			addView(menu4,new AbsoluteLayout.LayoutParams(60,54,647,6));
			menu4.setImageResource(RResource.getDrawable("preview_bookmark"));
			
			// Any touch on the bar outside the buttons also fires onMenu0Click, once per press.
			setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(ebookMenuViewListener!=null&&event.getAction()==MotionEvent.ACTION_DOWN)ebookMenuViewListener.onMenu0Click();
					return true;
				}
			});
			// Returning true claims the whole gesture for the icon, so the bar's own listener does
			// not also fire onMenu0Click for the same press.
			menu0.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(ebookMenuViewListener!=null&&event.getAction()==MotionEvent.ACTION_DOWN){
						ebookMenuViewListener.onMenu0Click();
					}
					return true;
				}
			});
			menu1.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(ebookMenuViewListener!=null&&event.getAction()==MotionEvent.ACTION_DOWN){
						ebookMenuViewListener.onMenu1Click();
					}
					return true;
				}
			});
			menu2.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(ebookMenuViewListener!=null&&event.getAction()==MotionEvent.ACTION_DOWN){
						ebookMenuViewListener.onMenu2Click();
					}
					return true;
				}
			});
			menu3.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(ebookMenuViewListener!=null&&event.getAction()==MotionEvent.ACTION_DOWN){
						ebookMenuViewListener.onMenu3Click();
					}
					return true;
				}
			});
			menu4.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(ebookMenuViewListener!=null&&event.getAction()==MotionEvent.ACTION_DOWN){
						ebookMenuViewListener.onMenu4Click();
					}
					return true;
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * The listener is read at press time, so setting it after construction still takes effect for
	 * every icon and for the bar.
	 */
	public void setEbookMenuViewListener(EbookMenuViewListener ebookMenuViewListener){
		this.ebookMenuViewListener = ebookMenuViewListener;
	}
	
}
