/*
 * Shows one page at two resolutions. setPage scales the page to fit the parent and renders it in a
 * task into mEntireBm, which onDraw stretches over the whole view. When the view grows past that
 * fitted size, addHq renders only the visible rectangle at the current size into mPatchBm, which
 * is drawn on top in its own area. Before new state is set, setPage, blank and releaseResources
 * each cancel both tasks and recycle both bitmaps. Subclasses supply drawPage, which each task
 * calls from doInBackground.
 */
package com.zalvanor.android.pdfreader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

/**
 * 一页的视图：整页按适配父视图的大小在后台画成位图，视图放大后（addHq）再按当前大小重画看得见的部分。
 * 怎样画一页由子类实现。
 */
public abstract class PageView extends View {
	private final Point mParentSize;
	/** 页号，-1 表示没有页 */
	private int mPageNumber = -1;
	/** 页面适配父视图后的大小 */
	private Point mSize;
	private Bitmap mEntireBm;
	private Bitmap mPatchBm;
	private Rect mPatchArea;
	private SafeAsyncTask<Void, Void, Bitmap> mDrawEntire;
	private SafeAsyncTask<Void, Void, Bitmap> mDrawPatch;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	public PageView(Context context, Point parentSize) {
		super(context);
		mParentSize = parentSize;
		// Until setPage computes a fitted size, the view measures as the parent's size.
		mSize = parentSize;
		setBackgroundColor(Color.WHITE);
	}

	/**
	 * 把第 page 页的 (patchX, patchY, patchW, patchH) 部分画进 bm，整页按 sizeX × sizeY 的大小
	 */
	protected abstract void drawPage(int page, Bitmap bm, int sizeX, int sizeY, int patchX, int patchY,
			int patchW, int patchH);

	/** 页面大小未知时先显示空白页 */
	public void blank(int page) {
		releaseResources();
		mPageNumber = page;
		mSize = mParentSize;
		requestLayout();
		invalidate();
	}

	/** 按页面大小 size 适配父视图，在后台画整页 */
	public void setPage(final int page, PointF size) {
		releaseResources();
		mPageNumber = page;
		// The smaller ratio fits both sides and keeps the aspect ratio. For example, a 1080×1920
		// parent and an 800×600 page give min(1.35, 3.2) = 1.35, so the page is 1080×810.
		float scale = Math.min(mParentSize.x / size.x, mParentSize.y / size.y);
		mSize = new Point((int) (size.x * scale), (int) (size.y * scale));
		// Finals capture the size at launch, so a later setPage changing mSize does not affect
		// this task.
		final int w = mSize.x;
		final int h = mSize.y;
		mDrawEntire = new SafeAsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				drawPage(page, bm, w, h, 0, 0, w, h);
				return bm;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				mEntireBm = result;
				invalidate();
			}
		};
		mDrawEntire.safeExecute();
		requestLayout();
		invalidate();
	}

	public int getPage() {
		return mPageNumber;
	}

	/** 视图比整页位图大（放大了）时，按当前大小重画屏幕上看得见的部分 */
	public void addHq() {
		View parent = (View) getParent();
		// Returns when there is no page or no parent, or when the view is no larger than the
		// fitted size in either direction, since the whole-page bitmap is then sharp enough.
		if (mPageNumber < 0 || parent == null || (getWidth() <= mSize.x && getHeight() <= mSize.y)) {
			return;
		}
		// The parent's bounds are shifted into this view's coordinates. With left = -200 and a
		// 1080×1920 parent, area is (200, 0, 1280, 1920).
		final Rect area = new Rect(-getLeft(), -getTop(), parent.getWidth() - getLeft(), parent.getHeight() - getTop());
		// intersect clips the area to the view and returns false when they do not overlap. An
		// identical area that is already drawn is not drawn again.
		if (!area.intersect(0, 0, getWidth(), getHeight()) || (mPatchBm != null && area.equals(mPatchArea))) {
			return;
		}
		removeHq();
		final int page = mPageNumber;
		final int w = getWidth();
		final int h = getHeight();
		mDrawPatch = new SafeAsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bm = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
				// Using the full view size w×h with the patch offset renders just the visible part
				// at the zoomed scale.
				drawPage(page, bm, w, h, area.left, area.top, area.width(), area.height());
				return bm;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				mPatchBm = result;
				mPatchArea = area;
				invalidate();
			}
		};
		mDrawPatch.safeExecute();
	}

	/** 去掉放大后重画的部分 */
	public void removeHq() {
		if (mDrawPatch != null) {
			mDrawPatch.cancel(true);
			mDrawPatch = null;
		}
		if (mPatchBm != null) {
			mPatchBm.recycle();
			mPatchBm = null;
		}
		mPatchArea = null;
		invalidate();
	}

	/** 停止后台绘制，回收位图 */
	public void releaseResources() {
		removeHq();
		if (mDrawEntire != null) {
			mDrawEntire.cancel(true);
			mDrawEntire = null;
		}
		if (mEntireBm != null) {
			mEntireBm.recycle();
			mEntireBm = null;
		}
		// -1 makes addHq return early until blank or setPage sets a page again.
		mPageNumber = -1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only UNSPECIFIED falls back to the fitted size; otherwise the spec's size is used as
		// given.
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mSize.x : MeasureSpec
				.getSize(widthMeasureSpec);
		int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? mSize.y : MeasureSpec
				.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mEntireBm != null) {
			// A null source rectangle scales the whole bitmap to the view, so it looks blurry when
			// zoomed until the patch arrives.
			canvas.drawBitmap(mEntireBm, null, new Rect(0, 0, getWidth(), getHeight()), mPaint);
		}
		if (mPatchBm != null) {
			canvas.drawBitmap(mPatchBm, null, mPatchArea, mPaint);
		}
	}
}
