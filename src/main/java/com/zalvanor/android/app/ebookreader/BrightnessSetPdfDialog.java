/*
 * Shows a translucent strip near the bottom of the screen holding an icon and a seek bar that
 * changes the reading activity's window brightness. onCreate sizes the window and its child views
 * from the current display size, then starts the bar at the activity's stored brightness or, when
 * that is -1, at the system SCREEN_BRIGHTNESS setting. Dragging the bar goes through
 * setBrightness, which sets the activity window's screenBrightness and copies the value into the
 * brightness field. Releasing the thumb passes that field to the activity's saveBrightNess, so the
 * field is the state the listener, setBrightness and onStop share.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.mivizo.android.common.MyLog;

public class BrightnessSetPdfDialog extends Dialog {

	/**
	 * Brightness on the 0..255 scale, the same scale as the seek bar maximum and the system
	 * setting.
	 */
	private int brightness = 0;
	/**
	 * Activity whose window brightness is changed; it also supplies the inflater and the stored
	 * brightness.
	 */
	private EbookActivity ebookActivity = null;
	private SeekBar seekBar = null;
	/**
	 * Default size, replaced by the real display size in onCreate.
	 */
	private int screenWidth = 480; // 屏幕宽度-480像素
	private int screenHeight = 800;// 屏幕高度-800像素
	/**
	 * Icon size, strip height and lift above the bottom edge, all in pixels and computed in
	 * onCreate.
	 */
	private int fontWidth, fontHeight;
	private int mainHeight;
	private int y;

	public BrightnessSetPdfDialog(Context context, EbookActivity activity) {
		super(context);
		try {
			ebookActivity = activity;
			// A failed style lookup is only printed, and the dialog keeps its default theme.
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
		setCanceledOnTouchOutside(true);
		try {
			LayoutInflater factory = LayoutInflater.from(ebookActivity);
			final View v = factory.inflate(R.layout.p_set_seekbar_dialog, null);
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// These sizes follow the current orientation, so width greater than height selects the
			// landscape branch below.
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			/** 全局属性 */
			if (screenWidth > screenHeight) {
				// Landscape uses a fixed 71 px strip and sizes the icon from the height; for
				// 800x480 this gives y = 39, fontWidth = 47 and fontHeight = 14.
				y = (int) ((float) screenHeight * 0.083f);
				mainHeight = 71;
				fontWidth = (int) ((float) screenHeight * 0.0989f);
				fontHeight = (int) ((float) screenHeight * 0.03025f);
			} else {
				y = (int) ((float) screenHeight * 0.083f);
				// Portrait scales everything; for 480x800 mainHeight = 71, matching the landscape
				// constant, and fontWidth = 87.
				mainHeight = (int) ((float) screenHeight * 0.08875f);
				fontWidth = (int) ((float) screenWidth * 0.1822222f);
				fontHeight = (int) ((float) screenHeight * 0.03025f);
			}
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// With bottom-left gravity, params.y lifts the window y pixels above the bottom edge.
			params.gravity = Gravity.BOTTOM | Gravity.LEFT;
			params.y = y;
			getWindow().setAttributes(params);
			setContentView(v, new FrameLayout.LayoutParams(screenWidth, mainHeight));
			
			/** 加载各个控件 */
			ImageView font = (ImageView) findViewById(R.id.imglight);
			ViewGroup.MarginLayoutParams fontparams = new ViewGroup.MarginLayoutParams(
					fontWidth, fontHeight);
			fontparams.setMargins((int) ((float) screenWidth * 0.05f), 0, 0, 0);
			RelativeLayout.LayoutParams fontlay = new RelativeLayout.LayoutParams(fontparams);
			fontlay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			fontlay.addRule(RelativeLayout.CENTER_VERTICAL);
			font.setLayoutParams(fontlay);

			seekBar = (SeekBar) findViewById(R.id.seek);
			// The bar takes about 55.4% of the width after a 27.9% left margin; on a 480 px screen
			// it is 266 px wide and starts at x = 134.
			ViewGroup.MarginLayoutParams seekParams = new ViewGroup.MarginLayoutParams(
					(int) (((float) screenWidth) * 0.5541667f),
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			seekParams.setMargins((int) (((float) screenWidth) * 0.2791667f), 0, 0, 0);
			RelativeLayout.LayoutParams lpSeek = new RelativeLayout.LayoutParams(seekParams);
			lpSeek.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lpSeek.addRule(RelativeLayout.CENTER_VERTICAL);
			seekBar.setLayoutParams(lpSeek);

			// A return of -1 means the activity has no stored value, so the system setting is
			// read, defaulting to 255 when absent.
			int bright = ebookActivity.getBrightNess();
			if (bright == -1)
				brightness = Settings.System.getInt(ebookActivity.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS, 255);
			else
				brightness = bright;
			MyLog.d("brightness", "brightness=" + brightness);
			seekBar.setMax(255);
			seekBar.setProgress(brightness);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Saves the last value set by onProgressChanged, already clamped to at least
					// 2.
					ebookActivity.saveBrightNess(brightness);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags change the window; calls to setProgress from code are
					// ignored.
					if (fromUser) {
						// Clamping keeps the window brightness at no less than 2/255 instead of 0;
						// a progress of 0 becomes 2, or about 0.0078.
						if (progress < 2)
							progress = 2;
						setBrightness(ebookActivity, progress);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		saveBrightness(getContext().getContentResolver(), brightness);
	}

	/*
	 * 设置亮度时，改变屏幕的亮度参数，保存亮度值
	 */
	private void setBrightness(Activity activity, int paramInt) {
		WindowManager.LayoutParams localLayoutParams = activity.getWindow().getAttributes();
		// Maps 0..255 onto the 0..1 range of screenBrightness; 128 gives about 0.502.
		localLayoutParams.screenBrightness = Float.valueOf(paramInt) * (1f / 255f);
		activity.getWindow().setAttributes(localLayoutParams);
		// Stores the clamped value so that releasing the thumb saves what the window actually
		// shows.
		brightness = paramInt;
	}

	private void saveBrightness(ContentResolver paramContentResolver, int paramInt) {
	}

	public interface SeekBarDialogListener {
		public void onPageSelected(int currentPage);
	}

}
