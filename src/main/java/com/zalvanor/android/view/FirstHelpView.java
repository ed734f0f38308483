/*
 * Shows a swipeable sequence of images decoded from resource ids and reports when the user lifts a
 * finger while on the fifth page. setViewData builds the inner adapter, which decodes a bitmap as
 * each page is instantiated and clears and removes it when the page is destroyed. onPageScrolled
 * records the current page index, and onTouchEvent checks it on ACTION_UP to call the listener.
 * setViewData must precede destory, and setOnIntoListener must precede touches on that page.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivizo.android.common.MyLog;
import com.mivizo.android.view.onIntoListener;

public class FirstHelpView extends ViewPager {

	private Context mContext;
	private ImagePageAdapter mAdapter;
	private onIntoListener mIntoListener;
	private int mNextViewX;

	public FirstHelpView(Context context) {
		super(context);
		mContext = context;
	}

	public FirstHelpView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	/**
	 * 设置帮助预览页面数据源
	 */
	public void setViewData(int[] viewId, int width, int height) {
		mAdapter = new ImagePageAdapter(viewId, mContext, width, height);
		setAdapter(mAdapter);
	}

	/**
	 * 获取数据源
	 */
	@Override
	public ImagePageAdapter getAdapter() {
		// Returns null until setViewData has run.
		return mAdapter;
	}

	/**
	 * 销毁数据源和View
	 */
	public void destory() {
		mAdapter.destroy();
	}

	public void setOnIntoListener(onIntoListener l2) {
		mIntoListener = l2;

	}

	@Override
	public boolean arrowScroll(int direction) {
		MyLog.d("help","arrowScroll = " + direction);
		return super.arrowScroll(direction);
	}

	@Override
	protected void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// position is the index of the leftmost page on screen, so it follows the page the user is
		// on or swiping away from.
		mNextViewX = position;
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public boolean onTouchEvent(MotionEvent arg0) {
		if (arg0.getAction() == MotionEvent.ACTION_UP) {
			// Index 4 is the fifth page; any touch that ends while on it triggers onInto, not only
			// a swipe past it.
			if (mNextViewX == 4) {
				mIntoListener.onInto();
			}
		}
		return super.onTouchEvent(arg0);
	}

	class ImagePageAdapter extends PagerAdapter {

		private Context mContext;
		private int mCount;
		private int[] mImageId;
		private SparseArray<Bitmap> BitmapCache;

		ImagePageAdapter(int[] imageId, Context context, int width, int height) {
			mCount = imageId.length;
			mImageId = imageId;
			mContext = context;
			BitmapCache = new SparseArray<Bitmap>();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			try {
				if (object instanceof ImageView) {
					ImageView imgView = (ImageView) object;
					// Detaches the bitmap before it is recycled below, so the view no longer
					// refers to it.
					imgView.setImageBitmap(null);
				}
				((ViewPager) container).removeView((View) object);
				Bitmap bitmap = BitmapCache.get(position);
				if (bitmap != null) {
					bitmap.recycle();
				}
				BitmapCache.remove(position);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imgView = null;
			try {
				imgView = getImageView(position);
				container.addView(imgView);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imgView;
		}

		private ImageView getImageView(int position) {
			ImageView imgView = new ImageView(mContext);
			imgView.setId(position);
			Bitmap imgBitmap = BitmapCache.get(position, null);
			if (imgBitmap == null) {
				// Decodes the resource at full size whenever no cached bitmap exists for this
				// position.
				imgBitmap = BitmapFactory.decodeResource(mContext
						.getResources(), mImageId[position]);
			}
			imgView.setImageBitmap(imgBitmap);
			if (BitmapCache.get(position, null) != null) {
				BitmapCache.put(position, imgBitmap);
			}
			return imgView;
		}

		public void destroy() {
			// Recycles a cached bitmap, then clears and drops the cache; the null check skips the
			// remaining indexes once it is gone.
			for (int i = 0; i < mCount; i++) {
				if (BitmapCache != null && BitmapCache.get(i) != null) {
					MyLog.d("help","i = " + i + " BitmapCache.get(i).recycle()");
					BitmapCache.get(i).recycle();
					BitmapCache.clear();
					BitmapCache = null;
				}
			}
		}
	}
}
