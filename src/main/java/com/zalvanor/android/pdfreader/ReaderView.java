/*
 * Lays out an Adapter's pages side by side around the current index, keeping at most the current
 * page and its two neighbours as children, keyed by page number in mChildViews. Pages that leave
 * that window go to mViewCache, which feeds convertViews back into Adapter.getView. Drags, flings,
 * slides and pinches never move children directly: they only add to mXScroll/mYScroll and request
 * a layout. onLayout applies those offsets, decides whether the current index changes and places
 * the neighbours. The Scroller-driven animation runs in run(), posted each frame, and settle()
 * reports the resting page once it stops.
 */
package com.zalvanor.android.pdfreader;

import android.content.Context;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * 翻页视图：当前页居中显示，左右两页各占一屏挨着摆好，露出屏幕时才向适配器要（适配器由此决定能否看这一页）。
 * 拖动、甩动翻页，双指缩放，放大后可在页内拖动。
 * 当前页的右边过了屏幕中线就换到下一页，左边过了中线就换到上一页，松手后页面滑回屏幕。
 * 子类通过 onChildSetup、onMoveToChild、onSettle、onUnsettle、onNotInUse 得知页面的变化。
 */
public class ReaderView extends AdapterView<Adapter> implements GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener, Runnable {
	/** 页与页之间的空隙 */
	private static final int GAP = 20;
	/**
	 * onScale clamps zoom to this range; 1.0 is the page's own measured size.
	 */
	private static final float MIN_SCALE = 1.0f;
	private static final float MAX_SCALE = 5.0f;
	private static final int SLIDE_TIME = 400;

	private Adapter mAdapter;
	/**
	 * Index of the page treated as current; onLayout moves it by one at a time as a page crosses
	 * the midline.
	 */
	private int mCurrent = 0;
	/**
	 * When true, the next onLayout drops every child and rebuilds from mCurrent, centered;
	 * setAdapter and setDisplayedViewIndex set it and that layout clears it.
	 */
	private boolean mResetLayout = true;
	/**
	 * Live page views keyed by page index, trimmed to mCurrent-1..mCurrent+1 on every non-reset
	 * layout.
	 */
	private final SparseArray<View> mChildViews = new SparseArray<View>(3);
	/**
	 * Detached views handed back to the adapter one at a time as convertView; setAdapter empties
	 * it.
	 */
	private final LinkedList<View> mViewCache = new LinkedList<View>();
	/**
	 * True from ACTION_DOWN to UP/CANCEL; while set, onLayout does not snap the page horizontally
	 * and run() does not settle.
	 */
	private boolean mUserInteracting = false;
	/**
	 * True during a pinch; blocks the GestureDetector, onScroll and onFling.
	 */
	private boolean mScaling = false;
	private float mScale = 1.0f;
	/** 还没有摆到页面上的移动量 */
	private int mXScroll = 0;
	private int mYScroll = 0;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleGestureDetector;
	private final Scroller mScroller;
	/**
	 * Scroller position already added to mXScroll/mYScroll, so run() adds only the change since
	 * the last frame.
	 */
	private int mScrollerLastX;
	private int mScrollerLastY;
	/**
	 * Fallback size for onMeasure when the parent passes an UNSPECIFIED spec.
	 */
	private final int mScreenWidth;
	private final int mScreenHeight;

	public ReaderView(Context context, int screenWidth, int screenHeight) {
		super(context);
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
		mGestureDetector = new GestureDetector(context, this);
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
		mScroller = new Scroller(context);
	}

	public int getDisplayedViewIndex() {
		return mCurrent;
	}

	/**
	 * 显示第 i 页（从 0 起）：停下滑动，下次布局时重新摆放。页号不变也重摆，适配器在布局中调用它就把读者留在那一页
	 */
	public void setDisplayedViewIndex(int i) {
		// An out-of-range index, or no adapter, is ignored and onMoveToChild is not called.
		if (mAdapter == null || i < 0 || i >= mAdapter.getCount()) {
			return;
		}
		mCurrent = i;
		// Stops a running slide or fling so run() does not keep moving pages after the reset
		// layout.
		mScroller.forceFinished(true);
		mResetLayout = true;
		requestLayout();
		onMoveToChild(i);
	}

	public void moveToNext() {
		// Does nothing on the last page; slideTo is only ever given a page adjacent to mCurrent.
		if (mAdapter != null && mCurrent + 1 < mAdapter.getCount()) {
			slideTo(mCurrent + 1);
		}
	}

	public void moveToPrevious() {
		if (mCurrent > 0) {
			slideTo(mCurrent - 1);
		}
	}

