/*
 * Shows a page widget as an image view the size of the widget, coloured and filled from its
 * element data map, and builds its enter and exit animations from numbered modes. onCreated adds
 * the image view at the origin, then reads the A, R, G and B values and a background image id
 * through AddToCardObjectElem keys. A failure anywhere in that setup is caught and printed, so
 * later steps are skipped. createEnterAnimation and createExitAnimation each choose one animation
 * on a new pool and store the pool in an inherited field.
 */
package com.zalvanor.android.ebook55;

import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.zalvanor.android.app.ebookreader.EbookActivity;

public class $3dRotationObjectWidget extends Widget2 {

	/** 背景图片 */
	private ImageView imageView = null;

	public $3dRotationObjectWidget(EbookActivity activity) {
		super(activity);
	}

	@Override
	public void onCreated() {
		try {
			// The inflated layout must have an ImageView at its root or this cast throws and the
			// catch below skips the rest of setup.
			imageView = (ImageView) this.ebookActivity.inflateView("widget2_image");
			// 设置绝对布局参数
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(this.layoutParams.width, this.layoutParams.height, 0, 0);
			contextView.addView(imageView, params);
			
		    //透明度
			int color_a = (Integer)elemData.get(AddToCardObjectElem.key_backgroundColor_A);
			// 颜色-红
			int color_r = (Integer)elemData.get(AddToCardObjectElem.key_backgroundColor_R);
			// 颜色-绿
			int color_g = (Integer)elemData.get(AddToCardObjectElem.key_backgroundColor_G);
			// 颜色-蓝
			int color_b = (Integer)elemData.get(AddToCardObjectElem.key_backgroundColor_B);
			
			setBackgroundColor(color_a,color_r,color_g,color_b);
			/** 状态【显影】时的透明度，初始化为透明背景色值 */
			statusEventAlpha = color_a;
			
			// 背景图片的ID
			int bgImgID = (Integer)elemData.get(AddToCardObjectElem.key_backgroundImageDataId);
			// 设置背景图片
			setBackgroundImage(bgImgID);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		
	}
	
	@Override
	public void createEnterAnimation() {
		// 取得入场动画的持续时间
		int enterTime = (Integer)elemData.get(AddToCardObjectElem.key_enterAnimTime);
		// The pool gets the enter duration read just above, so the chosen animation runs for that
		// time.
		EnterAnimationPool pool = new EnterAnimationPool(this, enterTime);
		// Modes 1 to 7 each pick one animation, for example mode 2 flies in from the top using the
		// widget's height; any other value leaves the pool empty but it is still stored below.
		switch (enterMode) {
		case 1:
			pool.createAnimation_SLOWLY_SHOW(1.0f);
			break;
		case 2:
			pool.createAnimation_FLY_FROM_TOP(getHeight());
			break;
		case 3:
			pool.createAnimation_FLY_FROM_BOTTOM();
			break;
		case 4:
			pool.createAnimation_FLY_FROM_LEFT(getWidth());
			break;
		case 5:
			pool.createAnimation_FLY_FROM_RIGHT();
			break;
		case 6:
			pool.createAnimation_SCALE_LARGE(getWidth(), getHeight());
			break;
		case 7:
			pool.createAnimation_SCALE_SMALL(getWidth(), getHeight());
			break;
		default:
			break;
		}
		enterAnimationPool = pool;
	}

	@Override
	public void createExitAnimation() {
		// This pool is built from the widget alone; each exit animation gets its geometry from the
		// widget's current position and size.
		ExitAnimationPool pool = new ExitAnimationPool(this);
		//取得退场动画的持续时间
		long exitTime = (Integer)elemData.get(AddToCardObjectElem.key_exitAnimTime);
		// Modes 2 to 5 fly out using x, y, width and height; mode 6 scales small and mode 7 scales
		// large, the reverse of the enter numbering, where 6 scales large and 7 scales small.
		switch (exitMode) {
		case 1:
			pool.createAnimation_SLOWLY_HIDDEN(0);
			break;
		case 2:
			pool.createAnimation_FLY_TO_TOP(getX(), getY(), getWidth(), getHeight());
			break;
		case 3:
			pool.createAnimation_FLY_TO_BOTTOM(getX(), getY(), getWidth(), getHeight());
			break;
		case 4:
			pool.createAnimation_FLY_TO_LEFT(getX(), getY(), getWidth(), getHeight());
			break;
		case 5:
			pool.createAnimation_FLY_TO_RIGHT(getX(), getY(), getWidth(), getHeight());
			break;
		case 6:
			pool.createAnimation_SCALE_SMALL(getWidth(), getHeight());
			break;
		case 7:
			pool.createAnimation_SCALE_LARGE(getWidth(), getHeight());
			break;
		default:
			break;
		}
		exitAnimationPool = pool;
	}

	@Override
	public void onRecieveTouchEvent(MotionEvent event) {
		
	}
}
