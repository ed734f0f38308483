/*
 * Sets up a 360° rotation image element from its elemData map. onCreated inflates an ImageView
 * sized by layoutParams and applies the background colour and image. It then builds pathList from
 * the ids in imgDataList, keeping only files that exist. createEnterAnimation and
 * createExitAnimation map the numeric enter and exit modes to fade or fly animations in the pools
 * from the base class.
 */
package com.zalvanor.android.ebook55;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 360°旋展
 *
 */
public class $3dRotationImageObjectWidget extends Widget2  implements View.OnTouchListener{
	private ImageView imageView=null;
	private List<String> pathList=null;

	public $3dRotationImageObjectWidget(EbookActivity ebookActivity) {
		super(ebookActivity);
	}

	@Override
	public void onCreated() {
		// Each (Integer) cast is unboxed to int, so a missing key throws; the catch then skips
		// every later setup step, including building pathList and attaching the touch listener.
		try{
			//创建ImageView
			imageView=(ImageView) ebookActivity.inflateView("widget2_image");
			contextView.addView(imageView,new AbsoluteLayout.LayoutParams(layoutParams.width, layoutParams.height, 0, 0));

			//设置背景色
			int backgroundColor_A=(Integer) elemData.get($3dRotationImageObjectElem.key_backgroundColor_A);
			int backgroundColor_R=(Integer) elemData.get($3dRotationImageObjectElem.key_backgroundColor_R);
			int backgroundColor_G=(Integer) elemData.get($3dRotationImageObjectElem.key_backgroundColor_G);
			int backgroundColor_B=(Integer) elemData.get($3dRotationImageObjectElem.key_backgroundColor_B);
			setBackgroundColor(backgroundColor_A, backgroundColor_R, backgroundColor_G, backgroundColor_B);
			// The background alpha is also kept in statusEventAlpha.
			statusEventAlpha=backgroundColor_A;
			
			//设置背景图片
			int backgroundImageDataId=(Integer) elemData.get($3dRotationImageObjectElem.key_backgroundImageDataId);
			setBackgroundImage(backgroundImageDataId);
			
			//拼凑图片列表
			pathList=new ArrayList<String>();
			List<Integer> imgDataList=(List<Integer>) elemData.get($3dRotationImageObjectElem.key_imgDataList);
			// A null imgDataList leaves pathList empty rather than null.
			for(int i=0;imgDataList!=null && i<imgDataList.size();i++){
				int dataId=imgDataList.get(i);
				// Paths follow APP_FORDER_PATH/temp/res/<ebookId>/image/<dataId>. Ids without a
				// file are dropped, so for ids [5, 7] with only 7 on disk, pathList holds one
				// path.
				String pathElem=SDCardUtil.APP_FORDER_PATH+"/temp/res/"+ebookId+"/image/"+dataId;
				File file=new File(pathElem);
				if(file.exists()){
					pathList.add(pathElem);
				}
			}
			
			//CONTEXT 触摸事件
			imageView.setOnTouchListener(this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		pathList.clear();
		pathList=null;
	}

	@Override
	public void createEnterAnimation() {
		// Mode 1 fades in, 2 flies from the top, 3 from the bottom, 4 from the left and 5 from the
		// right; any other mode leaves the pool with no animation created.
		EnterAnimationPool enterAnimationPool = new EnterAnimationPool(this,(Integer) elemData.get($3dRotationImageObjectElem.key_enterAnimTime));
		switch (enterMode) {
		case 1:
			enterAnimationPool.createAnimation_SLOWLY_SHOW(1.0F);
			break;
		case 4:
			enterAnimationPool.createAnimation_FLY_FROM_LEFT(getWidth());
			break;
		case 5:
			enterAnimationPool.createAnimation_FLY_FROM_RIGHT();
			break;
		case 2:
			enterAnimationPool.createAnimation_FLY_FROM_TOP(getHeight());
			break;
		case 3:
			enterAnimationPool.createAnimation_FLY_FROM_BOTTOM();
			break;
		}
		this.enterAnimationPool = enterAnimationPool;
	}

	@Override
	public void createExitAnimation() {
		// Exit modes use the same numbering as enter modes, and each fly-out is computed from the
		// widget's current position and size.
		ExitAnimationPool exitAnimationPool = new ExitAnimationPool(this);
		switch (exitMode) {
		case 1:
			exitAnimationPool.createAnimation_SLOWLY_HIDDEN(0);
			break;
		case 4:
			exitAnimationPool.createAnimation_FLY_TO_LEFT(getX(), getY(),
					getWidth(), getHeight());
			break;
		case 5:
			exitAnimationPool.createAnimation_FLY_TO_RIGHT(getX(), getY(),
					getWidth(), getHeight());
			break;
		case 2:
			exitAnimationPool.createAnimation_FLY_TO_TOP(getX(), getY(),
					getWidth(), getHeight());
			break;
		case 3:
			exitAnimationPool.createAnimation_FLY_TO_BOTTOM(getX(), getY(),
					getWidth(), getHeight());
			break;
		}
		this.exitAnimationPool = exitAnimationPool;
	}

	/**
	 * Returning false leaves touch events on the ImageView unconsumed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
	@Override
	public void onRecieveTouchEvent(MotionEvent event) {
		
	}
}
