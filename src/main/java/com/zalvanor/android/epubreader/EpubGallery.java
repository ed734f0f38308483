/*
 * Shows book pages in a Gallery, turns swipes into page changes and asks a host callback for more
 * pages at either end. It also handles pinch zoom and pulls zoomed image pages back to the edges.
 * The constructor's touch listener zooms the selected EpubImageView and returns false, so
 * onTouchEvent still runs. onScroll and onFling record or force a direction, and onTouchEvent acts
 * on it at finger-up, using the position saved at finger-down. A long press sets a flag that sends
 * later moves and the release to the text view inside a RelativeLayout page.
 */
package com.zalvanor.android.epubreader;

import android.content.Context;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.RelativeLayout;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.epubreader.getword.DocinUtil;
import com.zalvanor.android.epubreader.getword.myTextView;

public class EpubGallery extends Gallery{
	private EpubImageView imageView;
	private GestureDetector gestureScanner;
	private int screenWidth=0;
	private int screenHeight=0;
	/**
	 * Saved at ACTION_DOWN, moved one step by each swipe at ACTION_UP, then compared with -1 and
	 * the item count.
	 */
	int curr=0;
	private boolean isTurnPage;
	private boolean isLeft;
	private TurnPageInterface turnPageInterface;
	/**
	 * Set by onLongPress; while true, moves and the release go to subViewLongPress.
	 */
	boolean isLongPress=false;
	