	/** 把相邻的第 i 页滑到屏幕上；适配器给这一页时改了当前页就不滑 */
	private void slideTo(int i) {
		// Before the first layout, or while a reset is pending, there is no page to slide from.
		View cv = mChildViews.get(mCurrent);
		if (cv == null || mResetLayout) {
			return;
		}
		View v = getOrCreateChild(i);
		if (mResetLayout) {
			return;
		}
		boolean next = i > mCurrent;
		// from is where onLayout would place v beside cv, so left - from is the slide distance;
		// e.g. view 1080, cv 800 wide at 140..940, v 800 wide: gap 20+140+140=300, from 1240, left
		// 140, slide -1100.
		int gap = GAP + screenOffset(cv) + screenOffset(v);
		int from = next ? cv.getRight() + gap : cv.getLeft() - gap - v.getMeasuredWidth();
		int left;
		if (v.getMeasuredWidth() <= getWidth()) {
			left = (getWidth() - v.getMeasuredWidth()) / 2;
		} else {
			// 放大的页：下一页从左边开始看，上一页从右边开始看
			left = next ? 0 : getWidth() - v.getMeasuredWidth();
		}
		// Horizontal only; partway through, onLayout's midline check makes i the current page.
		startSlide(left - from, 0);
	}

	/** 比屏幕窄的页两边空出的宽度：相邻的页放在这之外，停下时不露出来 */
	private int screenOffset(View v) {
		// e.g. view 1080 and page 800 give 140; a zoomed page 1600 wide gives 0.
		return Math.max((getWidth() - v.getMeasuredWidth()) / 2, 0);
	}

	private void startSlide(int dx, int dy) {
		// startScroll starts from 0,0 and run() works in deltas, so the last positions restart at
		// 0.
		mScrollerLastX = 0;
		mScrollerLastY = 0;
		mScroller.startScroll(0, 0, dx, dy, SLIDE_TIME);
		postOnAnimation(this);
	}

	/** 滑动动画的每一步；停下来后通知当前页已就位 */
	@Override
	public void run() {
		// Each frame adds the Scroller's movement since the previous frame to the pending offsets,
		// then reposts itself until the Scroller finishes.
		if (!mScroller.isFinished()) {
			mScroller.computeScrollOffset();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
			mXScroll += x - mScrollerLastX;
			mYScroll += y - mScrollerLastY;
			mScrollerLastX = x;
			mScrollerLastY = y;
			requestLayout();
			postOnAnimation(this);
		} else if (!mUserInteracting) {
			requestLayout();
			settle();
		}
	}

