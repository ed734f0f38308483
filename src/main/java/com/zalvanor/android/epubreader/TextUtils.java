/*
 * Splits a string into lines for a fixed text box and draws or returns them one page at a time.
 * GetTextIfon must run first: it measures one glyph, breaks the text at newlines and wherever the
 * running width passes the box width, stores the lines and returns the page count. DrawText and
 * getPageText then read up to one page of lines from mCurrentLine, which turnPage and KeyDown
 * move.
 */
package com.zalvanor.android.epubreader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;

import com.mivizo.android.common.MyLog;

import java.util.Vector;

public class TextUtils {
	private float mTextPosx;
	private float mTextPosy;
	private float mTextWidth;
	private float mTextHeight;
	private int mFontHeight;
	private int mPageLineNum;
	private int mCanvasBGColor;
	private int mFontColor;
	private int mAlpha;
	private int mRealLine;
	private int mCurrentLine;
	private int mTextSize;
	private String mStrText;
	private Vector mString;
	private Paint mPaint;
	public int totalPages;

	public TextUtils(float x, float y, float w, float h) {
		mTextPosx = 0;
		mTextPosy = 0;
		mTextWidth = 0;
		mTextHeight = 0;
		mFontHeight = 0;
		mPageLineNum = 0;
		mCanvasBGColor = 0;
		mFontColor = 0;
		mAlpha = 0;
		mRealLine = 0;
		mCurrentLine = 0;
		mTextSize = 0;
		mStrText = "";
		mString = null;
		mPaint = null;
		totalPages = 0;
		MyLog.i("text", "1");
		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);
		mPaint.setAntiAlias(true);
		mString = new Vector();
		mTextPosx = x;
		mTextPosy = y;
		mTextWidth = w;
		mTextHeight = h;
	}

	public int GetTextIfon(String str, int size) {
		mString.clear();
		mTextSize = size;
		mStrText = str;
		mPaint.setTextSize(mTextSize);
		totalPages = 0;
		mRealLine = 0;
		MyLog.i("text2", "5");
		int StartPos = 0;
		int w = 0;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Line height is from top to descent, plus 2 px spacing.
		mFontHeight = (int) (Math.ceil(fm.descent - fm.top) + 2);
		// Is 0 if the box is shorter than one line, and then the division below throws
		// ArithmeticException.
		mPageLineNum = (int) (mTextHeight / mFontHeight);
		float[] widths = new float[1];
		String c = "天";
		mPaint.getTextWidths(c, widths);
		// Every character is treated as this glyph's width, truncated to int. With a 24 px glyph
		// and a 300 px box, 12 characters fit (288) and the 13th (312) wraps.
		int n = (int) widths[0];
		int count = mStrText.length();
		for (int i = 0; i < count; ++i) {
			if (mStrText.charAt(i) == '\n') {
				mRealLine++;
				mString.addElement(mStrText.substring(StartPos, i));
				StartPos = (i + 1);
				w = 0;
			} else {
				w += n;
				if (w > mTextWidth) {
					mRealLine++;
					mString.addElement(mStrText.substring(StartPos, i));
					StartPos = i;
					// The line ends before character i, and --i makes the loop place that same
					// character first on the next line.
					--i;
					w = 0;
				} else if (i == count - 1) {
					mRealLine++;
					mString.addElement(mStrText.substring(StartPos, count));
				}
			}
		}
		// Ceiling division: 25 lines at 10 per page give 2, and the remainder adds a third page.
		totalPages = (mRealLine / mPageLineNum);
		if (mRealLine % mPageLineNum != 0) {
			totalPages += 1;
		}
		return totalPages;
	}

	public void DrawText(Canvas canvas) {
		String strCurLine = "";
		int currentpos = mCurrentLine;
		int i = 0;
		while (currentpos < mRealLine && currentpos < mString.size()
				&& i < mPageLineNum) {
			strCurLine = mString.elementAt(currentpos).toString();
			MyLog.i("text", strCurLine);
			// The y value is a baseline; each line is drawn mFontHeight lower than the one before.
			canvas.drawText(strCurLine, mTextPosx, mTextPosy + mFontHeight * i,
					mPaint);
			currentpos++;
			i++;
		}
	}

	public String getPageText() {
		String strCurLine = "";
		int currentpos = mCurrentLine;
		int i = 0;
		while (currentpos < mRealLine && currentpos < mString.size()
				&& i < mPageLineNum) {
			String str = mString.elementAt(currentpos).toString();
			// Lines are joined with no separator, so the breaks are lost.
			strCurLine += str;
			currentpos++;
			i++;
		}
		return strCurLine;
	}

	public boolean KeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (mCurrentLine > 0)
				mCurrentLine--;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			// With 25 lines and 10 per page, scrolling down stops at mCurrentLine 14. The method
			// returns false for every key.
			if (mCurrentLine + mPageLineNum < mRealLine - 1)
				mCurrentLine++;
		}
		return false;
	}

	public void turnPage(int currPage) {
		mCurrentLine = ((currPage - 1) * mPageLineNum);
	}
}
