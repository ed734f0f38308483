/*
 * A translucent dialog, pinned near the bottom of the screen, shows the reading position as a
 * chapter title line, a "page/total, percent" line and a seek bar. The constructor stores the
 * starting page, total and title. onCreate inflates the layout, sizes each child from the display
 * size and then calls updateProgress to fill the views. While the user drags, each position goes
 * to the listener's updateProgress; on release, the last position goes to onPageSelected.
 * updateProgress and setMax use views created in onCreate, so they only work after the dialog has
 * been created.
 */
package com.zalvanor.android.epubreader;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;

import java.text.DecimalFormat;

public class EpubSeekBarDialog extends Dialog {
	private SeekBar seekBar = null;

	private TextView countText = null;
	private String chapterName;

	private int index = 0;

	private int count = 0;

	private SeekBarDialogListener seekBarDialogListener = null;

	/**
	 * Fallback size; onCreate overwrites both with the real display size before any layout is
	 * computed from them.
	 */
	private int screenWidth =480;
	private int screenHeight =800;
	
	/**
	 * Last progress value seen in onProgressChanged; onStopTrackingTouch sends it to
	 * onPageSelected.
	 */
	private int zjSeekBar = 1 ;
	
	/**
	 * Records whether the latest progress change came from the user, so a release after only
	 * programmatic setProgress calls fires no onPageSelected.
	 */
	private boolean isturnZj = false;
	
	private Context context;
	private TextView chapterNameTv;

	public EpubSeekBarDialog(Context context, int index, int count, String chapterName) {
		super(context);

		this.index = index;
		this.count = count;
		this.context = context;
		this.chapterName = chapterName;
		try {
			// The theme is set on the dialog's context before onCreate inflates anything, so the
			// layout picks up the translucent, title-less style; if this fails, the error is only
			// printed.
			getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setCanceledOnTouchOutside(true);
		try {
			View mainView = LayoutInflater.from(getContext()).inflate(R.layout.e_seekbar_dialog, null);

			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			// The window's top edge sits at about 77.8% of screen height, and the content is about
			// 14.1% tall, so the bar ends near 91.9%; on an 800px-high screen that is y = 622 and
			// height 112.
			lp.y = (int) (screenHeight * 0.77765f);
			getWindow().setAttributes(lp);

			setContentView(mainView, new FrameLayout.LayoutParams(screenWidth, (int) (screenHeight * 0.14110f)));

			// The title line is built in code and added to the window content, with a 0.5% top
			// margin so it sits above the percent text.
			chapterNameTv = new TextView(context);
			chapterNameTv.setTextColor(Color.GRAY);
			chapterNameTv.setTextSize(13);
			chapterNameTv.setGravity(Gravity.CENTER);

			ViewGroup.MarginLayoutParams chapterNameTvP = new ViewGroup.MarginLayoutParams(screenWidth, (int) (screenHeight * 0.04735));
			chapterNameTvP.setMargins(0, (int) (screenHeight * 0.005f), 0, 0);
			RelativeLayout.LayoutParams chapterNameTvL = new RelativeLayout.LayoutParams(chapterNameTvP);
			chapterNameTvL.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			addContentView(chapterNameTv, chapterNameTvL);

			countText = (TextView) findViewById(R.id.percent);
			countText.setTextColor(Color.GRAY);
			countText.setTextSize(12);
			countText.setGravity(Gravity.CENTER);
			// The percent text is 90% of the screen width with a 5% left margin, so it is centred
			// horizontally; it sits 4% of the screen height down, and the seek bar sits at 8%.
			ViewGroup.MarginLayoutParams textParams = new ViewGroup.MarginLayoutParams((int) (screenWidth * 0.9), (int) (screenHeight * 0.04735));
			textParams.setMargins((int) (screenWidth * 0.050f), (int) (screenHeight * 0.04f), 0, 0);
			RelativeLayout.LayoutParams textLay = new RelativeLayout.LayoutParams(textParams);
			textLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			countText.setLayoutParams(textLay);

			seekBar = (SeekBar) findViewById(R.id.seek);

			ViewGroup.MarginLayoutParams seekParams = new ViewGroup.MarginLayoutParams((int) (screenWidth * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
			seekParams.setMargins((int) (screenWidth * 0.05f), (int) (screenHeight * 0.08f), 0, 0);
			RelativeLayout.LayoutParams lpSeek = new RelativeLayout.LayoutParams(seekParams);
			lpSeek.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			seekBar.setLayoutParams(lpSeek);

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (isturnZj) {
						if (seekBarDialogListener != null) {
							seekBarDialogListener.onPageSelected(zjSeekBar);
						}

					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Both fields are overwritten on every change, so a later programmatic change
					// resets the flag and cancels a pending page selection.
					isturnZj = fromUser;
					zjSeekBar = progress;
					if (isturnZj) {
						if (seekBarDialogListener != null) {
							seekBarDialogListener.updateProgress(progress);
						}
					}

				}
			});
			// The maximum is the page count, so a progress value maps directly to a page index.
			seekBar.setMax(count);
			updateProgress(index, count, chapterName);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Moves the bar to index and rebuilds the position text; when count is 0, the fixed
	 * placeholder message is shown instead. Example: index 5, count 200 gives 2.5 and the text
	 * "5/200…2.5%".
	 */
	public void updateProgress(int index, int count, String chapterName) {
		seekBar.setProgress(index);
		String text = "正在加载中，请稍候...";
		if (count != 0) {
			String per;
			DecimalFormat df = new DecimalFormat("###.0");
			float pen = ((float) index / (float) count) * 100;
			MyLog.d("", "");
			// The pattern has no required integer digit, so values under 1 format like ".2" (index
			// 1 of 400 gives 0.25, rounded to ".2"); a "0" is prepended to show "0.2%".
			if (df.format(pen).substring(0, 1).equals(".")) {
				per = "0" + df.format(pen) + "%";
			} else {
				per = df.format(pen) + "%";
			}
			// Page 0 is shown as page 1 in the text only; the bar position and the percentage were
			// already computed with 0.
			if (index == 0) {
				index = 1;
			}
			text = index + "/" + count + "页，位于本书的" + per;
		}
		chapterNameTv.setText(chapterName);
		countText.setText(text);
	}

	/**
	 * Changes only the bar's range; the text keeps its old total until the next updateProgress.
	 */
	public void setMax(int count) {
		seekBar.setMax(count);
	}

	protected void onStop() {
		super.onStop();
	}

	public void setSeekBarDialogListener(SeekBarDialogListener seekBarDialogListener) {
		this.seekBarDialogListener = seekBarDialogListener;
	}

	/**
	 * updateProgress receives every user-made position while dragging; onPageSelected receives the
	 * final one when the finger lifts.
	 */
	public static interface SeekBarDialogListener {
		void updateProgress(int progress);

		void onPageSelected(int page);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

}
