/*
 * Draws the two handles that mark the ends of a text selection and tests whether a touch falls on
 * one. Handle size is derived once from the display DPI. Each handle is a five-point polygon,
 * filled translucent blue and then stroked in near-opaque black. The hit tests also store the
 * touch's vertical distance from the anchor, doubled, which the offset getters return, so they
 * must be called before those getters.
 */
package com.zalvanor.android.epubreader.getword;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.zalvanor.android.app.ebookreader.EbookActivity;

public class SelectCurser {
    private final Paint myLinePaint = new Paint();
    private final Paint myFillPaint = new Paint();
    /**
     * Length of the handle's tip beyond the anchor point, DPI/12.
     */
    private int mOurAccent;
    private int mOurWidth;
    private int mOurHeight;
    /**
     * The offset fields are written by isLeftPoint and isRightPoint on every call, whatever the
     * result.
     */
    private int mLeftOffsetX;
    private int mLeftOffsetY;
    private int mRightOffsetX;
    private int mRightOffsetY;
    private EbookActivity mEbookActivity;

    public SelectCurser (EbookActivity ebookActivity) {
    	mEbookActivity = ebookActivity;
        init();
    }
    
    /**
     * The tip sits below (x, y) by the accent and the body rises by the height. With 240 DPI the
     * accent is 20, the width 34 (half 17) and the height 48, giving points (x,y+20), (x+17,y),
     * (x+17,y-48), (x-17,y-48), (x-17,y).
     */
    public void drawLeftSelectionCursor(Canvas canvas, int x, int y) {
    	final int halfWidth = mOurWidth >> 1;
        final int[] px = {x, x + halfWidth, x + halfWidth, x - halfWidth,  x - halfWidth, };
        final int[] py = {y + mOurAccent,  y, y - mOurHeight,
                           y - mOurHeight, y };
        setFillColor();
        fillPolygon(canvas, px, py);
        setLineColor();
        drawPolygonalLine(canvas, px, py);
    }
    
    /**
     * Mirror of the left handle: the tip sits above y by the accent and the body extends downward
     * by the height.
     */
    public void drawRightSelectionCursor(Canvas canvas, int x, int y) {
    	final int halfWidth = mOurWidth >> 1;
        final int[] px = {x, x + halfWidth, x + halfWidth, x - halfWidth,  x - halfWidth, };
        final int[] py = { y - mOurAccent , y, y + mOurHeight,
                           y + mOurHeight, y };
        setFillColor();
        fillPolygon(canvas, px, py);
        setLineColor();
        drawPolygonalLine(canvas, px, py);
    }

    private void setLineColor() {
        myLinePaint.setColor(Color.argb(250, 0, 0, 0));
    }

    private void setFillColor() {
        myFillPaint.setColor(Color.argb(240, 25, 134, 253));
    }

    /**
     * Starts at the last point and lines through every point, ending back at the last one, which
     * closes the shape; xs and ys need the same, non-zero length.
     */
    public void fillPolygon(Canvas canvas, int[] xs, int[] ys) {
        final Path path = new Path();
        final int last = xs.length - 1;
        path.moveTo(xs[last], ys[last]);
        for (int i = 0; i <= last; ++i) {
            path.lineTo(xs[i], ys[i]);
        }
        canvas.drawPath(path, myFillPaint);
    }

    /**
     * Same closed path as fillPolygon, stroked with the 1-pixel line paint.
     */
    private void drawPolygonalLine(Canvas canvas, int[] xs, int[] ys) {
        final Path path = new Path();
        final int last = xs.length - 1;
        path.moveTo(xs[last], ys[last]);
        for (int i = 0; i <= last; ++i) {
            path.lineTo(xs[i], ys[i]);
        }
        canvas.drawPath(path, myLinePaint);
    }
    
    /**
     * The path starts and ends 5 pixels either side of the midpoint of the first and last
     * vertices, along x if their x values differ, else along y. For example, xs[0]=10 and
     * xs[last]=30 give midpoint 20, a start at 25 and an end at 15.
     */
    public void drawOutline(Canvas canvas, int[] xs, int[] ys) {
        final int last = xs.length - 1;
        int addY = (ys[0]+ys[last])/2;
        int addX = (xs[0]+xs[last])/2;
        int lastX = addX, lastY = addY;
        if (xs[0] != xs[last]) {
            if (xs[0] > xs[last]) {
            	addX-=5;
            	lastX+=5;
            } else {
            	addX+=5;
            	lastX-=5;
            }
        } else if (ys[0] > ys[last]) {
        	addY-=5;
        	lastY+=5;
        } else {
        	addY+=5;
        	lastY-=5;
        }
        final Path path = new Path();
        path.moveTo(addX, addY);
        for (int i = 0; i <= last; ++i) {
            path.lineTo(xs[i], ys[i]);
        }
        path.lineTo(lastX, lastY);
        canvas.drawPath(path, myFillPaint);
    }

    /**
     * On a new object the height is always 0, so the sizes are computed here; a DPI below 5 leaves
     * the height at 0. The fill paint keeps its default fill style.
     */
    private void init() {
        if (mOurHeight == 0) {
        	int DPI = mEbookActivity.getDisplayDPI();
            mOurAccent = ( DPI/12 );
            mOurWidth = ( DPI/7 );
            mOurHeight = ( DPI/5 );
        }
        
        myLinePaint.setStyle(Paint.Style.STROKE);
        myLinePaint.setStrokeWidth(1);
        myLinePaint.setAntiAlias(true);
    }

    public int getOurWidth() {
        return mOurWidth;
    }
    
    public int getOurHeight() {
        return mOurHeight;
    }
    
    public int getOurAccent() {
        return mOurAccent;
    }
    
    /**
     * True only when the touch lies strictly inside the handle's rectangle above the anchor. The
     * offset is stored first: an anchor at y=500 and a touch at 480 give -40.
     */
    public boolean isLeftPoint(int CurserX, int CurserY,int x,int y){
		mLeftOffsetY = (y-CurserY)<<1;
		mLeftOffsetX = 0;
		return x > CurserX-(mOurWidth>>1) &&  x < CurserX+(mOurWidth>>1)
				&&  y < CurserY && y > CurserY-mOurHeight;
    }
    
    /**
     * Same test for the rectangle below the anchor; an anchor at 500 and a touch at 520 store +40.
     */
    public boolean isRightPoint(int CurserX, int CurserY,int x,int y){
		mRightOffsetY = ( (y-CurserY) )<<1;
		mRightOffsetX = 0;	
		return x > CurserX-(mOurWidth>>1) &&  x < CurserX+(mOurWidth>>1)
				&&  y > CurserY && y < CurserY+mOurHeight;
    }
    
    public int getLeftOffsetX(){
    		return mLeftOffsetX;
    }
    
    public int getLeftOffsetY(){
		return mLeftOffsetY;
    }
    
    public int getRightOffsetX(){
    		return mRightOffsetX;
    }
    
    public int getRightOffsetY(){
		return mRightOffsetY;
    }
    
}