	private void settle() {
		// Captured now and posted, so onSettle runs after the current layout pass and still gets
		// this view even if the page changes.
		final View v = mChildViews.get(mCurrent);
		if (v != null) {
			post(new Runnable() {
				public void run() {
					onSettle(v);
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event; the gesture detector is skipped mid-pinch so a
		// pinch is not also read as a drag or fling.
		mScaleGestureDetector.onTouchEvent(event);
		if (!mScaling) {
			mGestureDetector.onTouchEvent(event);
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			mUserInteracting = true;
			View v = mChildViews.get(mCurrent);
			if (v != null) {
				onUnsettle(v);
			}
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mUserInteracting = false;
			View v = mChildViews.get(mCurrent);
			// 没有甩动时把当前页滑回屏幕
			if (v != null && mScroller.isFinished()) {
				// restLeft/restTop give the rest position, so dx/dy is the distance back to rest;
				// if a fling is still running, its end in run() does the snap.
				int dx = restLeft(v, v.getLeft()) - v.getLeft();
				int dy = restTop(v, v.getTop()) - v.getTop();
				if (dx != 0 || dy != 0) {
					startSlide(dx, dy);
				} else {
					settle();
				}
			}
		}
		// Always relays out so drag offsets and page switches apply; returning true keeps the rest
		// of the gesture coming here.
		requestLayout();
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// A new touch stops any slide or fling, so the finger takes over the page.
		mScroller.forceFinished(true);
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		View v = mChildViews.get(mCurrent);
		if (mScaling || v == null) {
			return true;
		}
		// 页面左右边已在屏幕内时，横向甩动就翻页
		if (Math.abs(velocityX) > Math.abs(velocityY)) {
			// Negative velocityX is a leftward swipe; it turns the page only when the right edge
			// is already inside the view, so a zoomed page first flings to its edge.
			if (velocityX < 0 && v.getRight() <= getWidth()) {
				moveToNext();
				return true;
			}
			if (velocityX > 0 && v.getLeft() >= 0) {
				moveToPrevious();
				return true;
			}
		}
		// 否则在放大的页内甩动
		int minX = restLeft(v, Integer.MIN_VALUE) - v.getLeft();
		int maxX = restLeft(v, Integer.MAX_VALUE) - v.getLeft();
		int minY = restTop(v, Integer.MIN_VALUE) - v.getTop();
		int maxY = restTop(v, Integer.MAX_VALUE) - v.getTop();
		mScrollerLastX = 0;
		mScrollerLastY = 0;
		mScroller.fling(0, 0, (int) velocityX, (int) velocityY, minX, maxX, minY, maxY);
		postOnAnimation(this);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (!mScaling) {
			// GestureDetector reports the previous position minus the current one, so subtracting
			// moves the page with the finger.
			mXScroll -= distanceX;
			mYScroll -= distanceY;
			requestLayout();
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mScaling = true;
		// Drag offset that onLayout has not applied yet is dropped when a pinch starts.
		mXScroll = 0;
		mYScroll = 0;
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float previousScale = mScale;
		// factor is the change after clamping, so at either limit it is 1 and nothing shifts;
		// requestLayout re-measures children with the new mScale in onMeasure.
		mScale = Math.min(Math.max(mScale * detector.getScaleFactor(), MIN_SCALE), MAX_SCALE);
		float factor = mScale / previousScale;
		View v = mChildViews.get(mCurrent);
		if (v != null) {
			// 缩放时手指中点下的内容不动
			int focusX = (int) detector.getFocusX() - v.getLeft();
			int focusY = (int) detector.getFocusY() - v.getTop();
			mXScroll += focusX - focusX * factor;
			mYScroll += focusY - focusY * factor;
			requestLayout();
		}
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		mScaling = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// An UNSPECIFIED spec falls back to the screen size passed to the constructor.
		int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mScreenWidth : MeasureSpec
				.getSize(widthMeasureSpec);
		int h = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? mScreenHeight : MeasureSpec
				.getSize(heightMeasureSpec);
		setMeasuredDimension(w, h);
		// Re-measuring here is what applies a changed mScale to every page.
		for (int i = 0; i < getChildCount(); i++) {
			measureView(getChildAt(i));
		}
	}

	/** 子视图先量出适配大小，再按缩放比例定大小 */
	private void measureView(View v) {
		// e.g. a natural size of 800x1000 at mScale 1.5 becomes exactly 1200x1500.
		v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		v.measure(MeasureSpec.makeMeasureSpec((int) (v.getMeasuredWidth() * mScale), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec((int) (v.getMeasuredHeight() * mScale), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mAdapter == null) {
			return;
		}
		View cv = mChildViews.get(mCurrent);
		// Kept in a local because mResetLayout is cleared below, but it still decides whether the
		// rebuilt page is settled.
		boolean reset = mResetLayout;
		if (reset) {
			// 重新布局：停下滑动，所有页都不再使用（布局中适配器又要求换页时，下次布局再重来）
			mResetLayout = false;
			mScroller.forceFinished(true);
			for (int i = 0; i < mChildViews.size(); i++) {
				recycle(mChildViews.valueAt(i));
			}
			mChildViews.clear();
			cv = null;
		} else if (cv != null) {
			// 当前页（连同两边空出的宽度）的右边过了中线换到下一页，左边过了中线换到上一页
			int cvLeft = cv.getLeft() - screenOffset(cv) + mXScroll;
			int cvRight = cv.getRight() + screenOffset(cv) + mXScroll;
			if (cvRight + GAP / 2 < getWidth() / 2 && mCurrent + 1 < mAdapter.getCount()) {
				onUnsettle(cv);
				mCurrent++;
				onMoveToChild(mCurrent);
			} else if (cvLeft - GAP / 2 > getWidth() / 2 && mCurrent > 0) {
				onUnsettle(cv);
				mCurrent--;
				onMoveToChild(mCurrent);
			}
			// 只留当前页和左右两页
			for (int i = mChildViews.size() - 1; i >= 0; i--) {
				int key = mChildViews.keyAt(i);
				if (key < mCurrent - 1 || key > mCurrent + 1) {
					recycle(mChildViews.valueAt(i));
					mChildViews.removeAt(i);
				}
			}
			// Read again because mCurrent may have changed; null here means the page is built
			// fresh and centered below.
			cv = mChildViews.get(mCurrent);
		}

		int cvLeft;
		int cvTop;
		// A freshly built page starts centered; only a reset layout reports it settled at once.
		if (cv == null) {
			cv = getOrCreateChild(mCurrent);
			cvLeft = (getWidth() - cv.getMeasuredWidth()) / 2;
			cvTop = (getHeight() - cv.getMeasuredHeight()) / 2;
			if (reset) {
				settle();
			}
		} else {
			cvLeft = cv.getLeft() + mXScroll;
			cvTop = cv.getTop() + mYScroll;
		}
		// Offsets are used up once applied; the next drag or frame starts from zero.
		mXScroll = 0;
		mYScroll = 0;
		// 不拖动也不滑动时页面停在屏幕内
		cvTop = restTop(cv, cvTop);
		if (!mUserInteracting && mScroller.isFinished()) {
			cvLeft = restLeft(cv, cvLeft);
		}
		int cvRight = cvLeft + cv.getMeasuredWidth();
		cv.layout(cvLeft, cvTop, cvRight, cvTop + cv.getMeasuredHeight());

		// 相邻的页露出屏幕时才建
		int cvOffset = screenOffset(cv);
		View rv = mChildViews.get(mCurrent + 1);
		if (rv == null && mCurrent + 1 < mAdapter.getCount() && cvRight + cvOffset + GAP < getWidth()) {
			rv = getOrCreateChild(mCurrent + 1);
		}
		if (rv != null) {
			// Neighbours sit GAP plus both pages' side margins away and are centered vertically.
			int gap = GAP + cvOffset + screenOffset(rv);
			int rvTop = (getHeight() - rv.getMeasuredHeight()) / 2;
			rv.layout(cvRight + gap, rvTop, cvRight + gap + rv.getMeasuredWidth(), rvTop + rv.getMeasuredHeight());
		}
		View lv = mChildViews.get(mCurrent - 1);
		if (lv == null && mCurrent > 0 && cvLeft - cvOffset - GAP > 0) {
			lv = getOrCreateChild(mCurrent - 1);
		}
		if (lv != null) {
			int gap = GAP + cvOffset + screenOffset(lv);
			int lvTop = (getHeight() - lv.getMeasuredHeight()) / 2;
			lv.layout(cvLeft - gap - lv.getMeasuredWidth(), lvTop, cvLeft - gap, lvTop + lv.getMeasuredHeight());
		}
		invalidate();
	}

	/** 页面停靠的左边位置：比屏幕窄则居中，比屏幕宽则不留空隙 */
	private int restLeft(View v, int left) {
		return rest(left, v.getMeasuredWidth(), getWidth());
	}

	private int restTop(View v, int top) {
		return rest(top, v.getMeasuredHeight(), getHeight());
	}

	/**
	 * A narrow side is centered whatever start is; a wide one is clamped into [screen-size, 0];
	 * e.g. size 1600, screen 1080: start -600 becomes -520 and 50 becomes 0.
	 */
	private int rest(int start, int size, int screen) {
		if (size <= screen) {
			return (screen - size) / 2;
		}
		return Math.min(Math.max(start, screen - size), 0);
	}

	/**
	 * Builds page i from the adapter with a cached view if there is one, adds it without another
	 * requestLayout, and measures it at the current scale before onChildSetup sees it.
	 */
	private View getOrCreateChild(int i) {
		View v = mChildViews.get(i);
		if (v == null) {
			v = mAdapter.getView(i, mViewCache.poll(), this);
			LayoutParams params = v.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			addViewInLayout(v, 0, params, true);
			mChildViews.append(i, v);
			measureView(v);
			onChildSetup(i, v);
		}
		return v;
	}

	/** 移出布局的页放进缓存，留给适配器重用 */
	private void recycle(View v) {
		removeViewInLayout(v);
		onNotInUse(v);
		mViewCache.add(v);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		// Old views get onNotInUse, but the cache is emptied, so the new adapter never receives
		// the old adapter's views as convertView.
		for (int i = 0; i < mChildViews.size(); i++) {
			removeViewInLayout(mChildViews.valueAt(i));
			onNotInUse(mChildViews.valueAt(i));
		}
		mChildViews.clear();
		mViewCache.clear();
		mAdapter = adapter;
		mResetLayout = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return mChildViews.get(mCurrent);
	}

	@Override
	public void setSelection(int position) {
		setDisplayedViewIndex(position);
	}

	/** 新的页视图已加入 */
	protected void onChildSetup(int i, View v) {
	}

	/** 当前页换成了第 i 页 */
	protected void onMoveToChild(int i) {
	}

	/** 页面停止移动 */
	protected void onSettle(View v) {
	}

	/** 页面开始移动 */
	protected void onUnsettle(View v) {
	}

	/** 页视图不再显示 */
	protected void onNotInUse(View v) {
	}
}
