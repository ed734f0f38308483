/*
 * An Animation that rotates a view about the Y axis from fromDeg to toDeg while moving it along Z,
 * using a Camera. The resulting matrix is shifted so the rotation turns about (centerX, centerY)
 * instead of the view's top-left corner.
 */
package com.zalvanor.android.ebook55;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 绕 Y 轴的 3D 翻转动画：从 fromDeg 转到 toDeg，转轴过 (centerX, centerY)，
 * 同时在 Z 方向移动 depthZ（reverse 为 true 时随动画推远，否则由远拉回）
 */
public class Rotate3dAnimation extends Animation {
	private final float fromDeg;
	private final float toDeg;
	private final float centerX;
	private final float centerY;
	private final float depthZ;
	private final boolean reverse;
	private Camera camera;

	public Rotate3dAnimation(float fromDeg, float toDeg, float centerX, float centerY, float depthZ, boolean reverse) {
		this.fromDeg = fromDeg;
		this.toDeg = toDeg;
		this.centerX = centerX;
		this.centerY = centerY;
		this.depthZ = depthZ;
		this.reverse = reverse;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The Camera is created here, so applyTransformation relies on initialize having run
		// first, as the animation framework does before it applies a transformation.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in interpolated time; for example 0 to 90 degrees at time 0.5 gives 45.
		float degrees = fromDeg + (toDeg - fromDeg) * interpolatedTime;
		Matrix matrix = t.getMatrix();
		camera.save();
		if (reverse) {
			// With reverse set, the depth goes from 0 at the start to depthZ at the end; otherwise
			// it starts at depthZ and returns to 0.
			camera.translate(0.0f, 0.0f, depthZ * interpolatedTime);
		} else {
			camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime));
		}
		camera.rotateY(degrees);
		// save() and restore() around the transform keep the Camera's state from carrying over
		// into the next frame.
		camera.getMatrix(matrix);
		camera.restore();
		// 以 (centerX, centerY) 为转轴
		matrix.preTranslate(-centerX, -centerY);
		// The pre-translate moves the pivot to the origin before the camera transform, and the
		// post-translate moves it back afterwards.
		matrix.postTranslate(centerX, centerY);
	}
}
