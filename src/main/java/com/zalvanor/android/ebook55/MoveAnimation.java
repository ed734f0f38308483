/*
 * An Animation subclass that adds only a no-argument constructor and the constructor used when
 * inflating from XML attributes.
 */
package com.zalvanor.android.ebook55;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;

public class MoveAnimation extends Animation {

	public MoveAnimation() 
	{
		
	}	
	
	public MoveAnimation(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}
	
}
