/*
 * A dialog that shows a note string in black text, centred on a note background image, and closes
 * when the user taps outside it. The constructor stores the text and applies a translucent,
 * title-less theme; onCreate builds the whole view tree in code around one TextView, and any
 * exception while building it is only printed.
 */
package com.zalvanor.android.epubreader;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;

public class NoteDialog extends Dialog {
	private String note;


	public NoteDialog(EbookActivity ebookActivity, String note) {
		super(ebookActivity);
		this.note = note;
		try {
			// The theme is set before onCreate runs, so the translucent, title-less style is in
			// place when the window content is built.
			getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setCanceledOnTouchOutside(true);

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// The window is centred on screen, and the content wraps its size, so the background
			// drawable and the text set the dialog's size.
			lp.gravity = Gravity.CENTER;
			getWindow().setAttributes(lp);
			RelativeLayout mainLayout = new RelativeLayout(getContext());
			setContentView(mainLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// 窗口主体
			 mainLayout.setBackgroundResource(R.drawable.epub_note);

			/** 提示信息text */
			TextView promptTv = new TextView(getContext());
			promptTv.setTextColor(Color.BLACK);
			promptTv.setTextSize(15);
			promptTv.setText(note);
			ViewGroup.MarginLayoutParams promptParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			RelativeLayout.LayoutParams promptParamsLay = new RelativeLayout.LayoutParams(promptParams);
			// The text is centred inside the background layout with no margins, so any padding
			// around it comes from the background drawable.
			promptParamsLay.addRule(RelativeLayout.CENTER_IN_PARENT);
			promptParamsLay.setMargins(0, 0, 0, 0);
			promptTv.setLayoutParams(promptParamsLay);
			mainLayout.addView(promptTv);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
