/*
 * An ImageView driven by its own matrix. A new bitmap, or a layout change, resets the matrix so
 * the whole image fits inside the view. Every zoom then runs center(): an axis where the image is
 * smaller than the view stays centred, and an axis where it is larger leaves no gap at its edges.
 * Zoom and vertical shift can also be animated by reposting a Runnable to the view's queue until
 * the duration has passed. mMatrix holds all state, and getScale reads its X scale.
 */
package com.zalvanor.android.epubreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * 可缩放的图片页。图片先按视图大小适配并居中（适配比例即 getScaleRate），
 * 缩放后保持居中或贴边，不留空隙；缩放和平移都可以带动画。
 */
public class EpubImageView extends ImageView {
	private final Matrix mMatrix = new Matrix();
	private final float[] mValues = new float[9];
	/** 适配视图的缩放比例 */
	private float mScaleRate = 1.0f;
	private int mImageWidth = 0;
	private int mImageHeight = 0;

	public EpubImageView(Context context) {
		super(context);
		// setImageMatrix has an effect only when the scale type is MATRIX.
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mImageWidth = bm == null ? 0 : bm.getWidth();
		mImageHeight = bm == null ? 0 : bm.getHeight();
		fitView();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			fitView();
		}
	}

	/** 按视图大小适配并居中 */
	private void fitView() {
		// Before the first layout the view's size is 0, so fitting waits for onLayout; with no
		// bitmap there is nothing to fit.
		if (getWidth() == 0 || getHeight() == 0 || mImageWidth == 0 || mImageHeight == 0) {
			return;
		}
		// The smaller ratio makes the whole image fit. Example: view 480x800 and image 960x1200
		// give min(0.5, 0.667) = 0.5.
		mScaleRate = Math.min((float) getWidth() / mImageWidth, (float) getHeight() / mImageHeight);
		mMatrix.reset();
		mMatrix.postScale(mScaleRate, mScaleRate);
		center();
		setImageMatrix(mMatrix);
	}

	/** 当前相对原图的缩放比例 */
	public float getScale() {
		mMatrix.getValues(mValues);
		return mValues[Matrix.MSCALE_X];
	}

	public float getScaleRate() {
		return mScaleRate;
	}

	public int getImageWidth() {
		return mImageWidth;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	/** 以 (centerX, centerY) 为中心缩放到 scale（相对原图） */
	public void zoomTo(float scale, float centerX, float centerY) {
		if (mImageWidth == 0 || mImageHeight == 0) {
			return;
		}
		// postScale multiplies the current scale, so dividing by it turns the absolute target into
		// a step. Example: current 0.5 and target 1.0 give a factor of 2.
		float delta = scale / getScale();
		mMatrix.postScale(delta, delta, centerX, centerY);
		center();
		setImageMatrix(mMatrix);
	}

	/** 在 durationMs 毫秒内逐步缩放到 scale */
	public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		final float oldScale = getScale();
		final long startTime = SystemClock.uptimeMillis();
		post(new Runnable() {
			public void run() {
				// Elapsed time is capped at durationMs, so the last frame lands exactly on the
				// target scale and stops reposting.
				float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				// Each frame works out the absolute scale from oldScale, so a late or skipped
				// frame leaves no rounding drift.
				zoomTo(oldScale + (scale - oldScale) * currentMs / durationMs, centerX, centerY);
				if (currentMs < durationMs) {
					post(this);
				}
			}
		});
	}

	/** 在 durationMs 毫秒内把图片向下移动 dy（负数向上） */
	public void postTranslateDur(final float dy, final float durationMs) {
		final long startTime = SystemClock.uptimeMillis();
		post(new Runnable() {
			private float done = 0;

			public void run() {
				float currentMs = Math.min(durationMs, SystemClock.uptimeMillis() - startTime);
				// Each frame applies only the difference from what was already moved. Example: dy
				// 100 over 200 ms gives a target of 25 at 50 ms and 60 at 120 ms, so the second
				// frame moves 35.
				float target = dy * currentMs / durationMs;
				mMatrix.postTranslate(0, target - done);
				done = target;
				setImageMatrix(mMatrix);
				if (currentMs < durationMs) {
					post(this);
				}
			}
		});
	}

	/** 比视图小的方向居中，比视图大的方向去掉边上的空隙 */
	private void center() {
		// The image bounds are mapped through the current matrix to get the image's on-screen
		// rectangle.
		RectF rect = new RectF(0, 0, mImageWidth, mImageHeight);
		mMatrix.mapRect(rect);
		mMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
	}

	private float offset(float start, float end, int size) {
		// Example, view 480 wide: an image 300 wide starting at 50 shifts by 40, so its left edge
		// moves to 90. A wider image starting at 20 shifts by -20. A wider image ending at 400
		// shifts by 80.
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}
}
