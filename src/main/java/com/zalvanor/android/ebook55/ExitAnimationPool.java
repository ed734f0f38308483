/*
 * Builds one exit animation for a page widget by appending steps to a single AnimationSet whose
 * children run together. Unlike the entry pool, each step gets its own 1000 ms duration and
 * fill-after, so the widget stays where the step left it. reset creates the set with a linear
 * interpolator that all children share and sets poolSize back to zero. The position steps use the
 * widget's x, y, width and height to move it just past an edge.
 */
package com.zalvanor.android.ebook55;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class ExitAnimationPool {

	private AnimationSet animationSet = null;
	private int poolSize = 0;
	private Widget2 target = null;

	public ExitAnimationPool(Widget2 widgetPage) {
		target = widgetPage;
		reset();
	}

	public void reset() {
		if (animationSet != null) {
			animationSet.reset();
			animationSet = null;
		}
		animationSet = new AnimationSet(true);
		animationSet.setInterpolator(new LinearInterpolator());
		poolSize = 0;
	}

	public void createAnimation_FLY_TO_TOP(int x, int y, int width, int height) {
		// Moves up by y plus height so the bottom edge reaches y = 0; y 100 and height 50 give a
		// shift of -150.
		TranslateAnimation tam = new TranslateAnimation(0, 0, 0, 0 - y - height);
		tam.setDuration(1000);
		tam.setFillAfter(true);
		animationSet.addAnimation(tam);
		poolSize++;
	}

	public void createAnimation_ROATE(int width, int height) {
		// Integer division sets the pivot, so width 101 gives a pivot x of 50.
		RotateAnimation ra = new RotateAnimation(0, 360, width / 2, height / 2);
		ra.setDuration(1000);
		ra.setFillAfter(true);
		animationSet.addAnimation(ra);
		poolSize++;
	}

	public void createAnimation_FLY_TO_BOTTOM(int x, int y, int width,
			int height) {
		TranslateAnimation tam = new TranslateAnimation(0, 0, 0,
				Widget2.ScreenHeight + height);
		tam.setDuration(1000);
		tam.setFillAfter(true);
		animationSet.addAnimation(tam);
		poolSize++;
	}

	public void createAnimation_FLY_TO_LEFT(int x, int y, int width, int height) {
		// Moves left by x plus width so the right edge reaches x = 0.
		TranslateAnimation tam = new TranslateAnimation(0, 0 - x - width, 0, 0);
		tam.setDuration(1000);
		tam.setFillAfter(true);
		animationSet.addAnimation(tam);
		poolSize++;
	}

	public void createAnimation_FLY_TO_RIGHT(int x, int y, int width, int height) {
		// Moves right by the screen width plus the widget's width.
		TranslateAnimation tam = new TranslateAnimation(0, Widget2.ScreenWidth
				+ width, 0, 0);
		tam.setDuration(1000);
		tam.setFillAfter(true);
		animationSet.addAnimation(tam);
		poolSize++;
	}

	public void createAnimation_SLOWLY_HIDDEN(int alphaNow) {
		// alphaNow is an int widened to float, so 1 is fully opaque and 0 fully transparent.
		AlphaAnimation aa = new AlphaAnimation(alphaNow, 0);
		aa.setDuration(1000);
		aa.setFillAfter(true);
		animationSet.addAnimation(aa);
		poolSize++;
	}

	public void createAnimation_SCALE_LARGE(int width, int height) {
		// Grows from zero to full size about the centre, like the entry version.
		ScaleAnimation sa = new ScaleAnimation(0, 1, 0, 1, width / 2,
				height / 2);
		sa.setDuration(1000);
		sa.setFillAfter(true);
		animationSet.addAnimation(sa);
		poolSize++;
	}

	public void createAnimation_SCALE_SMALL(int width, int height) {
		ScaleAnimation sa = new ScaleAnimation(2, 1, 2, 1, width / 2,
				height / 2);
		sa.setDuration(1000);
		sa.setFillAfter(true);
		animationSet.addAnimation(sa);
		poolSize++;
	}

	public void createAnimation_ROATE_LEFT(int width) {
		Rotate3dAnimation roatAni = new Rotate3dAnimation(0, -90, 0, 0, -2.0f,
				true);
		roatAni.setDuration(1000);
		roatAni.setFillAfter(true);
		animationSet.addAnimation(roatAni);
		poolSize++;
	}

	public void createAnimation_ROATE_RIGHT(int width) {
		Rotate3dAnimation roatAni = new Rotate3dAnimation(-360, -270, width, 0,
				2.0f, true);
		roatAni.setDuration(1000);
		roatAni.setFillAfter(true);
		animationSet.addAnimation(roatAni);
		poolSize++;
	}

	public AnimationSet getAnimationSet() {
		return animationSet;
	}

	public int getPoolSize() {
		return poolSize;
	}
}
