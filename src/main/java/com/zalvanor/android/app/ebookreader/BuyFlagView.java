/*
 * Shows one promotional label image, chosen by priority from four flags where 1 means set.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class BuyFlagView extends ImageView {

	public BuyFlagView(Context context) {
		super(context);
	}

	public BuyFlagView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BuyFlagView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Recommended wins over new, and new over sale; the free flag hides the view instead. When no
	 * flag is 1, the image and visibility stay as they were.
	 */
	public void setFlags(int isTuiJian, int isScale, int isFree, int isNew) {
		try {
			if (isTuiJian == 1) {
				setImageResource(RResource.getDrawable("label_tuijian"));
				invalidate();
			} else if (isNew == 1) {
				setImageResource(RResource.getDrawable("label_new"));
				invalidate();
			} else if (isScale == 1) {
				setImageResource(RResource.getDrawable("label_sale"));
				invalidate();
			} else if (isFree == 1) {
				setVisibility(View.GONE);
				invalidate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
