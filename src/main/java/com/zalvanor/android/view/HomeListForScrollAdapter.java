/*
 * Binds a list of book maps to list rows showing a cover, a corner tag, the name, the author, an
 * introduction and a price, each sized as a fraction of the display width or height. A ViewItem
 * holder means sizes, fonts and colors are applied only when a row is first inflated. On each
 * getView call the price text is chosen from _PRICE and _REFERENCEPRICE, the texts are copied from
 * the map, and the cover comes from a cache of soft references keyed by position and filled
 * through AsynchroLoadImage. setMyList replaces the list and empties that cache. destory clears
 * the list, recycles the cached bitmaps and sets the cache to null, so it has to be the last call.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeListForScrollAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Held by reference to the caller's list; destory clears that same list.
	 */
	private List<Map<String, Object>> data;
	private int resource;
	/**
	 * Parallel to to, as keys for bindView.
	 */
	private String[] from;
	private int[] to;
	private float displayWidth;
	private float displayHeight;
	private float textSizedp;// 默认文字大小
	private  Typeface face;

	private RelativeLayout item_book_layout;

	/**
	 * Id given to the cover container so the description layout's RIGHT_OF rule can point at it.
	 */
	private final int ID_ITEMBOOKLAYOUT = 999;

	private int typeID;

	private final ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * Built on the application context in the constructor; getView calls loadDrawable on it for
	 * each cache miss.
	 */
	private AsynchroLoadImage mAsynchroLoadImage = null;
	private Bitmap mDefaultCover = null;
	
	/**
	 * Used in getView to read the price color resource.
	 */
	private  Context mContext;

	public HomeListForScrollAdapter(Context context, int typeID,
			List<Map<String, Object>> data, int resouce, String[] from,
			int to[], float displayWidth, float displayHeight, Typeface face,int row) {

		this.typeID = typeID;
		this.data = data;
		resource = resouce;
		this.data = data;
		this.from = from;
		this.face = face;
		this.to = to;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mAsynchroLoadImage = new AsynchroLoadImage(context.getApplicationContext());
		mImageCache = new HashMap<String, SoftReference<Bitmap>>();
		
		textSizedp = ShowConstant.adjustFontSize(
				(float) displayWidth, (float) displayHeight);
		mDefaultCover = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_cover);
	}

	/**
	 * Replaces the list and drops the cached covers without calling notifyDataSetChanged; after
	 * destory the cache is null and only the list is swapped.
	 */
	public void setMyList(List<Map<String, Object>> data) {
		this.data = data;
		if (mImageCache != null) {
			mImageCache.clear();
		}

	}

	public int getCount() {

		return data == null ? 0 : data.size();
	}

	public Object getItem(int position) {

		return data.get(position);
	}

	/**
	 * Returns the value's toString; a missing key or a null value throws NullPointerException.
	 */
	public String get(int position, Object key) {
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) getItem(position);
		return map.get(key).toString();
	}

	/**
	 * Ids are plain positions.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holder stored as the row's tag: each view is found and styled once on inflation and reused
	 * on later calls.
	 */
	class ViewItem {
		RelativeLayout item_book_layout;
		RelativeLayout l_booksw;
		ImageView item_book;
		ImageView item_tag;

		LinearLayout item_book_descriplayout;
		
		TextView item_book_name;
		TextView item_book_author;
		TextView item_book_publisher;
		TextView item_price;
	}

	/**
	 * A new row is configured in full and tagged with a ViewItem; a recycled row reuses its tag,
	 * so any convertView passed in has to come from this adapter. An exception anywhere leaves the
	 * row partly updated.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewItem viewItem = null;
		try {
			if (convertView == null) {
				viewItem = new ViewItem();
				convertView = mInflater.inflate(resource, null);

				// Row height is 0.2968 of the display width, 320 pixels on a 1080-wide display.
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT,
						(int) (displayWidth * 0.2968));
				convertView.setLayoutParams(layoutParams);

				viewItem.item_book_layout = (RelativeLayout) convertView
						.findViewById(R.id.item_book_layout);
				// Renumbered to ID_ITEMBOOKLAYOUT only on inflation; the description layout's
				// RIGHT_OF rule refers to that id.
				viewItem.item_book_layout.setId(ID_ITEMBOOKLAYOUT);
				RelativeLayout.LayoutParams itemBookLP = new RelativeLayout.LayoutParams(
						(int) (displayWidth * 0.1718),
						(int) (displayWidth * 0.2604));
				itemBookLP.setMargins(
						(int) (displayWidth * 0.046f + 0.5f),
						0, 0, 0);
				itemBookLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				itemBookLP.addRule(RelativeLayout.CENTER_VERTICAL);
				viewItem.item_book_layout.setLayoutParams(itemBookLP);
				viewItem.item_book_layout.setPadding(1, 1, 1, 1);

				viewItem.l_booksw = (RelativeLayout) convertView
						.findViewById(R.id.booksw);
				RelativeLayout.LayoutParams r_booksw = new RelativeLayout.LayoutParams(
						(int) (displayWidth * 0.1718),
						(int) (displayWidth * 0.2604));
				r_booksw.addRule(RelativeLayout.CENTER_VERTICAL);
				viewItem.l_booksw.setLayoutParams(r_booksw);

				/** 设置图书封面 **/
				viewItem.item_book = (ImageView) convertView
						.findViewById(R.id.item_book_pic);
				RelativeLayout.LayoutParams itemBookP = new RelativeLayout.LayoutParams(
						(int) (displayWidth * 0.1718),
						(int) (displayWidth * 0.2604));
				itemBookP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				itemBookP.addRule(RelativeLayout.CENTER_IN_PARENT);
				viewItem.item_book.setScaleType(ScaleType.FIT_XY);
				viewItem.item_book.setLayoutParams(itemBookP);

				/** 设置角标 **/
				viewItem.item_tag = (ImageView) convertView
						.findViewById(R.id.item_tag_pic);
				// Set once per inflated row, so the tag stays the same for every position that row
				// later shows.
				if(typeID == 5778) {
					viewItem.item_tag.setBackgroundResource(RResource.getDrawable("label_sale"));
				}else if(typeID == 5482) {
					viewItem.item_tag.setBackgroundResource(RResource.getDrawable("label_tuijian"));
				}
				RelativeLayout.LayoutParams itemTagP = new RelativeLayout.LayoutParams(
						(int) (displayWidth * 0.125f),
						(int) (displayHeight * 0.08f));
				// A negative top margin of 0.625% of the display height lifts the tag above the
				// cover's top edge.
				itemTagP.setMargins(
						0,
						-(int) (displayHeight * 0.00625f),
						0, 0);
				itemTagP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				itemTagP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				viewItem.item_tag.setScaleType(ScaleType.FIT_XY);
				viewItem.item_tag.setLayoutParams(itemTagP);

				/** 图书描述内容 **/
				viewItem.item_book_descriplayout = (LinearLayout) convertView
						.findViewById(R.id.item_book_descriplayout);
				viewItem.item_book_descriplayout.setGravity(Gravity.CENTER_VERTICAL);
				RelativeLayout.LayoutParams item_book_descriplayoutP = new RelativeLayout.LayoutParams(
						(int) (displayWidth * 0.5625),
						RelativeLayout.LayoutParams.FILL_PARENT);
				item_book_descriplayoutP.addRule(RelativeLayout.RIGHT_OF,
						ID_ITEMBOOKLAYOUT);
				item_book_descriplayoutP
						.setMargins(
								(int) (displayWidth * 0.046f),
								0, 0, 0);
				viewItem.item_book_descriplayout.setLayoutParams(item_book_descriplayoutP);

				/** 设置图书名字 **/
				viewItem.item_book_name = (TextView) convertView
						.findViewById(R.id.item_book_name);
				LinearLayout.LayoutParams itemBookNameP = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				viewItem.item_book_name.setLayoutParams(itemBookNameP);
				viewItem.item_book_name.setTypeface(face);
				// Font sizes step down from textSizedp: name and price use minus 5, author minus
				// 6, introduction minus 7.
				viewItem.item_book_name.setTextSize(textSizedp - 5f);
				viewItem.item_book_name.setTextColor(Color.parseColor("#666666"));
				viewItem.item_book_name.setSingleLine(); // 设置只显示一行
				viewItem.item_book_name.setEllipsize(TextUtils.TruncateAt.END);// 超出部分显示省略号

				/** 设置作者 **/
				viewItem.item_book_author = (TextView) convertView
						.findViewById(R.id.item_book_author);
				viewItem.item_book_author
						.setPadding(
								0,
								(int) (displayHeight * 0.0045f + 0.5f),
								0, 0);
				
				LinearLayout.LayoutParams itemBookAuthorP = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				itemBookAuthorP.gravity = Gravity.CENTER_VERTICAL;
				viewItem.item_book_author.setLayoutParams(itemBookAuthorP);
				viewItem.item_book_author.setTypeface(face);
				viewItem.item_book_author.setTextSize(textSizedp - 6f);
				viewItem.item_book_author.setTextColor(Color.parseColor("#999999"));
				
				/** 设置简介**/
				viewItem.item_book_publisher = (TextView) convertView
						.findViewById(R.id.item_book_publisher);
				viewItem.item_book_publisher
						.setPadding(
								0,
								(int) (displayHeight * 0.0045f + 0.5f),
								0, 0);
				
				LinearLayout.LayoutParams itemBookPublishP = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				viewItem.item_book_publisher.setLayoutParams(itemBookPublishP);
				viewItem.item_book_publisher.setTypeface(face);
				viewItem.item_book_publisher.setTextSize(textSizedp - 7f);
				viewItem.item_book_publisher.setTextColor(Color.parseColor("#999999"));
				// The introduction is held to two lines, with an ellipsis at the end.
				viewItem.item_book_publisher.setLines(2);
				viewItem.item_book_publisher.setEllipsize(TextUtils.TruncateAt.END);
				/** 设置价格 **/
				viewItem.item_price = (TextView) convertView
						.findViewById(R.id.item_price);
				RelativeLayout.LayoutParams item_priceP = new RelativeLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				item_priceP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				item_priceP.addRule(RelativeLayout.CENTER_VERTICAL);
				item_priceP.addRule(RelativeLayout.RIGHT_OF,
						R.id.item_book_descriplayout);
				viewItem.item_price.setLayoutParams(item_priceP);
				viewItem.item_price.setTypeface(face);
				viewItem.item_price.setTextSize(textSizedp - 5f);
				viewItem.item_price.setGravity(Gravity.CENTER);

				// Tagging after all the lookups lets the else branch skip them when the row is
				// reused.
				convertView.setTag(viewItem);
			} else {
				viewItem = (ViewItem) convertView.getTag();
				
			}
			// A missing or empty _PRICE leaves pric at 0.
			int pric = 0;
			if (data.get(position).get("_PRICE") != null
					&& !"".equals((data.get(position).get("_PRICE").toString()))) {

				pric = Integer.parseInt(data.get(position).get("_PRICE").toString());
			}
			// Above 9999998, a non-empty _REFERENCEPRICE replaces pric; a missing _REFERENCEPRICE
			// throws here into the catch.
			if (pric > 9999998) {
				if (data.get(position).get("_REFERENCEPRICE").toString() != null
						&& !"".equals((data.get(position).get("_REFERENCEPRICE").toString()))) {

					pric = Integer.parseInt(data.get(position).get("_REFERENCEPRICE").toString());
				}

			}
			// A _PRICE of 1999 shows ￥19.99 in importtextcolor. A _PRICE of 0 or a missing one
			// shows 免费 in red. A _PRICE of 500000 with a _REFERENCEPRICE of 800 shows ￥8.0.
			float priceBase = parsePrice(data.get(position).get("_PRICE"));

			float referencePrice = parsePrice(data.get(position).get("_REFERENCEPRICE"))/100.0f;
			/** 价格显示  **/
			if (pric == 0) {
				viewItem.item_price.setText("免费");
				viewItem.item_price.setTextColor(0xffff0000);
			} else if (priceBase > 99998) {
				viewItem.item_price.setText("￥" + referencePrice);
				viewItem.item_price.setTextColor(mContext.getResources().getColor(R.color.importtextcolor));
			} else {
				viewItem.item_price.setText("￥" + (priceBase/100));
				viewItem.item_price.setTextColor(mContext.getResources().getColor(R.color.importtextcolor));
			}
			
			// Values are cast to String, so a value of any other type throws ClassCastException
			// into the catch.
			String id = (String) data.get(position).get("_ID");
			viewItem.item_book_name.setText((String)data.get(position).get("_NAME"));
			viewItem.item_book_author.setText((String)data.get(position).get("_AUTHOR"));
			viewItem.item_book_publisher.setText((String)data.get(position).get("_BOOKINFOINTRODUCECONTENT"));
			// The cache is keyed by position rather than book id, so setMyList clears it when
			// the list is replaced.
			SoftReference<Bitmap> softReference = mImageCache.get(position+"");
			// A miss, or a reference whose bitmap the collector has cleared, loads the cover again
			// for this id and stores a fresh SoftReference.
			if(softReference == null || softReference.get() == null) {
				Bitmap bitmap = mAsynchroLoadImage.loadDrawable(id);
				softReference = new SoftReference<Bitmap>(bitmap);
				mImageCache.put(position+"", softReference);
			}
			viewItem.item_book.setImageBitmap(softReference.get());
		} catch (Exception e) {
		}

		return convertView;
	}

	/**
	 * Returns 0 for null or ""; other text goes to Integer.parseInt, and a non-number throws
	 * NumberFormatException.
	 */
	private int parsePrice(Object value) {
		if (value == null || "".equals(value.toString())) {
			return 0;
		}
		return Integer.parseInt(value.toString());
	}

	/**
	 * 绑定控件的方法
	 * 
	 * @param view
	 * @param item
	 * @param columnName
	 */
	private void bindView(View view, Map<String, ?> item, String columnName, int position) {
		
		Object data2 = item.get(columnName);
		
		// ID is filled only when the column is _ID, so an ImageView bound to another column is
		// passed a null ID.
		String ID = null;
		if (columnName.equals("_ID")) {
			ID = item.get(columnName).toString();
		}
		// bookpic
		if (view instanceof ImageView) {
			imageDownloader.download(ID, (ImageView) view);
		}
		
		// 图书的名字
		if (columnName.equals("_NAME")) {
			String text = data2.toString();
			// Names longer than 16 characters keep the first 16 plus "...".
			if (text.length() > 16) {
				text = text.substring(0, 16) + "...";

			}
			data2 = text;
		}
		
		// ImageView is not a TextView, so a view gets either an image request or text.
		if (view instanceof TextView) {
			((TextView) view).setText(data2 == null ? "" : data2.toString());
		} 
	}
	
	/**
	 * Maps position strings such as "3" to soft references; created in the constructor and set to
	 * null by destory.
	 */
	private HashMap<String, SoftReference<Bitmap>> mImageCache;
	
	public void destory() {
		try {
			// Clearing here also empties the caller's list, since the adapter holds the same
			// reference.
			if (data != null) {
				data.clear();
			}
			
			// Walks the keys "0" to size-1, matching the position keys getView stores, and
			// recycles each bitmap still held. A key that is absent yields null, and the resulting
			// exception ends the cleanup in the catch.
			for(int i=0;i<mImageCache.size();i++) {
				SoftReference<Bitmap> so =  mImageCache.get(i + "") ;
				Bitmap bitmap = so.get();
				if(bitmap != null) {
					bitmap.recycle();
				}
				so.clear();
			}
		
			mImageCache.clear();
			// Once this is null, setMyList skips the cache, and getView throws at the cache lookup
			// into its catch.
			mImageCache = null;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
