/*
 * Shows a set of images from the book's resource folder inside a page element, in one of two modes
 * chosen in onCreated from elemData. For playType 10 or 11, touching the element opens an
 * AlbumDialog over the whole screen; for any other value an EbookGallery is laid into the element
 * and fed by the inner ImageAdapter. The adapter decodes files on demand into dateCache, keyed by
 * gallery position, and each selection change recycles cached images outside the visible range.
 * onCreated must run before the gallery draws, since it fills pathList, width and height, which
 * the adapter reads.
 */
package com.zalvanor.android.ebook55;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.ReaderSpaceTableActivity;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册的插件，图片集合，有两种播放模式：手动，自动
 */
public class AlbumWidget extends Widget2{	
	/**
	 * Absolute file paths, one per entry of imageIdList and in the same order; gallery positions
	 * index straight into this list.
	 */
	private List<String> pathList = new ArrayList<String>(); //图片路径列表
	private List<Integer> imageIdList;						//图片ID列表
	private EbookGallery gallery = null;                   //手动播放模式
	private int width, height;      
	/**
	 * Last bitmap fetched or decoded by getView; the same object is also held in dateCache, and
	 * onDestroy recycles only this one.
	 */
	private Bitmap bitmap = null;
	private int playType = 0;                             //播放方式（手动模式、自动模式） 
	private int autoPlaytimePeriod = 0;                   //自动播放时间
	private AlbumDialog albumDialog = null;               //自动播放模式（对话框实现）
	/**
	 * Decoded bitmaps keyed by gallery position; releaseBitmap removes and recycles the entries
	 * outside the visible range.
	 */
	private Map<Integer, Bitmap> dateCache = new HashMap<Integer, Bitmap>();
	
	public AlbumWidget(EbookActivity ebookActivity) 
	{
		super(ebookActivity);
	}

