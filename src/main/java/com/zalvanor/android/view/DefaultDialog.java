/*
 * Builds a confirm dialog in code with a title, a message and two buttons whose clicks go to
 * listeners the caller supplies. The constructor only stores the texts and applies a theme.
 * onCreate measures the display and computes the panel and button geometry into fields. It then
 * positions the window and builds a full-screen RelativeLayout holding a centred content panel
 * with the title, message and buttons. Call setOnNegativeButton and setOnPositiveButton before the
 * dialog can be clicked, since each button's click handler calls its listener directly.
 */
package com.zalvanor.android.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;

public class DefaultDialog extends Dialog {
	private TextView negativeButton = null;
	private TextView positiveButton = null;

	/**
	 * Fallback size, replaced in onCreate by the measured display size.
	 */
	private int screenWidth = 480;
	private int screenHeight = 800;
	/**
	 * Height assumed at a 5:3 aspect from the width; the portrait vertical sizes are taken from it
	 * rather than from the real height.
	 */
	private int showScreenHeight;
	private View.OnClickListener negativeButtonListener;
	private View.OnClickListener positiveButtonListener;
	private int y;
	private int x;
	private int buyWidth;
	private int buyHeight;
	private int buyx;
	private int buyy;
	private int noWidth;
	private int noHeight;
	private int nox;
	private int noy;
	private String mTitle = "";
	private String mMessage = "";
	private int mainWidth;
	private int mainHeight;
	/**
	 * Height-to-width ratio used for showScreenHeight, so a width of 480 gives 800.
	 */
	private float rate = (float)5 / 3;

