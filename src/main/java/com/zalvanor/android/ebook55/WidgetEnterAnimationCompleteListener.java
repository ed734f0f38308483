/*
 * Callback for a parent to learn that a widget's enter animation has finished.
 */
package com.zalvanor.android.ebook55;

public interface WidgetEnterAnimationCompleteListener {
	
	public void onEnterAnimationComplete(Widget2 widget);

}
