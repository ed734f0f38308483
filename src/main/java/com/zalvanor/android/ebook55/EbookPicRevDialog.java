/*
 * Shows a strip of page thumbnails in a borderless dialog placed low on the screen, letting the
 * user scroll sideways and pick one. The constructor sizes the window and nests a horizontal
 * LinearLayout inside a HorizontalScrollView inside a RelativeLayout. initValue then fills that
 * row from a list of image paths and marks a starting item. Touching a thumbnail runs
 * setSelectedPosition, which moves the highlight and reports the chosen index to the registered
 * EbookPicRevDialogListener. initValue needs the constructor to have created imgList first.
 */
package com.zalvanor.android.ebook55;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.RResource;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.view.ShowConstant;

import java.util.ArrayList;
import java.util.List;

public class EbookPicRevDialog extends Dialog{
	
	private LinearLayout imgList=null;	
	private int screenWidth=480;
	private int screenHeight=800;
	private int showScreenHeight;
	private Reader reader=null;	
	private float rate=1.66666666666667f;
	private EbookPicView selectedEbookPicView=null;
	/**
	 * Holds only the thumbnails, in path order, so each thumbnail's index matches its position
	 * here even though imgList also contains spacer views between them.
	 */
	private List<EbookPicView> listView=new ArrayList<EbookPicView>();
	private EbookPicRevDialogListener ebookPicRevDialogListener=null;
	private EbookActivity ebookActivity = null; 
	
	public EbookPicRevDialog(Context context,EbookActivity ebookActivity) {
		super(context);
		try{
			this.ebookActivity=ebookActivity;
			getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.setCanceledOnTouchOutside(true);
			try{
				
				WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();			
				screenWidth=display.getWidth();
				screenHeight=display.getHeight();
				// The layout height is derived as width times rate, so a 480 px wide screen gives
				// 800 whatever the real display height is.
				showScreenHeight= (int)(screenWidth*rate);
				ShowConstant.displayWidth=display.getWidth();
				ShowConstant.displayHeight=display.getWidth()*rate;
				textSizedp=ShowConstant.adjustFontSize(ShowConstant.displayWidth,ShowConstant.displayHeight);
				
				reader=new SDCardUtil().getLatestLoginReader();					
								
				WindowManager.LayoutParams lp=this.getWindow().getAttributes();
				lp.gravity=Gravity.TOP|Gravity.LEFT;
		        // Moves the window down to 76.25% of the screen height. On an 800 px screen it
		        // starts at y 610, and at 15.625% of the height the content is 125 px tall.
		        lp.y =(int)(screenHeight*0.7625);
		       
		        this.getWindow().setAttributes(lp);
		    
				RelativeLayout mainLayout= new RelativeLayout(getContext());

				this.setContentView(mainLayout,new FrameLayout.LayoutParams(screenWidth,(int)(screenHeight*0.15625f)));
				
				mainLayout.setBackgroundResource(RResource.getDrawable("eb_menu_imglist_bg"));	
				
				HorizontalScrollView sdv = new HorizontalScrollView(ebookActivity);
				sdv.setPadding(0,(int)(showScreenHeight*0.01f),0, 0);
				mainLayout.addView(sdv,new RelativeLayout.LayoutParams(screenWidth,(int)(showScreenHeight*0.17f)));
								
				imgList=new LinearLayout(ebookActivity);
				sdv.addView(imgList,new RelativeLayout.LayoutParams(screenWidth,(int)(showScreenHeight*0.15625f)));
				imgList.setOrientation(LinearLayout.HORIZONTAL);
					
			}catch(Exception e){
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private float textSizedp;
	/**
	 * Each call appends to both imgList and listView without clearing them first. An out-of-range
	 * selectedIndex throws inside setSelectedPosition and is caught and printed here.
	 */
	public void initValue(List<String> listPath,int selectedIndex){
		try{
			for(int i=0;i<listPath.size();i++){				
				EbookPicView epv=new EbookPicView(ebookActivity,i,listPath.get(i),textSizedp);
				imgList.addView(epv, new LinearLayout.LayoutParams((int)(Widget2.ScreenWidth*0.175f),(int)(Widget2.ScreenHeight*0.1365f)));
				epv.setOnTouchListener(new View.OnTouchListener() {					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						try{
							// The shared temp field is overwritten by every touch event on any
							// thumbnail.
							temp=(EbookPicView)v;
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								temp.setBackgroundColor(Color.RED);
							}
							if (event.getAction() == MotionEvent.ACTION_MOVE) {
								temp.setBackgroundResource(RResource.getDrawable("eb_menu_slt_bg"));
							}
							// Action 1 is ACTION_UP, which restores the normal background and
							// selects the touched thumbnail by its stored index. Returning true
							// consumes the whole gesture, so no click events follow.
							if (event.getAction() == 1) {
								temp.setBackgroundResource(RResource.getDrawable("eb_menu_slt_bg"));
								setSelectedPosition(temp.index);								
							}
						}catch(Exception e){
						    	
						}
						return true;
					}
				});
				
				RelativeLayout space = new RelativeLayout(ebookActivity);
				// Spacer between thumbnails. It goes into the layout only, not into listView.
				imgList.addView(space, new LinearLayout.LayoutParams((int)(Widget2.ScreenWidth*0.0333333f),(int)(Widget2.ScreenHeight*0.13)));
				listView.add(epv);
			}			
			if(listView.size()>0){
				setSelectedPosition(selectedIndex);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private EbookPicView temp;
	
	/**
	 * Clears the previous highlight before setting the new one, so at most one overlay shows at a
	 * time. It then notifies the listener even when the same index is picked again.
	 */
	public void setSelectedPosition(int index){		
		if(selectedEbookPicView!=null){
			selectedEbookPicView.setSelected(false);
			selectedEbookPicView=null;
		}
		selectedEbookPicView=listView.get(index);
		selectedEbookPicView.setSelected(true);
		if(ebookPicRevDialogListener!=null){
			ebookPicRevDialogListener.onSelected(selectedEbookPicView.index);
		}
	}
	


	
	public void onDestroy(){
		// Detaches the layout children only; listView keeps its entries.
		imgList.removeAllViews();
		imgList.removeAllViewsInLayout();
	}
	
	public void setEbookPicRevDialogListener(EbookPicRevDialogListener ebookPicRevDialogListener){		
		this.ebookPicRevDialogListener=ebookPicRevDialogListener;
	}
	
	public interface EbookPicRevDialogListener{
		public void onSelected(int index);
	}

}
