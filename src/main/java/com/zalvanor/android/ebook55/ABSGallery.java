/*
 * Shows one adapter page at a time, centred inside an AbsoluteLayout, and switches pages on a
 * horizontal swipe or a setSelection call. init must run first because it computes the centred
 * layout params, and the adapter and listener must be set before any page is shown, since page
 * switching calls both directly. Each move changes adapterPos first, asks the listener's
 * canLookBook with the 1-based page number, and restores adapterPos if refused. On a switch the
 * new page is added at the centred params, the old one is passed to onItemRemove and removed, then
 * onCreate and onItemSelected run for the new page.
 */
package com.zalvanor.android.ebook55;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;

import com.mivizo.android.common.MyLog;

/**
 * 利用AbsoluteLayout实现的Gallery控件
 */
public class ABSGallery extends AbsoluteLayout {

	/**
	 * Supplies the PageView for each position; getCount and every page switch dereference it, so
	 * it must be set before use.
	 */
	private BaseAdapter adapter;
	private int galleryWidth;
	private int galleryHeight;

	/** 按页面(PageView)对象 */
	public PageView oldPageView = null;
	

	
	/** 当前显示的列表的位置 */
	private int listPos = 0;
	/** 当前显示的adapter位置 */
	private int adapterPos = -1;

	/**
	 * Page size in pixels; with the gallery size it fixes where a page is centred.
	 */
	private int ebookWidth;

	private int ebookHeight;
	

	
	/** 在左边隐藏之后的状态 */
	private LayoutParams leftHiddenParams = null;

	/** 显示状态 */
	private LayoutParams showParams = null;
	/** 在右边隐藏之后的状态 */
	private LayoutParams rightHiddenParams = null;

	/** 每次移动的距离次数（由右边向左边移动） */
	private int rightCount = 5;
	/** 每次移动距离的间隔时间（由右边向左边移动） */
	private long rightPeriod = 30;

	/** 每次移动的距离次数（由左边向右边移动） */
	private int leftCount = 10;
	/** 每次移动距离的间隔时间（由左边向右边移动） */
	private long leftPeriod = 30;

	/**
	 * -1 means no press is recorded; a DOWN event overwrites it.
	 */
	private float mouseDownX = -1;
	private float mouseUpX = -1;

	/** 是否正在滑动中 */
	private boolean doFliding = false;

	/** 图片的显示X位置 */
	private int showX = 0;
	/** 图片的显示Y位置 */
	private int showY = 0;

	/** AbsoluteLayout 项目切换的事件处理回调函数 */
	private OnItemChangedListener onItemChangedListener = null;

	public ABSGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ABSGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ABSGallery(Context context) {
		super(context);
	}

	/**
	 * Worked example: a gallery of 800x480 with pages of 600x400 gives showX = 100 and showY = 40,
	 * a left hidden x of -600 and a right hidden x of 800. Integer division drops half a pixel on
	 * odd differences, and a page wider than the gallery gives a negative showX.
	 */
	public void init(int galleryWidth, int galleryHeight, int ebookWidth, int ebookHeight) {
		this.galleryWidth = galleryWidth;
		this.galleryHeight = galleryHeight;
		this.ebookWidth = ebookWidth;
		this.ebookHeight = ebookHeight;

		MyLog.i("ABSGallery", "galleryWidth=" + galleryWidth + " galleryHeight=" + galleryHeight + " ebookWidth=" + ebookWidth + " ebookHeight=" + ebookHeight);

		showX = (this.galleryWidth - this.ebookWidth) / 2;
		showY = (this.galleryHeight - this.ebookHeight) / 2;

		leftHiddenParams = new LayoutParams(this.ebookWidth, this.ebookHeight, 0 - this.ebookWidth, showY);
		showParams = new LayoutParams(this.ebookWidth, this.ebookHeight, showX, showY);
		rightHiddenParams = new LayoutParams(this.ebookWidth, this.ebookHeight, this.galleryWidth, showY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Returning true below for DOWN keeps this view receiving the rest of the gesture,
		// including the UP that decides the swipe.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.mouseDownX = -1;
			this.mouseUpX = -1;
			this.mouseDownX = event.getX();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			this.mouseUpX = event.getX();
			MyLog.i("ABSGallery", "mouseUpX=" + this.mouseUpX + " mouseDownX=" + this.mouseDownX + " " + Math.abs(this.mouseUpX - this.mouseDownX) + " adapterPos=" + adapterPos);
			// 向左移动图片(操作滑动采用水平的偏移量50个单位)
			if ((this.mouseUpX - this.mouseDownX) > 0 && Math.abs(this.mouseUpX - this.mouseDownX) > 50) {
				moveLeftPage();
				return result;
			}
			// 向右移动图片
			else if ((this.mouseUpX - this.mouseDownX) < 0 && Math.abs(this.mouseUpX - this.mouseDownX) > 50) {
				moveRightPage();
				return result;
			}
			// Reached only on short swipes; after a page move the points stay until the next DOWN
			// replaces them.
			this.mouseDownX = -1;
			this.mouseUpX = -1;
		}

		return true;
	}

