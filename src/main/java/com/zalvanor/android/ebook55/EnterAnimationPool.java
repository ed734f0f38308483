/*
 * Builds one entry animation for a page widget by appending translate, rotate, scale, alpha and
 * 3D-rotate steps to a single shared AnimationSet, whose children all run together. Each
 * createAnimation_ call adds one step and increments poolSize, so a caller can tell whether any
 * step was added. setPro then gives the whole set an 800 ms linear run that holds its end state.
 * reset drops the set and starts an empty one; onDestory cancels the set and leaves it null, so
 * reset must run before any further create or setPro call.
 */
package com.zalvanor.android.ebook55;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class EnterAnimationPool {

	private AnimationSet animationSet = null;
	private int poolSize = 0;
	private Widget2 target = null;
	public long time = 0;

	public EnterAnimationPool(Widget2 widgetPage, long enterAnimTime) {
		target = widgetPage;
		time = enterAnimTime;
		reset();
	}

	public void reset() {
		if (animationSet != null) {
			animationSet.reset();
			animationSet = null;
		}
		// Passing true makes every child share the set's interpolator, which setPro sets to
		// linear.
		animationSet = new AnimationSet(true);
		poolSize = 0;
	}

	public void createAnimation_FLY_FROM_TOP(float parentWidgetHeight) {
		// Starts one parent height above and slides down to rest; a parent 600 high starts at y =
		// -600.
		TranslateAnimation tam = new TranslateAnimation(0, 0,
				-parentWidgetHeight, 0);
		animationSet.addAnimation(tam);
		poolSize++;
	}

	public void createAnimation_FLY_FROM_BOTTOM() {
		// Starts a full screen height below, whatever the parent's size.
		TranslateAnimation tam = new TranslateAnimation(0, 0,
				Widget2.ScreenHeight, 0);
		animationSet.addAnimation(tam);
		poolSize++;
	}

	public void createAnimation_FLY_FROM_LEFT(float parentWidgetWidth) {
		TranslateAnimation tam = new TranslateAnimation(-parentWidgetWidth, 0,
				0, 0);
		animationSet.addAnimation(tam);
		poolSize++;
	}

	public void createAnimation_FLY_FROM_RIGHT() {
		TranslateAnimation tam = new TranslateAnimation(Widget2.ScreenWidth, 0,
				0, 0);
		animationSet.addAnimation(tam);
		poolSize++;
	}

	public void createAnimation_ROATE(float parentWidgetWidth,
			float parentWidgetHeight) {
		// Pivot is the parent's centre, so the widget spins a full turn around it.
		RotateAnimation ra = new RotateAnimation(0, 360, parentWidgetWidth / 2,
				parentWidgetHeight / 2);
		animationSet.addAnimation(ra);
		poolSize++;
	}

	public void createAnimation_SLOWLY_SHOW(float initVisible) {
		// Fades in only up to initVisible, so 0.5 ends half transparent rather than opaque.
		AlphaAnimation aa = new AlphaAnimation(0, initVisible);
		animationSet.addAnimation(aa);
		poolSize++;
	}

	public void createAnimation_SCALE_LARGE(float parentWidgetWidth,
			float parentWidgetHeight) {
		ScaleAnimation sa = new ScaleAnimation(0, 1, 0, 1,
				parentWidgetWidth / 2, parentWidgetHeight / 2);
		animationSet.addAnimation(sa);
		poolSize++;
	}

	public void createAnimation_SCALE_SMALL(float parentWidgetWidth,
			float parentWidgetHeight) {
		// Shrinks from twice the size down to normal, about the centre.
		ScaleAnimation sa = new ScaleAnimation(2, 1, 2, 1,
				parentWidgetWidth / 2, parentWidgetHeight / 2);
		animationSet.addAnimation(sa);
		poolSize++;
	}

	public void createAnimation_ROATE_LEFT() {
		Rotate3dAnimation roatAni = new Rotate3dAnimation(-90, 0, 0, 0, -2.0f,
				true);
		animationSet.addAnimation(roatAni);
		poolSize++;
	}

	public void createAnimation_ROATE_RIGHT(float parentWidgetWidth) {
		Rotate3dAnimation roatAni = new Rotate3dAnimation(-270, -360,
				parentWidgetWidth, 0, 2.0f, true);
		animationSet.addAnimation(roatAni);
		poolSize++;
	}

	public AnimationSet getAnimationSet() {
		return animationSet;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setPro() {
		// Set on the AnimationSet, this duration replaces each child's own.
		animationSet.setDuration(800);
		animationSet.setFillAfter(true);
		animationSet.setInterpolator(new LinearInterpolator());
	}

	public void onDestory() {
		animationSet.cancel();
		animationSet = null;
	}
}
