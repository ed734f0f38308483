/*
 * Draws one laid-out page from a PageFontBuilder onto a canvas and opens a note dialog when a note
 * marker is tapped. setData stores the page, sets the default paint and sizes the bitmap arrays to
 * the page's image and note lists; initView then decodes and scales the images and note icons in
 * advance. onDraw paints the text runs at their stored positions, then the images, note icons and
 * horizontal rules, and decodes any image that was not ready. onTouchEvent hit-tests hrefElemList,
 * which initView fills, so setData has to run before drawing.
 */
package com.zalvanor.android.epubreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.view.ShowConstant;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PageView extends View {
	
	public PageFontBuilder page=null;
	public Paint paint;
	private float[] mWordXY;
	
	private List<HrefElem> hrefElemList;
	/**
	 * Scaled images, indexed like page.listPageImgPath; onDraw decodes a slot again when it is
	 * null or recycled.
	 */
	private Bitmap[] bitmap;
	/**
	 * Note icons, one per HrefElem, each a square charWidth on each side.
	 */
	private Bitmap[] mHrefBitmap;
	private int screenWidth;
	private EbookActivity ebookActivity;
	
	public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
	}
	
	public PageView(EbookActivity ebookActivity, int screenWidth, int screenHeight) {
        super(ebookActivity);
        this.ebookActivity = ebookActivity;
    	paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	paint.setTextAlign(Paint.Align.LEFT);
    	this.screenWidth = screenWidth;
    }
	
	
	public void setData(PageFontBuilder page, float fontSize, int color, boolean flag){
		this.page = page;
		
		
		paint.setTextSize(fontSize);
		paint.setColor(color);
		// Fresh arrays start with null slots, which initView then fills.
		bitmap = new Bitmap[page.listPageImgPath.size()];
		mHrefBitmap = new Bitmap[page.listHrefElem.size()];
		initView();
	}
	
	/** 预先加载图片及注释按钮图 */
	private void initView(){
		ArrayList<ImgElem> listPageImgPath = page.listPageImgPath;
		for(int i=0;i<listPageImgPath.size();i++){
			ImgElem imgElem = listPageImgPath.get(i);
			if(bitmap[i]==null){
				File file = new File(imgElem.img_url);
				MyLog.d("MyLog", "imgElem.img_url = "+imgElem.img_url);
				if(file.exists()){
					Bitmap oldbmp = createEpubBookBitmap2(imgElem.img_url);
					if(oldbmp != null){
						// The decoded image is scaled to its layout size, showWidth by showHeight.
						bitmap[i] = Bitmap.createScaledBitmap(oldbmp, imgElem.showWidth, imgElem.showHeight, false);
						MyLog.d("MyLog", "bitmap[i] = "+bitmap[i]);
						oldbmp.recycle();
					}
				}
			}
		}
		ArrayList<HrefElem> listHrefElem = page.listHrefElem;
		hrefElemList = listHrefElem;
		for(int i=0;i<listHrefElem.size();i++){
			HrefElem hrefElem = listHrefElem.get(i);
			// The icon resource is decoded once per marker and scaled to that marker's charWidth.
			Bitmap oldbmp = BitmapFactory.decodeResource(getResources(), R.drawable.epub_note_but);
			mHrefBitmap[i] = Bitmap.createScaledBitmap(oldbmp, (int)hrefElem.charWidth, (int)hrefElem.charWidth, false);
			oldbmp.recycle();
		}
	}
	
	@Override  
	protected void onDraw(Canvas canvas) {
		try {
			
		
		canvas.drawColor(0x00FFFFFF);
		ArrayList<FontElem> listFontElem = page.listFontElem;
		// With no sealed runs, the text comes straight from the open buffers and is drawn with
		// this view's paint.
		if(listFontElem.size()<=0){
			
			String pageTxt = page.pageStr.toString();
			// drawPosText needs exactly one x,y pair per character, so only the first 2*length
			// floats are copied: 10 characters copy 20 floats.
			float[] mXY = new float[pageTxt.length()*2];
			System.arraycopy(page.wordXY, 0, mXY, 0, pageTxt.length()*2);
			canvas.drawPosText(pageTxt, mXY, this.paint);
		}else{
			for(int i=0;i<listFontElem.size();i++){
				FontElem fontElem = listFontElem.get(i);
				
				String pageTxt = fontElem.pageStr.toString();
				if(pageTxt.length()>0){
					mWordXY = new float[pageTxt.length()*2];
					System.arraycopy(fontElem.wordXY, 0, mWordXY, 0, pageTxt.length()*2);
					// A run without its own paint uses the paint set in setData.
					canvas.drawPosText(pageTxt, mWordXY, fontElem.paint==null ? this.paint : fontElem.paint);
				}
			}
		}
		
		ArrayList<ImgElem> listPageImgPath = page.listPageImgPath;
		for(int i=0;i<listPageImgPath.size();i++){
			ImgElem imgElem = listPageImgPath.get(i);
			MyLog.d("MyLog", " ----bitmap[i] = "+bitmap[i]);
			// A failed or recycled image is decoded again here and kept in its slot for later
			// draws.
			if(bitmap[i]!=null && !bitmap[i].isRecycled()){
				canvas.drawBitmap(bitmap[i], imgElem.x, imgElem.y, this.paint);
				
			}else{
				File file = new File(imgElem.img_url);
				MyLog.d("MyLog", "imgElem.img_url = "+imgElem.img_url);
				if(file.exists()){
					Bitmap oldbmp = createEpubBookBitmap2(imgElem.img_url);
					if(oldbmp != null){
						bitmap[i] = Bitmap.createScaledBitmap(oldbmp, imgElem.showWidth, imgElem.showHeight, false);
						MyLog.d("MyLog", "bitmap[i] = "+bitmap[i]);
						canvas.drawBitmap(bitmap[i], imgElem.x, imgElem.y, this.paint);
					}
				}
				
				
			}
		}
		for(int i=0;i<hrefElemList.size();i++){
			
			HrefElem hrefElem = hrefElemList.get(i);
			// Each icon is drawn at the marker's fromX, fromY, the same corner that appendHref
			// stored for the hit box.
			canvas.drawBitmap(mHrefBitmap[i], hrefElem.fromX, hrefElem.fromY, this.paint);
		}
		//绘制横划线
		ArrayList<HrElem> listHrElem = page.listHrElem;
		for(int i=0;i<listHrElem.size();i++){
			HrElem hrElem = listHrElem.get(i);
			// Each rule spans the screen width given to the constructor, at its stored y.
			canvas.drawLine(0f,hrElem.y,(float)screenWidth,hrElem.y,this.paint);
		}
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		MyLog.i("touch", "Action:"+event.getAction()+" Y:"+event.getY());
		MyLog.e("touch", "event.getAction() = "+event.getAction());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float downXPos = event.getX();
			float downYPos = event.getY();
			// Only ACTION_DOWN hit-tests the markers; a hit opens the note dialog without dimming
			// the screen and consumes the event.
			if(hrefElemList != null){
				int size = hrefElemList.size();
				for (int i = 0; i < size; i++) {
					HrefElem hrefElem = hrefElemList.get(i);
					boolean isOnClick = hrefElem.isOnClick(downXPos,downYPos);
					if(isOnClick){
						NoteDialog noteDialog = new NoteDialog(ebookActivity, hrefElem.noteStr);
					    //可以取消或显示dialog了
						noteDialog.show();
					
					    //取消屏幕变暗的效果
					    Window window = noteDialog.getWindow();
					    WindowManager.LayoutParams lp = window.getAttributes();
					    lp.dimAmount=0.0f;
					    window.setAttributes(lp);
					    
						return true;
					}
				}
			}
		// A press that misses every marker falls through to here, breaks, and goes on to the
		// default handling.
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_UP:
			break;
		}
		return super.onTouchEvent(event);
	}
	
	
	public Bitmap createEpubBookBitmap2(String img_url){
		 BitmapFactory.Options options;
			Bitmap bitmap = null;
			FileInputStream inputStream = null;
			File imgFile = new File(img_url);
			try {
				if(imgFile.exists()){
		            inputStream = new FileInputStream(imgFile);
		            FileDescriptor fd = inputStream.getFD();
		            
		            // First decode with inJustDecodeBounds=true to check dimensions
					options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					// The first pass reads only outWidth and outHeight, without decoding pixels.
					options.inJustDecodeBounds = true;
		        	BitmapFactory.decodeFileDescriptor(fd, null, options);
		        	
		        	// The sample size is based on the display width, so a large image decodes at
		        	// no less than the display width along its larger side.
		        	options.inSampleSize = computeSampleSize(options, (int)ShowConstant.displayWidth);
		        	
		        	options.inJustDecodeBounds = false;
					options.inDither = false;
					options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		        	bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);

		        	if(inputStream != null){
		        		inputStream.close();
		        	}

				}else {
					// use default image resource
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_cover);
				}
			} catch (Exception e) {
				// On any failure the stream is closed and null is returned.
				if(inputStream != null){
					try {
						inputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				if(bitmap!= null && !bitmap.isRecycled()){
					bitmap.recycle(); 
					bitmap = null;
				}
			}
			return bitmap;
	 }

	 /**
	  * 计算采样大小
	  * 
	  * @param options
	  *            选项
	  * @param minSideLength
	  *            最小的边长
	  * @return 采样大小
	  */
	 public static int computeSampleSize(BitmapFactory.Options options,
			 int minSideLength) {
		 int w = options.outWidth;// 原始图片的宽度
		 int h = options.outHeight;// 原始图片的高度

		 int roundedSize = 1;// 最终缩放的倍数,即最后要将原始图片缩小为原来的几分之一
		 // 倍数2表示将图片缩小为原来的1/2

		 int initialSize = Math.max(w / minSideLength, h / minSideLength);

		 // Zero means both sides are smaller than minSideLength, so 1 is returned and the image is
		 // not scaled down.
		 if (initialSize != 0) {
			 roundedSize = initialSize;
			 if (roundedSize > 1) {
				 if (w > minSideLength && w / roundedSize < minSideLength) {
					 roundedSize--;
				 }
				 if (h > minSideLength && h / roundedSize < minSideLength) {
					 roundedSize--;
				 }
			 }
		 }
		 return roundedSize;
	 }
	 
	
}