	public DefaultDialog(EbookActivity context, String title, String message) {
		super(context);
		try {
			mTitle = title;
			mMessage = message;
			// If applying the theme fails, the exception is only printed and the dialog is still
			// constructed.
			getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any exception in the setup below is printed and the remaining steps are skipped, leaving
		// the dialog partly built.
		try {
			setCanceledOnTouchOutside(true);
			WindowManager windowManager = (WindowManager) this.getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			showScreenHeight = (int) (screenWidth * rate);

			// 根据屏幕尺寸动态调整字体大小和提示框大小
			float textSizedp = ShowConstant.adjustFontSize(
					ShowConstant.displayWidth, ShowConstant.displayHeight);

			// Landscape uses fixed pixel sizes centred on the screen, as the buy dialog does;
			// portrait and square screens derive them from the width.
			if (screenWidth > screenHeight) {
				// Example at 800x480: the 400x222 panel is offset to x=200, y=129.
				mainWidth = 400;
				mainHeight = 222;
				x = (screenWidth - mainWidth) / 2;
				y = (screenHeight - mainHeight) / 2;
				buyWidth = noWidth = 132;
				buyHeight = noHeight = 56;
				buyx = nox = 49;
				buyy = noy = 149;
			} else {
				// Example at 480x800: x=31, y=289, panel 415x222, each button 207x68, side margin
				// 49 and top margin 135.
				x = (int) (screenWidth * 0.0666f);
				y = (int) (showScreenHeight * 0.36125f);
				mainWidth = (int) (screenWidth * 0.8666f);
				mainHeight = (int) (showScreenHeight * 0.2775f);

				buyWidth = (int) (mainWidth * 0.5);
				buyHeight = (int) (mainWidth * 0.5 * 0.33);

				buyx = (int) (screenWidth * 0.1021f);
				buyy = (int) (screenHeight * 0.16875f);

				noWidth = (int) (mainWidth * 0.5);
				noHeight = (int) (mainWidth * 0.5 * 0.33);

				nox = (int) (screenWidth * 0.1021f);
				noy = (int) (screenHeight * 0.16875f);
			}
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// TOP|LEFT makes lp.x and lp.y offsets from the top-left corner of the screen rather
			// than from its centre.
			lp.gravity = Gravity.TOP | Gravity.LEFT;
			lp.x = x;
			lp.y = y;
			getWindow().setAttributes(lp);
			RelativeLayout mainLayout = new RelativeLayout(getContext());
			mainLayout.setBackgroundColor(getContext().getResources().getColor(
					R.color.mengbancolor));
			// The root fills the whole screen with the mask colour, and its CENTER gravity places
			// the content panel in the middle of it.
			this.setContentView(mainLayout, new FrameLayout.LayoutParams(
					screenWidth, screenHeight));
			mainLayout.setGravity(Gravity.CENTER);

			RelativeLayout contentLayout = new RelativeLayout(getContext());
			mainLayout.addView(contentLayout,
					new RelativeLayout.LayoutParams(mainWidth, mainHeight));
			contentLayout.setBackgroundResource(R.drawable.epub_buy_alter);

			TextView alert = new TextView(getContext());
			alert.setTextColor(Color.BLACK);
			alert.setText(mTitle);
			// The title is 2 units smaller than the button text and the message 4 smaller, all
			// from the same base size.
			alert.setTextSize(textSizedp - 2f);

			alert.setPadding(0, (int) (screenHeight * 0.025f), 0, 0);
			alert.setGravity(Gravity.CENTER);
			alert.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// 设置提示框的消息内容
			TextView promptTv = new TextView(getContext());
			promptTv.setTextColor(Color.BLACK);
			promptTv.setTextSize(textSizedp - 4f);
			promptTv.setText(mMessage);
			promptTv.setGravity(Gravity.CENTER_HORIZONTAL);
			ViewGroup.MarginLayoutParams promptParams = new ViewGroup.MarginLayoutParams(
					(int) (mainWidth * 0.9), (int) (mainHeight * 0.45));
			// Wrapping the margin params keeps the 90% by 45% panel-relative size while adding the
			// CENTER_IN_PARENT rule.
			RelativeLayout.LayoutParams promptParamsLay = new RelativeLayout.LayoutParams(
					promptParams);
			promptParamsLay.addRule(RelativeLayout.CENTER_IN_PARENT);
			promptTv.setLayoutParams(promptParamsLay);

			negativeButton = new TextView(getContext());
			positiveButton = new TextView(getContext());
			ViewGroup.MarginLayoutParams buyParams = new ViewGroup.MarginLayoutParams(
					buyWidth, buyHeight);
			buyParams.setMargins(buyx, buyy, 0, 0);
			RelativeLayout.LayoutParams buyLay = new RelativeLayout.LayoutParams(
					buyParams);
			// The negative button is pinned to the bottom-right of the panel; the positive one
			// gets only a bottom rule, so it stays at the left.
			buyLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			buyLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			negativeButton.setLayoutParams(buyLay);
			negativeButton.setText("取消");
			negativeButton.setTextColor(Color.parseColor("#007aff"));
			negativeButton.setTextSize(textSizedp);
			negativeButton.setGravity(Gravity.CENTER);
			negativeButton.setBackgroundResource(R.drawable.btn_default);

			ViewGroup.MarginLayoutParams noParams = new ViewGroup.MarginLayoutParams(
					noWidth, noHeight);
			noParams.setMargins(0, noy, nox, 0);
			RelativeLayout.LayoutParams noLay = new RelativeLayout.LayoutParams(
					noParams);
			noLay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			positiveButton.setLayoutParams(noLay);
			positiveButton.setText("确定");
			positiveButton.setTextColor(Color.parseColor("#007aff"));
			positiveButton.setTextSize(textSizedp);
			positiveButton.setGravity(Gravity.CENTER);
			positiveButton.setBackgroundResource(R.drawable.btn_default);

			contentLayout.addView(alert);
			contentLayout.addView(promptTv);
			contentLayout.addView(negativeButton);
			contentLayout.addView(positiveButton);

			negativeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Forwards to the listener from setOnNegativeButton, which must be set before
					// the user can click.
					negativeButtonListener.onClick(v);
				}
			});

			positiveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Forwards to the listener from setOnPositiveButton, under the same
					// precondition.
					positiveButtonListener.onClick(v);
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Stores the handler the negative button calls; the button click does nothing else, so
	 * dismissing is up to the handler.
	 */
	public void setOnNegativeButton(View.OnClickListener l) {
		negativeButtonListener = l;
	}

	public void setOnPositiveButton(View.OnClickListener l) {
		positiveButtonListener = l;
	}

}