	/** 向左移动图片 */
	public void moveLeftPage() {
		// 如果不是第一页
		if (this.adapterPos - 1 >= 0) {
			// Decremented before asking the listener so canLookBook and the page built below see
			// the target index; it is undone if reading is refused.
			this.adapterPos--;

			/** 是否可以翻页 */
			boolean isCanLookBook = true;
			// 如果有页面翻阅事件通知
			if (onItemChangedListener != null) {
				// 询问是否可以翻阅绘本
				isCanLookBook = onItemChangedListener.canLookBook(this.adapterPos + 1);
			}

			// 允许阅读
			if (isCanLookBook) {
				// Replaces the current page with the one at the new adapterPos.
				do_LeftIn_RightOut_Thread();
			} else {
				this.adapterPos++;
			}

		} else {
			// 如果有页面翻阅事件通知
			if (onItemChangedListener != null) {
				// 当向前越过第一页
				onItemChangedListener.onOutOfFrontSide();
			}
		}
	}

	/** 向右移动图片 */
	public void moveRightPage() {

		// 如果不是最后一页
		if (this.adapterPos + 1 < this.adapter.getCount()) {
			// Same order as moving back: step forward, ask with adapterPos + 1 as a 1-based page
			// number, and step back if refused.
			this.adapterPos++;

			/** 是否可以翻页 */
			boolean isCanLookBook = true;
			// 如果有页面翻阅事件通知
			if (onItemChangedListener != null) {
				// 询问是否可以翻阅绘本
				isCanLookBook = onItemChangedListener.canLookBook(this.adapterPos + 1);
			}

			// 允许阅读
			if (isCanLookBook) {
				do_RightIn_LeftOut_Thread();
			} else {
				this.adapterPos--;
			}

		} else {
			// 如果有页面翻阅事件通知
			if (onItemChangedListener != null) {
				// 当向后越过最后一页
				onItemChangedListener.onOutOfBackSide();
			}
		}
	}

	/**
	 * Must be called before any touch or selection, since getCount and moveRightPage call the
	 * adapter without a null check.
	 */
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	/** 取得选中项目的Positon */
	public int getSelectedItemPosition() {
		// Stays -1 until the first page has been shown.
		return this.adapterPos;
	}

	/** 取得数据总的条数 */
	public int getCount() {
		return this.adapter.getCount();
	}

