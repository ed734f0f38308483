/*
 * Shows a tappable review element on a page. onCreated inflates an image view that fills the
 * widget, applies the element's background colour and image from elemData, and sends taps to
 * onClick. onClick asks the activity to open the add-review dialog for this book and element. The
 * two animation builders turn the inherited enterMode and exitMode codes into calls on a new
 * animation pool and store that pool in the inherited field.
 */
package com.zalvanor.android.ebook55;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.zalvanor.android.app.ebookreader.EbookActivity;

public class ReviewObjectWidget extends Widget2 implements View.OnClickListener
{

	private ImageView imageView = null;

	public ReviewObjectWidget(EbookActivity ebookActivity)
	{
		super(ebookActivity);
	}

	@Override
	public void onCreated()
	{
		try
		{
			imageView = (ImageView) ebookActivity.inflateView("widget2_image");
			// The image view has the width and height of layoutParams and sits at 0,0 inside
			// contextView, so it covers the whole widget.
			contextView.addView(imageView, new AbsoluteLayout.LayoutParams(layoutParams.width, layoutParams.height, 0, 0));
			
			// Each colour component is unboxed from an Integer. A missing key gives null and
			// throws NullPointerException, which the catch below swallows, so the background image
			// and click listener are then never set.
			int backgroundColor_A = (Integer) elemData.get(ReviewObjectElem.key_backgroundColor_A);
			int backgroundColor_R = (Integer) elemData.get(ReviewObjectElem.key_backgroundColor_R);
			int backgroundColor_G = (Integer) elemData.get(ReviewObjectElem.key_backgroundColor_G);
			int backgroundColor_B = (Integer) elemData.get(ReviewObjectElem.key_backgroundColor_B);
			setBackgroundColor(backgroundColor_A, backgroundColor_R, backgroundColor_G, backgroundColor_B);
			statusEventAlpha = backgroundColor_A;
			
			int backgroundImageDataId = (Integer) elemData.get(ReviewObjectElem.key_backgroundImageDataId);
			setBackgroundImage(backgroundImageDataId);

			imageView.setOnClickListener(this);
			
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
	}

	@Override
	public void onRecieveTouchEvent(MotionEvent event)
	{
	}

	public void onClick(View v)
	{
		
		//输入评论内容
		try{
			new ReviewSubmitDialog(ebookActivity, null, false);
			// The widget's inherited ebookId and elemId identify which book and element the review
			// belongs to.
			ebookActivity.showAddReviewDialog(ebookId, elemId);
		}catch(Exception ee){
			ee.printStackTrace();
		}
	}

	
	
	public void createEnterAnimation()
	{
		// The entry time is read from elemData and unboxed on every call, so a missing "enterTime"
		// entry throws here. Modes 1 to 7 each build one animation; any other mode stores a pool
		// with no animation created.
		EnterAnimationPool pool = new EnterAnimationPool(this,  (Integer) elemData.get(ReviewObjectElem.key_enterAnimTime));
		switch (enterMode)
		{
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
		}
		enterAnimationPool = pool;
	}

	public void createExitAnimation()
	{
		ExitAnimationPool pool = new ExitAnimationPool(this);
		// Exit modes follow the entry numbering, with 6 and 7 swapped between small and large.
		switch (exitMode)
		{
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
		}
		exitAnimationPool = pool;
	}

}
