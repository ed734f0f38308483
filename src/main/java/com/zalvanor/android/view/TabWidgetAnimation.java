/*
 * Translate animation that passes its four deltas straight to TranslateAnimation.
 */
package com.zalvanor.android.view;

import android.view.animation.TranslateAnimation;

public class TabWidgetAnimation extends TranslateAnimation {

	public TabWidgetAnimation(float fromXDelta, float toXDelta,
			float fromYDelta, float toYDelta) {
		super(fromXDelta, toXDelta, fromYDelta, toYDelta);
	}
	
}