	public EpubGallery(Context context, int width, int height) {
		super(context);
		this.screenWidth = width;
		this.screenHeight = height;
		gestureScanner = new GestureDetector(new MySimpleGesture());
		this.setOnTouchListener(new OnTouchListener() {
			
			float baseValue;
			float originalScale;
			
			public boolean onTouch(View v, MotionEvent event) {
				View view = EpubGallery.this.getSelectedView();
				if (view instanceof EpubImageView) {
					imageView = (EpubImageView) view;
					// Each new touch resets the pinch base, so the first two-finger move sets it
					// again.
					if(event.getAction()==MotionEvent.ACTION_DOWN) {
						baseValue = 0;
						originalScale = imageView.getScale();
					}
					if(event.getAction()==MotionEvent.ACTION_MOVE && event.getPointerCount()==2) {
						float x = event.getX(0) - event.getX(1);
						float y = event.getY(0) - event.getY(1); 
						float value = (float)Math.sqrt(x * x + y * y);// 计算两点的距离
						// The first two-finger move only records the distance. With a base of 100,
						// a distance of 150 now and an original scale of 1.0, the zoom is 1.5. The
						// focus x+getX(1) equals getX(0), the first finger.
						if(baseValue==0){
							baseValue = value;
						}else{
							float scale = value/baseValue;// 当前两个手指间的距离除以手指落下时两个手指之间的距离就是需要缩放的比例。
							imageView.zoomTo(originalScale*scale, x+event.getX(1), y+event.getY(1));
						}
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						View view2 = EpubGallery.this.getSelectedView();
						if (view2 instanceof EpubImageView) {
							imageView = (EpubImageView) view2;
							// On release, an image zoomed no further than its scale rate is
							// animated back to that rate around the screen centre over 200.
							if (!(imageView.getScale()>imageView.getScaleRate())) {
								imageView.zoomTo(imageView.getScaleRate(), EbookActivity.width/2, EbookActivity.height/2, 200f);
							}
						}
					}
				}
				// Returning false lets the Gallery still receive the event.
				return false;					
			}
		});
	}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX ,
            float distanceY) {  
		// Any scroll marks a page turn; a finger moving right means the previous page.
		if(isScrollingLeft(e1,e2)){
			isTurnPage = true;
			isLeft = true;
		}else {
			isTurnPage = true;
			isLeft = false;
		}
			super.onScroll(e1, e2, distanceX, distanceY);
			return false;
		}
	
	private boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {  
        return e2.getX() > e1.getX();  
	} 
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        int kEvent;
        if(isScrollingLeft(e1, e2)){
        	kEvent =KeyEvent.KEYCODE_DPAD_LEFT;
        }else{
        	kEvent =KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        // Faking a D-pad key moves exactly one item instead of a free fling.
        onKeyDown(kEvent, null);//可以通过这一语句来模拟产生键盘事件。
        return true;

}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is ignored; it sees the event alongside the Gallery.
		this.gestureScanner.onTouchEvent(event);
		MyLog.d("onLongPress", "onTouchEvent = "+event.getAction());
		int pageCount = this.getCount();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			curr = this.getSelectedItemPosition();
			break;
		case MotionEvent.ACTION_MOVE:
			if(isLongPress){
				subViewLongPress(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			MyLog.i("turnPage", "isTurnPage:"+isTurnPage);
			if(isTurnPage)  
	        {
				// turnPageInterface is used without a null check, so setTurnPageInterface must be
				// called before any swipe ends.
				if(isLeft){
					curr--;
					// From the first item curr becomes -1, and the host is asked for the previous
					// pages.
					if(curr==-1){
						turnPageInterface.turnLeft();
					}
				}else{
					curr++;
					MyLog.d("turnRight", "turnPageInterface.isTurnPage() = "+turnPageInterface.isTurnPage());
					if(turnPageInterface.isTurnPage()){
						// With 5 items, a swipe from index 4 gives curr 5 and turnRight; from
						// index 3 it gives 4 and isOver(1).
						if(curr==pageCount){
							turnPageInterface.turnRight();
						}else if(curr==pageCount-1){
							turnPageInterface.isOver(1);
						}
					}
					MyLog.d("turnRight", "curr = "+curr+" -  pageCount = "+pageCount);
				}
				isTurnPage = false;
				isLeft = false;
				View view = this.getSelectedView();
				if(view instanceof EpubImageView){
						imageView = (EpubImageView) view;
					float width = imageView.getScale()* imageView.getImageWidth();
					float height = imageView.getScale() * imageView.getImageHeight();
					// an image that fits the screen needs no pulling back
					if((int) width <= screenWidth && (int) height <= screenHeight){
						// This break leaves the whole switch, so the long-press release below is
						// not reached on this path.
						break;
					}
					float[] f=new float[9];
					Matrix matrix = imageView.getImageMatrix();
					
					matrix.getValues(f);
					
					// Index 5 of the matrix values is the vertical translation, the image's top
					// edge. A top at 30 is moved up by 30, and a bottom 20 above the screen's
					// bottom is moved down by 20.
					float y1 = f[5];
					float y2 = y1 + height;
					
					
					if (y1 > 0) {
						imageView.postTranslateDur(-y1, 200f);
					}
					MyLog.i("manga", "bottom:"+y2);
					if (y2 < screenHeight) {
						imageView.postTranslateDur(screenHeight - y2, 200f);
					}
				}
			}
			if(isLongPress){
				isLongPress = false;
				// The release ends the long press, raises the shared select-word flag and forwards
				// the event once more.
				DocinUtil.PageUtil.isSelectWord = true;
				subViewLongPress(event);
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}
	
	private void subViewLongPress(MotionEvent event) {
		View view = this.getSelectedView();
		if (view instanceof RelativeLayout) {
			MyLog.d("onLongPress", "view instanceof RelativeLayout = ");
			// The page's child with id 12 is cast to myTextView.
			myTextView myView = (myTextView) view.findViewById(12);
			myView.onLongPress(event);		
		}
	}
	
	@Override  
	public boolean onInterceptTouchEvent(MotionEvent ev) { 
		// Both overrides only log the superclass result and return it unchanged.
		boolean b = super.onInterceptTouchEvent(ev);
		MyLog.e("touch", "onInterceptTouchEvent = "+b);
		return b;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean b = super.dispatchTouchEvent(ev);
		MyLog.e("touch", "dispatchTouchEvent = "+b);
		return b;
	}
	 
	@Override
	public void onLongPress(MotionEvent e) {
		super.onLongPress(e);
		// Gallery's own gesture handling calls this; the flag takes effect from the next move.
		isLongPress = true;
	}

	/**
	 * Implemented by the host; onTouchEvent calls it only when a swipe ends.
	 */
	public interface TurnPageInterface{
		//起始位置允许翻页
		boolean isTurnPage();
		//开始翻左页
		void turnLeft();
		//开始翻右页
		void turnRight();
		//是否结束 
		void isOver(int a);
	}
	
	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener {
		private MySimpleGesture() {
			
		}

		/**
		 * Consumes double taps; every other gesture keeps the default.
		 */
		public boolean onDoubleTap(MotionEvent paramMotionEvent){
			return true;
		}
	}
	
	/**
	 * Sets the size that onTouchEvent compares scaled images against before pulling them back.
	 */
	public void setWidth(int width) {
		this.screenWidth = width;
	}
	
	public void setHeight(int height) {
		this.screenHeight = height;
	}
	
	public void setTurnPageInterface(TurnPageInterface turnPageInterface) {
		this.turnPageInterface = turnPageInterface;
	}
}
