/*
 * Shows one page element as an image that reacts to touch. onCreated builds the ImageView from the
 * element's elemData map, loads the released-state picture, and stores alpha, rotation, trigger
 * events and audio ids. It also sets up at most one stage animation, chosen by stageInAnimType. On
 * a press, touches swap the picture, sound and alpha; on release they turn the page for a
 * horizontal swipe, dispatch trigger events to other widgets through parent, or open the page
 * menu. onDestroy releases the bitmap, the optional bitmapCache, sounds and the timeline animation
 * set up here.
 */
package com.zalvanor.android.ebook55;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.EbookViewActivity;
import com.zalvanor.android.app.ebookreader.ReaderSpaceTableActivity;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.List;
import java.util.Map;

public class ImageWidget extends Widget2 implements View.OnTouchListener{
	
	public ImageView imageView = null;
	//触发事件集合
	private Map<Integer, TriggerEvent> triggerEventMap = null;
	//是否显示页面菜单
	private boolean isShowMenu = true;
	private BitmapCache bitmapCache = null;
	/**
	 * Holds the bitmap last loaded by setImageWidgetSource, so onDestroy can recycle it.
	 */
	private Bitmap bitmap = null;
	//触摸屏幕按下，手指离开屏幕的坐标
	float  mouseDownX = -1;	//手指按下触摸点的X值
	/**
	 * -1 means no position is recorded; swipe handling resets both values to it once a move has
	 * been handled or rejected.
	 */
	float  mouseUpX = -1;   //手指抬起时的X值
	
	public ImageWidget(EbookActivity context){
		super(context);
	}
	
