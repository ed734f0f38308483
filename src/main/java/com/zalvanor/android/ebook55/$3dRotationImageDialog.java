/*
 * Shows a list of image files on a SurfaceView and steps back or forward one image per scroll
 * event. setImageList draws the first image through surfaceHolder, which is assigned only in
 * onCreated, so onCreated must run first. Touches on the surface go to the GestureDetector, which
 * calls onScroll; the handler can also step the images with message 1 for previous and 2 for next.
 * currentImgIndex is the shared position for all stepping.
 */
package com.zalvanor.android.ebook55;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.EbookDialog;

import java.util.List;

public class $3dRotationImageDialog extends EbookDialog implements View.OnTouchListener, GestureDetector.OnGestureListener{
	private SurfaceView surfaceView=null;
	private SurfaceHolder surfaceHolder;
	
	private List<String> pathList=null;
	private int currentImgIndex=0;
	private GestureDetector gestureScanner;

	private Handler handler=null;

	/**
	 * 构造函数
	 */
	public $3dRotationImageDialog(EbookActivity ebookActivity,
			View _contextView,boolean isModaless) {
		super(ebookActivity,_contextView,isModaless);
	}
	
	public void setImageList(List<String> pathList){
		this.pathList=pathList;
		if(this.pathList!=null && this.pathList.size()>0){
			changeFirstImage();
		}
	}
	
	/**
	 * Draws the image unscaled at the top-left corner and leaves currentImgIndex as it is.
	 */
	private void changeFirstImage(){
		Bitmap bm= BitmapFactory.decodeFile(pathList.get(0));
		Canvas canvas=surfaceHolder.lockCanvas(null);
		canvas.drawBitmap(bm, 0, 0, null);
		surfaceHolder.unlockCanvasAndPost(canvas);
	}
	
	/**
	 * 切换上一张图片
	 */
	private void changeUpperImage(){
		// The bound check makes this a no-op at index 0, so stepping back never wraps.
		if(currentImgIndex-1>=0 && currentImgIndex-1<pathList.size()){
			currentImgIndex--;
			Bitmap bm= BitmapFactory.decodeFile(pathList.get(currentImgIndex));
			Canvas canvas=surfaceHolder.lockCanvas(null);
			canvas.drawBitmap(bm, 0, 0, null);
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * 切换下一张图片
	 */
	private void changeNextImage(){
		// With 3 paths and the index at 2, index 3 fails the size check, so the last image stays
		// shown.
		if(currentImgIndex+1>=0 && currentImgIndex+1<pathList.size()){
			currentImgIndex++;
			Bitmap bm= BitmapFactory.decodeFile(pathList.get(currentImgIndex));
			Canvas canvas=surfaceHolder.lockCanvas(null);
			canvas.drawBitmap(bm, 0, 0, null);
			surfaceHolder.unlockCanvasAndPost(canvas);
		}
	}
	
	@Override
	public void onCreated() {
		gestureScanner=new GestureDetector(this);

		surfaceView = (SurfaceView)contextView;
		surfaceHolder = surfaceView.getHolder();
		
		surfaceView.setOnTouchListener(this);

		// Only what values 1 and 2 act; any other message is ignored.
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1:
					changeUpperImage();
					break;
				case 2:
					changeNextImage();
					break;	
				}
			}
		};
	}

	@Override
	public void onDestroy() {
		surfaceView.setOnTouchListener(null);
		handler=null;
	}
	
	public boolean onTouch(View v, MotionEvent event) {		
		return gestureScanner.onTouchEvent(event);
	}
	
	/**
	 * Returning true from onDown keeps the detector tracking the gesture, so later onScroll calls
	 * are delivered.
	 */
	public boolean onDown(MotionEvent arg0) {
		return true;
	}

	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	public void onLongPress(MotionEvent arg0) {
		
	}

	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float distanceX,
			float distanceY) {
		
		// distanceX is the previous x minus the current x, so dragging the finger right gives a
		// negative value and shows the next image. onScroll fires many times during one drag, so a
		// long drag can step several images.
		if(distanceX>0){
			changeUpperImage();
		}
		if(distanceX<0){
			changeNextImage();
		}
		
		return false;
	}

	public void onShowPress(MotionEvent arg0) {
		
	}

	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
}