	@Override
	public void onCreated() 
	{		
		imageIdList = (List<Integer>)elemData.get("imageIdList");
		
		// Each elemData key read with an (Integer) cast must be present, since unboxing a missing
		// value throws NullPointerException.
		width = (Integer)elemData.get("width");
		height = (Integer)elemData.get("height");
	
		// 缩放
		width = (int) (width * Widget2.widthRatio);
		// Sizes are scaled to the screen before use, e.g. 400 x 300 with ratios 1.5 and 2.0 gives
		// 600 x 600; the gallery, the item views and the rotation center all use the scaled
		// values.
		height = (int) (height * Widget2.heightRatio);
		
		//获取图片路径列表
		for(int i = 0; imageIdList != null && i < imageIdList.size(); i++) {
			// Example: image id 7 gives APP_FORDER_PATH + "/temp/res/" + ebookId + "/image/7",
			// with no file extension added.
			String resImagePath = new StringBuilder(String.valueOf(SDCardUtil.APP_FORDER_PATH)).append("/temp/res/").append(ebookId).append("/image/").
			append(imageIdList.get(i)).toString();
			pathList.add(resImagePath);
		}
		
		//获取播放类型（手动、自动）playType：10/11为自动播放
		playType = (Integer)elemData.get("playType");
		autoPlaytimePeriod = (Integer)elemData.get("autoPlaytimePeriod");
		
		if (playType == 10 
				|| playType == 11){
			//初始化自动播放模式
			contextView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try{
						//当对话框存在的时候先关闭对话框
						if(albumDialog != null && albumDialog.isShowing() ){
							// Closing a dialog that is still showing before building a new one
							// keeps at most one album dialog open for this widget.
							ebookActivity.closeDialog(albumDialog);
							albumDialog = null;
						}
						albumDialog = new AlbumDialog(ebookActivity, null,true,pathList);
						albumDialog.onCreated();
						ebookActivity.showSelfDialog(albumDialog, 0, 0, Widget2.ScreenWidth, Widget2.ScreenHeight);
					}catch (Exception e){
						e.printStackTrace();
					}
					// The listener runs for every touch event it receives, including down and up,
					// and each run replaces any showing dialog with a new one; returning true
					// consumes the event.
					return true;
				}});
		} else{
			//初始化手动播放模式
			gallery = new EbookGallery(ebookActivity);
			contextView.addView(gallery, new AbsoluteLayout.LayoutParams(
					width, height, 0, 0));
			
			 
			folowElemsList = (List)elemData.get("folowElemsList");
			
			// Declared final so that the selection listener below can call releaseBitmap on this
			// same adapter.
			final ImageAdapter imageAdapter = new ImageAdapter(ebookActivity);
			
		    gallery.setAdapter(imageAdapter);    
		    //当跳转到下一个图片时，清楚之前图片的缓存
		    gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
					// Each selection change frees cached bitmaps that have scrolled out of view,
					// so the cache holds roughly the visible images.
					imageAdapter.releaseBitmap();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}});
		    gallery.setSpacing(0);
		}
	    
	    //获取背景色
	    int backgroundColor_A = (Integer)elemData.get("backgroundColor_A"); 
	   	int backgroundColor_R = (Integer)elemData.get("backgroundColor_R");
	   	int backgroundColor_G = (Integer)elemData.get("backgroundColor_G");
	   	int backgroundColor_B = (Integer)elemData.get("backgroundColor_B");
	   	setBackgroundColor(backgroundColor_A, backgroundColor_R, backgroundColor_G, backgroundColor_B);
	   	// The background alpha is also kept in the inherited statusEventAlpha field.
	   	statusEventAlpha = backgroundColor_A;
	   	
	   	//获取旋转角度
        int degress = (Integer)elemData.get("degress");
        if (degress != 0){
        	// Rotation is applied only for a nonzero angle, about the center of the scaled box;
        	// e.g. 600 x 400 rotates about (300, 200).
        	setDegress(degress, width / 2, height / 2);
        }
	}

	@Override
	public void onRecieveTouchEvent(MotionEvent event) 
	{
	}

	@Override
	public void onDestroy() 
	{
		//清理
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		} 
	}

	@Override
	public void createEnterAnimation() 
	{
		// enterTime from elemData goes to the pool; enterMode 1 to 4 picks the direction, and for
		// any other value no createAnimation call is made, but the pool is still stored.
		EnterAnimationPool enterAnimationPool = new EnterAnimationPool(this, 
				(Integer)elemData.get("enterTime")); 
		switch(enterMode) {
		case 1:
			enterAnimationPool.createAnimation_FLY_FROM_TOP(getHeight());
			break;
		case 2:
			enterAnimationPool.createAnimation_FLY_FROM_BOTTOM();
			break;
		case 3:
			enterAnimationPool.createAnimation_FLY_FROM_LEFT(getWidth());
			break;
		case 4:
			enterAnimationPool.createAnimation_FLY_FROM_RIGHT();
			break;
		default: 
			break;
		}
		this.enterAnimationPool = enterAnimationPool;
	}

	@Override
	public void createExitAnimation() 
	{
		ExitAnimationPool exitAnimationPool = new ExitAnimationPool(this);
		// Exit animations start from the widget's current position and size, as returned by the
		// superclass getters.
		switch(exitMode) {
		case 1:
			exitAnimationPool.createAnimation_FLY_TO_TOP(super.getX(), super.getY(),
					getWidth(), getHeight()); 
			break;
		case 2:
			exitAnimationPool.createAnimation_FLY_TO_BOTTOM(super.getX(), super.getY(),
					getWidth(), getHeight()); 
			break;
		case 3:
			exitAnimationPool.createAnimation_FLY_TO_LEFT(super.getX(), super.getY(),
					getWidth(), getHeight()); 
			break;
		case 4:
			exitAnimationPool.createAnimation_FLY_TO_RIGHT(super.getX(), super.getY(),
					getWidth(), getHeight()); 
			break;
		default:
			break;
		}
		this.exitAnimationPool = exitAnimationPool;
	}

	

	/**
	 * Adapter for the manual gallery: one item per entry of pathList, with the position serving as
	 * both the item and the id.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;
		public ImageAdapter(Context c) {
			mContext = c;
		}
		@Override
		public int getCount() {
			return pathList.size();
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView starImg = null;
			try {
				// 新建一个存放图片的ImageView
				if (convertView == null) {
					// A recycled ImageView is reused when the gallery offers one; a new view gets
					// the scaled widget size and FIT_CENTER scaling.
					starImg = new ImageView(mContext);
					// 设置缩放类型
					starImg.setScaleType(ImageView.ScaleType.FIT_CENTER);


					// 设置控件宽度和高度
					starImg.setLayoutParams(new Gallery.LayoutParams(width, height));
				} else {
					starImg = (ImageView) convertView;
				}

				// 获得内存中图像
				bitmap = dateCache.get(position);
				// On a cache miss the file is decoded as RGB_565, which uses two bytes per pixel
				// instead of four; if decodeFile returns null, null is cached and the next call
				// decodes again.
				if (bitmap == null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
			        options.inPreferredConfig = Bitmap.Config.RGB_565;
					bitmap = BitmapFactory.decodeFile(pathList.get(position),options);
					dateCache.put(position, bitmap);
				}

				starImg.setImageBitmap(bitmap);
			} catch (OutOfMemoryError e) {
				// On OutOfMemoryError the user is told memory is short, ReaderSpaceTableActivity
				// is started and a collection is requested; the returned view may then show no
				// image.
				Toast toast = Toast.makeText(ebookActivity, "内存不足", Toast.LENGTH_SHORT);
				toast.setDuration(2000);
				toast.show();
				ebookActivity.startActivityProcess(ReaderSpaceTableActivity.class,null);
				System.gc();
			}
			return starImg;

		}
		
		/**
		 * Example: with 10 images and positions 3 to 5 visible, entries 0 to 2 and 6 to 9 are
		 * removed from dateCache and recycled, while 3 to 5 stay cached.
		 */
		public void releaseBitmap() {
			// 获得第一个和最后一个可见图片的位置
			int start = gallery.getFirstVisiblePosition();
			int end = gallery.getLastVisiblePosition();
			
			// 释放内存中的图片
			for (int del = 0; del < start; del++) {
				Bitmap	releasebitmap = dateCache.get(del);
				// 回收旧图像
				if (releasebitmap != null && !releasebitmap.isRecycled()) {
					// Only live bitmaps are removed; an entry that is null or already recycled
					// stays in the map.
					dateCache.remove(del);
					releasebitmap.recycle();
				}
			}
			// 释放内存中的图片
			freeBitmapFromIndex(end);
		}
		
		private void freeBitmapFromIndex(int end) {
			MyLog.i("wwwww", "end 中用到的id ==== " + end);
			// The bound is the item count, so every cached position past the end is checked
			// however many entries are removed.
			for (int del = end + 1; del < pathList.size(); del++) {
				Bitmap bitmap = dateCache.get(del);
				// 回收旧图像
				if (bitmap != null && !bitmap.isRecycled()) {
					dateCache.remove(del);
					bitmap.recycle();
				}
			}
			// Called only from releaseBitmap, so one collection is requested per selection change.
			System.gc();
			
		}
	}
 
}