	/**
	 * Must run after Widget2 has filled elemData, layoutParams, contextView and parent, since
	 * every step reads them. Each value is unboxed from Integer, so a missing key throws and the
	 * catch below skips all remaining setup.
	 */
	public void onCreated(){
		try {
			imageView = (ImageView) ebookActivity.inflateView("widget2_image");
			contextView.addView(imageView, new AbsoluteLayout.LayoutParams(layoutParams.width, layoutParams.height, 0, 0));
			
			//设置控件背景图
			int imageDataId = (Integer)elemData.get("imageDataIdMouseUp");
			// Loads the released-state picture first, so the widget shows its idle image before
			// any touch.
			setImageWidgetSource(imageDataId);
			this.statusEventAlpha = (Integer) elemData.get("alphaMouseUp");
			this.triggerEventMap = (Map<Integer, TriggerEvent>)elemData.get("triggerEventMap");
			imageView.setOnTouchListener(this);	
			//连续动画播放时音频文件的id
			this.locusPlayingAudioDataId = (Integer) elemData.get("locusPlayingAudioDataId");
			
			//获取条目的旋转角度
			this.degress = (Integer) elemData.get("initDegress");
			int width = (Integer) elemData.get("width") ;
			int height = (Integer) elemData.get("height");
			MyLog.i("ImageWidget", "width:"+width+ " height:"+height);
			
			//跟随条目的Id
			this.folowElemsList = (List) elemData.get("folowElemsList");
			
			//获取进入动画类型
			this.stageInAnimType = (Integer) elemData.get("stageInAnimType");
			
			// Only one stage animation is built. Gravity sensing is sized against the parent page.
			// For modes 3 and 4, the path audio starts at once when its id is positive, with the
			// same loop flag as the animation.
			switch (this.stageInAnimType) {
			case 0 :  //没有动画
				break;
			case 1 : //控件摇摆动画
			{
				swingAnimation = createSwingAnimation(width,height);
				break;
			}
			case 2: //重力感应
			{
				int parentWidth = parent.layoutParams.width;
				int parentHeight = parent.layoutParams.height;
				gravitySensingAnimation = createGravitySensingAnimation(parentWidth,parentHeight,width,height);
				break;
			}
			case 3: //连续动画
			{
				timeLineAnimation = createTimeLineAnimation(false);
				if(locusPlayingAudioDataId > 0){
					EbookViewActivity editAct = (EbookViewActivity) ebookActivity;
					editAct.playMusic(ebookId, locusPlayingAudioDataId, false);
				}
				break;
			}
			case 4: //连续动画循环播放
			{
				timeLineAnimation = createTimeLineAnimation(true);
				if(locusPlayingAudioDataId > 0){
					EbookViewActivity editAct = (EbookViewActivity) ebookActivity;
					editAct.playMusic(ebookId, locusPlayingAudioDataId, true);
				}
				break;
			}
			default:
				break;
			}
			
			//根据alpha和degress设置最近一次动画的状态
			//判断透明度修改和旋转角度修改
			if(this.statusEventAlpha!=255 && this.degress!=0){
				AnimationSet animationSet = new AnimationSet(true);
				animationSet.setDuration(0);
				animationSet.setFillAfter(true);
				//设置透明值
				AlphaAnimation  alphaAnimation= new AlphaAnimation(
						statusEventAlpha/256f, statusEventAlpha/256f);
				animationSet.addAnimation(alphaAnimation);
				//设置旋转轴(控件的旋转中心点)
				RotateAnimation  rotateAnimation = new RotateAnimation(degress, degress, width/2, height/2);
				animationSet.addAnimation(rotateAnimation);
				// Applied to contextView, so the whole container holding the image is faded and
				// rotated, not only the ImageView.
				contextView.startAnimation(animationSet);	
			} else if(this.statusEventAlpha!=255 && this.degress==0){
				AlphaAnimation  alphaAnimation= new AlphaAnimation(
						statusEventAlpha/256f, statusEventAlpha/256f);
				alphaAnimation.setDuration(0);
				alphaAnimation.setFillAfter(true);
				contextView.startAnimation(alphaAnimation);
			}else if(this.statusEventAlpha==255 && this.degress!=0){
				RotateAnimation  rotateAnimation = new RotateAnimation(degress, degress, width/2, height/2);
				rotateAnimation.setDuration(0);
				rotateAnimation.setFillAfter(true);
				contextView.startAnimation(rotateAnimation);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reapplies only the stored alpha, with the same zero-duration hold as onCreated; rotation is
	 * not restored here, and at 255 nothing happens.
	 */
	public void setAlphaDegress (){
		if (this.statusEventAlpha!=255){
			AlphaAnimation  alphaAnimation= new AlphaAnimation(
					statusEventAlpha/256f, statusEventAlpha/256f);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			contextView.startAnimation(alphaAnimation);
		}
	}

	@Override
	public void onDestroy() {
		if(bitmap!=null && !bitmap.isRecycled()){
			bitmap.recycle();
			bitmap = null;
		}
		if(bitmapCache!=null){
			bitmapCache.clearCache();
		}
		if(this.mouseDownAudioDataId > 0){
			EbookViewActivity editAct = (EbookViewActivity) ebookActivity;
			editAct.stopSoundIfPlaying();
			editAct.deleteSoundFromPool(mouseDownAudioDataId);
		}else if(this.locusPlayingAudioDataId > 0){
			EbookViewActivity editAct = (EbookViewActivity) ebookActivity;
			editAct.stopSoundIfPlaying();
			editAct.deleteSoundFromPool(locusPlayingAudioDataId);
		}
		if(timeLineAnimation!=null)
			timeLineAnimation.stopAnimation();
		
	}

	@SuppressWarnings("deprecation")
	public void setImageWidgetSource(int dataId){
		String path = SDCardUtil.APP_FORDER_PATH + "/temp/res/"+ebookId+"/image/" + dataId;
		Drawable drawable = null;
		try {
			if(bitmapCache==null){
				drawable = Drawable.createFromPath(path);
				if(drawable!=null && imageView!=null){
					imageView.setBackgroundDrawable(drawable);
					imageView.postInvalidate();
					BitmapDrawable bd = (BitmapDrawable) drawable;
					bitmap = bd.getBitmap();
				}
			}else{
				bitmap = bitmapCache.getBitmap(dataId, path);
				if(bitmap!=null){
					BitmapDrawable  bd = new BitmapDrawable(bitmap);
					imageView.setBackgroundDrawable(bd);
					imageView.postInvalidate();
				}
			}
		} catch (OutOfMemoryError e) {
			Toast toast = Toast.makeText(ebookActivity, "内存不足", Toast.LENGTH_SHORT);
    		toast.setDuration(2000);
			toast.show();
			//回到书集页面
			ebookActivity.startActivityProcess(ReaderSpaceTableActivity.class, null);
			System.gc();
		}
	}
	
	/**
	 * Returning false for a hidden or fully transparent widget lets the touch reach views below.
	 * Otherwise every event is consumed, including moves, which fall through the switch without
	 * change.
	 */
	public boolean onTouch(View v, MotionEvent m) { 
		MyLog.i("ImageWidget", "-=-=-=" +
				"elemId:" + elemId +
				"statusEventAlpha:" + statusEventAlpha +
				" statusEventVisible:" + statusEventVisible);
		boolean result = true;
		if(!statusEventVisible || statusEventAlpha == 0){
			return false;
		}
		switch(m.getAction()){
			case MotionEvent.ACTION_DOWN:
				this.mouseDownX = -1;
				this.mouseUpX = -1;
				this.mouseDownX = m.getX();
				int mouseDownAudioDataId = (Integer) elemData.get("mouseDownAudioDataId");
				// Any press effect, whether sound, pressed picture or alpha change, clears
				// isShowMenu, so the later release will not open the page menu.
				if(mouseDownAudioDataId > 0){
					EbookViewActivity editAct = (EbookViewActivity) ebookActivity;
					editAct.playMusic(ebookId, mouseDownAudioDataId, false);
					isShowMenu = false;
				}
				int imageDataIdMouseDown = (Integer) elemData.get("imageDataIdMouseDown");
				if (imageDataIdMouseDown > 0) {
					setImageWidgetSource(imageDataIdMouseDown);
					isShowMenu = false;
				}
				int alphaDown =(Integer) elemData.get("alphaMouseDown");
				if (this.statusEventAlpha != alphaDown) {
					// ImageView.setAlpha(int) takes 0 to 255, the same range kept in
					// statusEventAlpha.
					imageView.setAlpha(alphaDown);
					this.statusEventAlpha = alphaDown;
					isShowMenu = false;
				}
				imageView.postInvalidate();
				MyLog.i("ImageWidget", "----elemId:" +
						elemId +
						" triggerEventMap:" + triggerEventMap +
						" statusEventAlpha:" + statusEventAlpha);
				result =true;
				break;
			case MotionEvent.ACTION_UP:
				this.mouseUpX = m.getX();
				// Travel over 50 pixels counts as a swipe. Down at 100 and up at 180 gives 80, so
				// the page moves left; up at 30 gives -70 and moves right. Anything from -50 to 50
				// is a tap.
				if( mouseUpX-mouseDownX > 50){
					ebookActivity.removeEbookMenuView();
					parent.gallery.moveLeftPage();
					mouseDownX = -1;
					mouseUpX = -1;
				}else if(mouseUpX - mouseDownX < -50){
					ebookActivity.removeEbookMenuView();
					parent.gallery.moveRightPage();
					mouseDownX = -1;
					mouseUpX = -1;
				}else{
					int mouseDownAudioDataId2 = (Integer) elemData.get("mouseDownAudioDataId");
					// The mouse-up image is restored when a press sound or a mouse-down image is
					// configured.
					if(mouseDownAudioDataId2 > 0 || (Integer) elemData.get("imageDataIdMouseDown") > 0){
						int imageDataIdMouseUp = (Integer) elemData.get("imageDataIdMouseUp");
						setImageWidgetSource(imageDataIdMouseUp);
					}
					imageView.postInvalidate();
					// Trigger events take priority: the menu opens only when the map is empty and
					// no press effect cleared isShowMenu.
					if (triggerEventMap.size() > 0){
						parent.depatchEventToSomeWidget(triggerEventMap);
					}else {
						if (isShowMenu){
							EbookViewActivity editAct =(EbookViewActivity) ebookActivity;
							editAct.ebookWidget.setMenuClick();
						}
					}
				}
				MyLog.i("ImageWidget", "====elemId:" +
						elemId +
						" triggerEventMap:" + triggerEventMap +
						" statusEventAlpha:" + statusEventAlpha);
				result =true;
				break;
		}
		return result;
	}
	
	public void onRecieveTouchEvent(MotionEvent motionEvent){
	}
	/**
	 * Uses a 150 pixel threshold and returns true only when a page move was requested. Short or
	 * zero moves reset both stored positions.
	 */
	private boolean turnPage(MotionEvent motionEvent){
		boolean result = false;
		if(motionEvent.getAction() == MotionEvent.ACTION_DOWN ){
			this.mouseDownX = -1;
			this.mouseUpX = -1;
			this.mouseDownX = motionEvent.getX();
		}else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
			this.mouseUpX = motionEvent.getX();
			if(mouseUpX-mouseDownX>0){
				if(Math.abs(mouseUpX-mouseDownX) > 150){
					parent.gallery.moveLeftPage();
					result =true;
				}else{
					mouseDownX = -1;
					mouseUpX = -1;
				}
			}else if(mouseUpX-mouseDownX<0){
				if(Math.abs(this.mouseUpX-mouseDownX) > 150){
					parent.gallery.moveRightPage();
					result =true;
				}else{
					mouseDownX = -1;
					mouseUpX = -1;
				}
			}else{
				mouseDownX = -1;
				mouseUpX = -1;
			}
		}
		return result;
	}
	
	//创建连续动画
	private TimeLineAnimation createTimeLineAnimation(boolean isLoop) {
		// The new animation is stored in the field as well as returned, and it drives this widget.
		locusList = (List<Locus>) elemData.get("locusList");
		timeLineAnimation = new TimeLineAnimation(locusList, isLoop);
		timeLineAnimation.setTarget(this);
		return timeLineAnimation;
	}
	
	//创建重力感应动画
	private GravitySensingAnimation createGravitySensingAnimation(int parentWidth,
			int parentHeight,
			int targetWidth,
			int targetHeight){
		int stageInAnimParams = (Integer) elemData.get("stageInAnimParams");
		GravitySensingAnimation gravitySensingAnimation = new GravitySensingAnimation(parentWidth,
				parentHeight, targetWidth, targetHeight, stageInAnimParams);
		return gravitySensingAnimation;
	}
	
	//创建摇摆动画
	private SwingAnimation createSwingAnimation(int width,
			int height){
		// Extend param 0 puts the axis at (width/2, 0), so width 200 gives (100, 0). Param 1 gives
		// (0, height/2). Any other value pivots at the top-left corner.
		int stageInAnimParams = (Integer) elemData.get("stageInAnimParams");
		//摇摆轴类型
		int stageInAnimExtendParams = (Integer) elemData.get("stageInAnimExtendParams");
		int pitX = 0;
		int pitY = 0;
		if(stageInAnimExtendParams == 0){
			pitX = width/2;
		}else if(stageInAnimExtendParams == 1){
			pitY = height/2;
		}
		SwingAnimation swingAnimation = new SwingAnimation(stageInAnimParams, pitX, pitY);
		return swingAnimation;
	}

	@Override
	public void createEnterAnimation() {
		boolean isAnima = false;
		enterAnimationPool = new EnterAnimationPool(this,(Integer) elemData.get("enterTime"));
		// 点出现方式
		switch (enterMode) {
		case 1: // 效果:从上飞入
			enterAnimationPool.createAnimation_FLY_FROM_TOP(this.getHeight());
			isAnima = true;
			break;
		case 2: // 效果:从下飞入
			enterAnimationPool.createAnimation_FLY_FROM_BOTTOM();
			isAnima = true;
			break;
		case 3: // 效果:从左飞入
			enterAnimationPool.createAnimation_FLY_FROM_LEFT(this.getWidth());
			isAnima = true;
			break;
		case 4: // 效果:从右飞入
			enterAnimationPool.createAnimation_FLY_FROM_RIGHT();
			isAnima = true;
			break;
		default:
			break;
		}
		/**
		 * 0x1 效果：旋转
		 * 0x1<<1 效果：缓慢显示|遮罩淡出
		 * 0x1<<2 效果：缩小 
		 * 0x1<<3 效果:放大
		 */
		int[] array = (int[]) elemData.get("enterAnimArray");
		// The array needs four slots. Each non-zero slot adds one effect, in order: rotate, slow
		// show, scale large, scale small. They may combine with a fly-in.
		if (array[0] != 0) {
			enterAnimationPool.createAnimation_ROATE(this.getWidth(),
					this.getHeight());
			isAnima = true;
		}
		if (array[1] != 0) {
			enterAnimationPool.createAnimation_SLOWLY_SHOW(1);
			isAnima = true;
		}
		if (array[2] != 0) {
			enterAnimationPool.createAnimation_SCALE_LARGE(this.getWidth(), this.getHeight());
			isAnima = true;
		}
		if (array[3] != 0) {
			enterAnimationPool.createAnimation_SCALE_SMALL(this.getWidth(), this.getHeight());
			isAnima = true;
		}
		// A null enterAnimationPool then stands for no enter animation.
		if (!isAnima) {
			enterAnimationPool.onDestory();
			enterAnimationPool = null;
		}
	}

	@Override
	public void createExitAnimation() {
		// The exit pool is always kept, even when no effect is chosen, and each flag must equal
		// exactly 1 to count. Fly-outs get the current position and size so they start where the
		// widget is.
		ExitAnimationPool pool = new ExitAnimationPool(this);
		switch (exitMode) {
		case 1: // 效果:向上飞出
			pool.createAnimation_FLY_TO_TOP(this.getX(),this.getY(),this.getWidth(),this.getHeight());
			break;
		case 2: // 效果:向下飞出
			pool.createAnimation_FLY_TO_BOTTOM(this.getX(),this.getY(),this.getWidth(),this.getHeight());
			break;
		case 3: // 效果:向左飞出
			pool.createAnimation_FLY_TO_LEFT(this.getX(),this.getY(),this.getWidth(),this.getHeight());
			break;
		case 4: // 效果:向右飞出
			pool.createAnimation_FLY_TO_RIGHT(this.getX(),this.getY(),this.getWidth(),this.getHeight());
			break;
		default:
			break;
		}

		/**
		 * 0x1 效果：旋转
		 * 0x1<<1 效果：缓慢消失或显示为黑幕
		 * 0x1<<2 效果：缩小 
		 * 0x1<<3 效果:放大
		 */
		int[] array = (int[]) elemData.get("exitAnimArray");
		if (array[0] == 1) {
			pool.createAnimation_ROATE(this.getWidth(), this.getHeight());
		}
		if (array[1] == 1) {
			pool.createAnimation_SLOWLY_HIDDEN(0);
		}
		if (array[2] == 1) {
			pool.createAnimation_SCALE_SMALL(this.getWidth(), this.getHeight());
		}
		if (array[3] == 1) {
			pool.createAnimation_SCALE_LARGE(this.getWidth(), this.getHeight());
		}
		this.exitAnimationPool = pool;
	}
	
	
}
