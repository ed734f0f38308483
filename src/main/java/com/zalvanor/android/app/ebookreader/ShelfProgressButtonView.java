/*
 * Draws a download-state overlay for a shelf book from four children placed at fixed pixel
 * positions in an AbsoluteLayout: an icon, a status text, a progress track image and a coloured
 * bar. setStatus stores the status and picks which children show, with their image and colour.
 * setProgressValue then sets the bar width, but only while the status is 1. The bar's maximum
 * width of 100 matches the track width.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivizo.android.common.MyLog;

public class ShelfProgressButtonView extends AbsoluteLayout {
	public String ebookId;
	
	private ImageView imageView = null;
	private  RelativeLayout progress = null;
	private  ImageView imgPlant  = null;
	private TextView textView = null;
	/**
	 * Holds the last value given to setStatus; setProgressValue acts only when it is 1.
	 */
	private int status = 0;
	public int extendNameType = 0;

	public ShelfProgressButtonView(Context context) {
		super(context);
		init(null);
	}

	public ShelfProgressButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	/**
	 * Children are added in the order icon, text, track, bar, so the bar draws over the track.
	 * Positions are raw pixels: the icon is 50x50 at (24,26), the text 95x25 at (0,62) and the
	 * track 100x18 at (0,79). The bar starts 0 wide and 12 high at (0,85), inside the track's span
	 * of 79 to 97.
	 */
	private void init(AttributeSet attrs) {
		try {
			imageView = new ImageView(getContext());
			addView(imageView);
			imageView.setLayoutParams(new AbsoluteLayout.LayoutParams(50,
					50, 24, 26));
			
			textView = new TextView(getContext());
			addView(textView);
			textView.setLayoutParams(new AbsoluteLayout.LayoutParams(95,
					25, 0, 62));
			textView.setTextSize(11);
			textView.setTextColor(Color.RED);
			textView.setGravity(Gravity.CENTER);
			textView.setVisibility(View.GONE);
			
			imgPlant = new ImageView(getContext());
			this.addView(imgPlant);
			imgPlant.setLayoutParams(new AbsoluteLayout.LayoutParams(100, 18, 0, 79));
			imgPlant.setImageResource(RResource.getDrawable("progress_plant"));
			
			progress = new RelativeLayout(getContext());
			this.addView(progress);
			progress.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 12, 0, 85));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置书籍的状态[-1:验证, 0：等待, 1：暂停图标, 2：隐藏, 3：重新启动, 5：下载, 6：数据转换]
	 * 
	 * @param s
	 *            状态
	 */
	public void setStatus(int s) {
		// Each status has its own if, so a value with no branch, such as 4, only stores the status
		// and invalidates. setVisibility(0) equals View.VISIBLE. Statuses -1 and 0 leave the bar
		// colour as it was.
		try {
			this.status = s;
			
			// -1: 验证中
			if (s == -1) {
				
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(RResource.getDrawable("account_confirmimg"));
				imgPlant.setVisibility(0);
				progress.setVisibility(0);
				textView.setVisibility(View.GONE);

				MyLog.i("ShelfProgressButtonView", "status=" + s);
			}
			// 0： 等待 
			if (s == 0) {
				
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageResource(RResource.getDrawable("shelf_wait"));
				imgPlant.setVisibility(0);
				progress.setVisibility(0);
				textView.setVisibility(View.GONE);

				MyLog.i("ShelfProgressButtonView", "status=" + s);
			}
			// 1：显示暂停图标，进度条为绿色
			if (s == 1) {
				imageView.setVisibility(View.VISIBLE);
				imgPlant.setVisibility(0);
				progress.setVisibility(0);
				textView.setVisibility(View.GONE);

				imageView.setImageResource(RResource.getDrawable("pause"));
				progress.setBackgroundColor(Color.GREEN);
			}

			// 2：隐藏全部进度控件
			if (s == 2) {
				imageView.setVisibility(View.GONE);
				imgPlant.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);

				progress.setBackgroundColor(Color.GREEN);
			}

			// 3：显示重新启动图标
			if (s == 3) {
				imageView.setVisibility(View.VISIBLE);
				imgPlant.setVisibility(View.VISIBLE);
				progress.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);

				imageView.setImageResource(RResource.getDrawable("shelf_re_start"));
				progress.setBackgroundColor(Color.RED);
			}

			// 5：下载
			if (s == 5) {
				imageView.setVisibility(View.VISIBLE);
				imgPlant.setVisibility(View.VISIBLE);
				progress.setVisibility(View.VISIBLE);
				textView.setVisibility(View.GONE);

				imageView.setImageResource(RResource.getDrawable("download"));
				progress.setBackgroundColor(Color.parseColor("#FFAA3F"));
			}
			
			// 6：数据转换中
			if (s == 6) {
				imageView.setVisibility(View.VISIBLE);
				imgPlant.setVisibility(View.VISIBLE);
				progress.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				textView.setText("数据转换中...");
				textView.setTextColor(Color.GREEN);
				progress.setBackgroundColor(android.graphics.Color.BLUE);
			}

			imageView.postInvalidate();
			progress.postInvalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 按当前进度所占比例设置进度条宽度（仅在状态1时生效）.
	 * 
	 * @param pos
	 *            当前进度
	 * @param total
	 *            总量
	 */
	public void setProgressValue(float pos, float total) {
		// A pos of 0 leaves the bar unchanged. A pos strictly between 0 and total sets the width
		// to (int)(100*pos/total), so pos 30 of 120 gives 25 px. A pos at or above total, or a
		// negative pos, gives the full 100 px.
		if(status == 1 && pos != 0) {
			if (pos > 0 && pos < total) {
				float penFloat = pos / total;
				int width = (int) (100 * penFloat);
				progress.setLayoutParams(new AbsoluteLayout.LayoutParams(width, 12, 0, 85));
			} else {
				progress
						.setLayoutParams(new AbsoluteLayout.LayoutParams(100, 12, 0, 85));
			}
		}
	}
	
	public int getStatus() {
		return status;
	}
}
