/*
 * Shows a translucent dialog anchored near the bottom of the screen, with a seek bar for jumping
 * between pages of a book, sized from the display dimensions. The constructor stores the starting
 * index and the page count. onCreate builds the layout, sets the bar's range to 0..count, and
 * calls updateProgress to place the thumb and fill the label. While the user drags, each
 * user-driven value goes to the listener's updateProgress. On release, the final value goes to
 * onPageSelected as a zero-based page. A listener must be set to receive either event.
 */
package com.mivizo.android.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;

public class SeekBarDialog extends Dialog{
	private EbookActivity ebookActivity = null;
	private SeekBar seekBar = null;
	private TextView countText = null;
	private int index = 0;
	private int count = 0;
	private int y;
	private int mainHeight;
	
	private SeekBarDialogListener seekBarDialogListener = null;
	
	private int screenWidth = 480;
	
	private int screenHeight = 800;
	
	/**
	 * Mirrors the flag from the latest onProgressChanged, so a programmatic setProgress (flag
	 * false) stops the release callback from firing until the user drags again.
	 */
	private boolean fromUser = false;
	
	/**
	 * Last progress seen from the bar; onStopTrackingTouch treats it as one-based when converting
	 * it to a page.
	 */
	private int progress = 1;
	
	public interface SeekBarDialogListener {

		public void updateProgress(int pageIndex);
		
		public void onPageSelected(int pageIndex);
	}
	
	public SeekBarDialog(EbookActivity activity,int index,int count) {
		super(activity);
		try {
			this.ebookActivity = activity;
			this.index = index;
			this.count = count;
			// The theme is looked up by style name through RResource; any failure is only printed,
			// leaving the default dialog theme.
			getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		this.setCanceledOnTouchOutside(true);
		try {
			
			
			View mainView = LayoutInflater.from(ebookActivity).inflate(R.layout.e_seekbar_dialog, null);
			WindowManager win = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display d = win.getDefaultDisplay();

			screenWidth = d.getWidth();
			screenHeight = d.getHeight();
			int mainMargin = 0;
			
			// Sizes are fractions of screen height. For portrait 480x800: y = 66, bar height 75,
			// top margin 28. Landscape uses a taller 15% bar and a 5% margin.
			if(screenWidth > screenHeight){
				y = (int)(screenHeight*0.083f);
				mainHeight = (int)(screenHeight*0.15);
				mainMargin = (int)(screenHeight*0.05);
			}else{
				y = (int)(screenHeight*0.083f);
				mainHeight = (int)(screenHeight*0.09375f);
				mainMargin = (int)(screenHeight*0.035f);
			}
			

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			
			// With bottom gravity, lp.y lifts the window from the screen's bottom edge, so the bar
			// sits about 8% of the height above it.
			lp.gravity=Gravity.BOTTOM|Gravity.LEFT;
			lp.y=y;
			getWindow().setAttributes(lp);

			setContentView(mainView, new FrameLayout.LayoutParams(screenWidth, mainHeight));
			
			// findViewById only finds these views after setContentView above, so these lookups
			// must stay below it.
			countText = (TextView)findViewById(R.id.percent);
			countText.setText("\u603b\u9875\u6570");
			countText.setTextColor(Color.GRAY);
			countText.setTextSize(12);
			countText.setGravity(Gravity.CENTER);
			// On a 480-wide screen the label is 384 wide with a 48-pixel left margin, which
			// centres it horizontally.
			RelativeLayout.LayoutParams textLay = new RelativeLayout.LayoutParams((int)(screenWidth*0.8), (int)(screenHeight*0.04735));
			textLay.setMargins((int)(screenWidth*0.1f),(int)(screenHeight*0.005f), 0, 0);
			textLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			countText.setLayoutParams(textLay);
			
			seekBar = (SeekBar)findViewById(R.id.seek);
			
			// The bar is 0.8125 of the screen width (390 of 480), with a 45-pixel left offset.
			RelativeLayout.LayoutParams lpSeek = new RelativeLayout.LayoutParams((int)(screenWidth*(0.625f + 0.1875f)),  RelativeLayout.LayoutParams.WRAP_CONTENT );

			lpSeek.setMargins((int)(screenWidth*0.09375f), mainMargin, 0, 0);
			lpSeek.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			
			seekBar.setLayoutParams(lpSeek);
			
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if(fromUser){
						if(seekBarDialogListener != null){
							// Progress 0 is clamped to 1 so the reported page is never negative.
							// Progress 5 becomes page 4, and both 0 and 1 map to page 0.
							if(progress < 1) progress = 1;
							seekBarDialogListener.onPageSelected(progress -1);
						}
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int prog, boolean formUser) {
					fromUser = formUser;
					progress = prog;
					if (fromUser){
						if(seekBarDialogListener != null){
							seekBarDialogListener.updateProgress(progress);
						}
					}
				}
			});
			
			
			// The range must be set before updateProgress, or setProgress would be clamped to the
			// bar's default maximum of 100.
			seekBar.setMax(count);
			updateProgress(index , count);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSeekBarDialogListener(
			SeekBarDialogListener seekBarDialogListener) {
		this.seekBarDialogListener = seekBarDialogListener;
	}
	
	/**
	 * Call only after onCreate, since seekBar and countText are null until then. The percentage
	 * truncates: index 37 of 200 gives 0.185, shown as 18%.
	 */
	public void updateProgress(int index,int count){
		seekBar.setProgress(index);
		float pen = (float)index/(float)count;
		int penValue = (int) (pen*100);
		String text = index+"/"+count + "\u9875\uff0c\u4f4d\u4e8e\u672c\u4e66\u7684"+penValue+"%";
		countText.setText(text);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
