/*
 * Shows a text advertisement on a page. onCreated builds a TextView that fills the widget, fills
 * it with the element's ad text, and applies the element's background colour and image from
 * elemData. The two animation builders map the inherited enterMode and exitMode codes onto a new
 * animation pool and store that pool in the inherited field.
 */
package com.zalvanor.android.ebook55;

import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.zalvanor.android.app.ebookreader.EbookActivity;

public class TextAdsObjectWidget extends Widget2
{

	private TextView textView = null;
	private int adsType = 0;

	public TextAdsObjectWidget(EbookActivity ebookActivity)
	{
		super(ebookActivity);
	}

	@Override
	public void onCreated()
	{
		try
		{
			// The view is created in code and sized to layoutParams at 0,0, so it covers the whole
			// widget.
			textView = new TextView(ebookActivity);
			contextView.addView(textView, new AbsoluteLayout.LayoutParams(layoutParams.width, layoutParams.height, 0, 0));
			// The type is unboxed before the text is set. A missing "adsType" entry therefore
			// throws and leaves the view empty, and the catch below then skips the background as
			// well.
			adsType = (Integer) elemData.get(TextAdsObjectElem.key_adsType);
			String context = (String)elemData.get(TextAdsObjectElem.key_adsContext);
			textView.setText(context);
			
			
			
			// Each colour component is unboxed from an Integer. If any one is missing, neither the
			// background colour nor the background image is set.
			int backgroundColor_A = (Integer) elemData.get(TextAdsObjectElem.key_backgroundColor_A);
			int backgroundColor_R = (Integer) elemData.get(TextAdsObjectElem.key_backgroundColor_R);
			int backgroundColor_G = (Integer) elemData.get(TextAdsObjectElem.key_backgroundColor_G);
			int backgroundColor_B = (Integer) elemData.get(TextAdsObjectElem.key_backgroundColor_B);
			setBackgroundColor(backgroundColor_A, backgroundColor_R, backgroundColor_G, backgroundColor_B);
			statusEventAlpha = backgroundColor_A;
			
			int backgroundImageDataId = (Integer) elemData.get(TextAdsObjectElem.key_backgroundImageDataId);
			setBackgroundImage(backgroundImageDataId);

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


	public void createEnterAnimation()
	{
		EnterAnimationPool pool = new EnterAnimationPool(this,  (Integer) elemData.get(TextAdsObjectElem.key_enterAnimTime));
		// Modes 1 to 7 each build one animation; any other value stores a pool with no animation
		// created.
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
