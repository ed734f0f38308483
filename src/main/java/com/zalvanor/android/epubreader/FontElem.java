/*
 * Holds a Paint together with a page-text buffer and a 1024-slot float array; each setter replaces
 * the Paint with a new left-aligned, anti-aliased one.
 */
package com.zalvanor.android.epubreader;

import android.graphics.Color;
import android.graphics.Paint;

public class FontElem {
	public Paint paint;
	public float[] wordXY = new float[1024];
	public StringBuffer pageStr = new StringBuffer();

	public FontElem() {

	}

	public void setPaint(float fontSize, int textColor) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.LEFT);

		paint.setTextSize(fontSize);
		paint.setColor(textColor);
	}

	public void setBoldPaint(float fontSize) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.LEFT);

		paint.setTextSize(fontSize + 1);

		// Bold text is one size unit larger than fontSize, and its colour follows
		// EpubViewActivity.isDay rather than a caller-supplied colour.
		paint.setColor(EpubViewActivity.isDay ? Color.parseColor("#333333") : Color.parseColor("#9E9E9F"));
		paint.setFakeBoldText(true);
	}
}
