/*
 * Shows an image-backed area that opens a web page when pressed. onCreated inflates an ImageView
 * over the whole widget, paints it with the element's ARGB background colour and background image,
 * and adds a touch listener that passes the element's URL to the activity's web dialog. The enter
 * and exit animation methods choose one effect per mode, put it in a new pool and store the pool
 * on the widget.
 */
package com.zalvanor.android.ebook55;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.zalvanor.android.app.ebookreader.EbookActivity;

public class UrlObjectWidget extends Widget2 {
	private ImageView imageView = null;

	public UrlObjectWidget(EbookActivity ebookActivity){
		super(ebookActivity);
	}
	@Override
	public void onRecieveTouchEvent(MotionEvent event) {
	}
	@Override
	public void onCreated() {
		try{
			imageView = (ImageView)ebookActivity.inflateView("widget2_image");
			contextView.addView(imageView, new AbsoluteLayout.LayoutParams(
					layoutParams.width, layoutParams.height, 0, 0));

			// All four colour parts must be present as Integers. A missing one throws on unboxing,
			// and the catch below then skips the background image and the touch listener.
			int backgroundColor_A = (Integer) elemData.get(UrlObjectElem.key_backgroundColor_A);
			int backgroundColor_R = (Integer) elemData.get(UrlObjectElem.key_backgroundColor_R);
			int backgroundColor_G = (Integer) elemData.get(UrlObjectElem.key_backgroundColor_G);
			int backgroundColor_B = (Integer) elemData.get(UrlObjectElem.key_backgroundColor_B);
			this.setBackgroundColor(backgroundColor_A, backgroundColor_R, backgroundColor_G, backgroundColor_B);
			// The background alpha also seeds statusEventAlpha, the field TextWidget sets to 256.
			statusEventAlpha = backgroundColor_A;

			int backgroundImageDataId = (Integer) elemData.get(UrlObjectElem.key_backgroundImageDataId);
			setBackgroundImage(backgroundImageDataId);
			
			// Only ACTION_DOWN opens the dialog, and the URL is read when the touch happens, not
			// when the widget is built. Returning true consumes every touch event on the view,
			// including moves and releases.
			imageView.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try{
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							String url = (String) elemData.get(UrlObjectElem.key_url);
							ebookActivity.showWebDialog(url);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					return true;
				}
			});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		imageView.setOnClickListener(null);
	}
	
	@Override
	public void createEnterAnimation(){
		EnterAnimationPool enterAnimationPool = 
							new EnterAnimationPool(this,
							(Integer)elemData.get(UrlObjectElem.key_enterAnimTime));
		// Unlike TextWidget, modes 6 and 7 here pick rotations rather than scaling. A value
		// outside 1 to 7 matches no case, and the pool is stored with no create call made.
		switch(enterMode){
		case 1:
			enterAnimationPool.createAnimation_SLOWLY_SHOW(1.0f);
			break;
		case 2:
			enterAnimationPool.createAnimation_FLY_FROM_TOP(getHeight());
			break;
		case 3:
			enterAnimationPool.createAnimation_FLY_FROM_BOTTOM();
			break;
		case 4:
			enterAnimationPool.createAnimation_FLY_FROM_LEFT(getWidth());
			break;
		case 5:
			enterAnimationPool.createAnimation_FLY_FROM_RIGHT();
			break;
		case 6:
			enterAnimationPool.createAnimation_ROATE_LEFT();
			break;
		case 7:
			enterAnimationPool.createAnimation_ROATE_RIGHT(getWidth());
			break;
		}
		this.enterAnimationPool = enterAnimationPool;
	}
	@Override
	public void createExitAnimation(){
		ExitAnimationPool exitAnimationPool = new ExitAnimationPool(this);
		// Exit modes 6 and 7 also rotate, and both receive the width. Other values store a pool
		// with no create call made.
		switch(exitMode){
		case 1:
			exitAnimationPool.createAnimation_SLOWLY_HIDDEN(0);
			break;
		case 2:
			exitAnimationPool.createAnimation_FLY_TO_TOP(getX(), getY(), getWidth(), getHeight());
			break;
		case 3:
			exitAnimationPool.createAnimation_FLY_TO_BOTTOM(getX(), getY(), getWidth(), getHeight());
			break;
		case 4:
			exitAnimationPool.createAnimation_FLY_TO_LEFT(getX(), getY(), getWidth(), getHeight());
			break;
		case 5:
			exitAnimationPool.createAnimation_FLY_TO_RIGHT(getX(), getY(), getWidth(), getHeight());
			break;
		case 6:
			exitAnimationPool.createAnimation_ROATE_LEFT(getWidth());
			break;
		case 7:
			exitAnimationPool.createAnimation_ROATE_RIGHT(getWidth());
			break;
		}
		this.exitAnimationPool = exitAnimationPool;
	}
}