	/** 设定选中项目 */
	public boolean setSelection(int position) {
		boolean result = false;

		// Out of range positions return false without asking the listener.
		if (position >= 0 && position < this.adapter.getCount()) {
			/** 是否可以翻页 */
			boolean isCanLookBook = true;
			// 如果有页面翻阅事件通知
			if (onItemChangedListener != null) {
				// 询问是否可以翻阅绘本
				isCanLookBook = onItemChangedListener.canLookBook(position + 1);
			}

			// 允许阅读
			if (isCanLookBook) {
				// -1 means no page has been shown yet, so the first selection has no old page to
				// replace.
				if (this.adapterPos == -1) {
					this.adapterPos = position;
					do_RightIn_LeftOut_Thread();
					result = true;

				} else {
					// 向后翻页
					if (position > this.adapterPos) {
						this.adapterPos = position;
						// 向左滑动
						do_RightIn_LeftOut_Thread();
						result = true;
					}
					// 向前翻页
					else if (position < this.adapterPos) {
						this.adapterPos = position;
						// 向右滑动
						do_LeftIn_RightOut_Thread();
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * 当触摸位置向左滑动的时候的处理
	 * 当前项目被移除，显示后一个项目
	 */
	private void do_RightIn_LeftOut_Thread() {

		// 如果没有页面对象
		if (this.oldPageView == null) {
			/** 要显示的PageView */
			PageView pageViewIn = (PageView) this.adapter.getView(this.adapterPos, null, this);
			// 将新页面对象添加到ViewGroup中
			this.addView(pageViewIn, this.showParams);
			// 备份旧页面对象
			this.oldPageView = pageViewIn;
			// 页面初始化
			this.onItemChangedListener.onCreate(this.adapterPos, pageViewIn);

			// 新页面出现
			this.onItemChangedListener.onItemSelected(this.adapterPos, pageViewIn);
		}
		// 如果存在页面对象
		else {
			/** 要显示的PageView */
			PageView pageViewIn = (PageView) this.adapter.getView(this.adapterPos, null, this);
			// 将新页面对象添加到ViewGroup中
			this.addView(pageViewIn, this.showParams);
			// 旧页面移除
			this.onItemChangedListener.onItemRemove(this.oldPageView);
			// 将旧页面对象在ViewGroup中移除
			this.removeView(this.oldPageView);
			// 备份旧页面对象
			this.oldPageView = pageViewIn;
			// 页面初始化
			this.onItemChangedListener.onCreate(this.adapterPos, pageViewIn);
			// 新页面出现
			this.onItemChangedListener.onItemSelected(this.adapterPos, pageViewIn);
		}
	}

	/**
	 * 当触摸位置向右滑动的时候的处理
	 * 当前项目被移除，显示前一个项目
	 */
	private void do_LeftIn_RightOut_Thread() {

		// 如果没有页面对象
		if (this.oldPageView == null) {
			/** 要显示的PageView */
			PageView pageViewIn = (PageView) this.adapter.getView(this.adapterPos, null, this);
			// 将新页面对象添加到ViewGroup中
			this.addView(pageViewIn, this.showParams);
			// 备份旧页面对象
			this.oldPageView = pageViewIn;
			// 页面初始化
			this.onItemChangedListener.onCreate(this.adapterPos, pageViewIn);

			// 新页面出现
			this.onItemChangedListener.onItemSelected(this.adapterPos, pageViewIn);
		}
		// 如果存在页面对象
		else {
			/** 要显示的PageView */
			PageView pageViewIn = (PageView) this.adapter.getView(this.adapterPos, null, this);
			// 将新页面对象添加到ViewGroup中
			this.addView(pageViewIn, this.showParams);
			// 旧页面移除
			this.onItemChangedListener.onItemRemove(this.oldPageView);
			// 将旧页面对象在ViewGroup中移除
			this.removeView(this.oldPageView);
			// 备份旧页面对象
			this.oldPageView = pageViewIn;
			// 页面初始化
			this.onItemChangedListener.onCreate(this.adapterPos, pageViewIn);

			// 新页面出现
			this.onItemChangedListener.onItemSelected(this.adapterPos, pageViewIn);
		}
	}

	/**
	 * 设置左右划页后回调方法的监听
	 */
	public void setOnItemChangedListener(OnItemChangedListener onItemChangedListener) {
		// Page switching calls this listener without checking for null, so it must be set before
		// the first page appears.
		this.onItemChangedListener = onItemChangedListener;
	}

	/** 使用该接口实现回调方法，在左滑和右滑时会回调 */
	public interface OnItemChangedListener {
		/** 页面初始化
		 * @param pos 页面位置
		 * @param pageView 页面对象
		 *  */
		void onCreate(int pos, PageView pageView);

		/** 页面出现
		 * @param pos 页面位置
		 * @param pageView 页面对象
		 *  */
		void onItemSelected(int pos, PageView pageView);

		/** 页面移除
		 * @param pageView 页面对象
		 *  */
		void onItemRemove(PageView pageView);

		/** 当向前越过第一页的时候 */
		void onOutOfFrontSide();

		/** 当向后越过最后一页的时候 */
		void onOutOfBackSide();

		/** 询问是否可以翻阅绘本 */
		boolean canLookBook(int pageNum);
	}
}
