/*
 * Callback reporting that a given widget's exit animation has finished.
 */
package com.zalvanor.android.ebook55;

public interface WidgetExitAnimationCompleteListener {

	public void onExitAnimationComplete(Widget2 widget);
}
