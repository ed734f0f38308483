/*
 * Feeds a list view with book rows from a list of maps, showing a cover, a name and a three-line
 * introduction. getView inflates book_list_item only when no view is given to reuse. It sizes
 * parts as fractions of the screen width, hides the publisher view and keeps the child views in a
 * ViewHolder tag. Every call binds "_ID" with the cover view to the shared ImageDownloader,
 * "_NAME" to the name view and "_BOOKINFOINTRODUCECONTENT" to the author view. getCount and
 * getView log each call.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;

import java.util.List;
import java.util.Map;

public class BookAdapter2 extends BaseAdapter {
	/**
	 * Row data; each map needs non-null "_ID", "_NAME" and "_BOOKINFOINTRODUCECONTENT" values.
	 */
	private List<Map<String, Object>> mId = null; // 数据.
	private LayoutInflater mInflater;

	/**
	 * Given to the cover layout so the description layout's RIGHT_OF rule can point at it.
	 */
	private static final int ID_ITEMBOOKLAYOUT = 999;// 书图标显示区域

	/**
	 * One downloader serves every row for the adapter's lifetime.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	/**
	 * Holds the child views of one inflated row so a reused row skips findViewById.
	 */
	public class ViewHolder {
		ImageView bookcover;
		TextView book_name;
		TextView book_author;
		TextView book_publisher;
	}

	/**
	 * Inflate the filelist resources, as well as some parameters for the domain
	 * resources to initialize.
	 */
	public BookAdapter2(Context context, List<Map<String, Object>> fieldList) {

		// Kept by reference and must not be null, since getCount reads its size.
		mId = fieldList;
		displayWidth = ShowConstant.displayWidth;
		// Adjust font size.
		textSizedp = ShowConstant.adjustFontSize(ShowConstant.displayWidth, ShowConstant.displayHeight);
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * 设置数据源
	 */
	public void setmId(List<Map<String, Object>> mId) {
		// Only swaps the reference; nothing here tells the list view to redraw.
		this.mId = mId;
	}

	public int getCount() {
		// Logs on every call, and list views call this often.
		MyLog.d("MyLog", "getCount() " + mId.size());
		return mId.size();
	}

	/**
	 * Returns the position itself, not the row's map.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	private float displayWidth; // 屏幕宽度
	private float textSizedp;
	/**
	 * Rows whose position is below this count get extra backgrounds when first inflated.
	 */
	private int trueSize = 0; // 真实数据数量

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			MyLog.d("MyLog", "getView() " + position);
			ViewHolder holder;
			// Setup runs only for a new view. A reused view keeps the sizes and backgrounds set at
			// its first inflation.
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflated without a parent, so the XML root's layout params are dropped and are
				// set just below.
				convertView = mInflater.inflate(R.layout.book_list_item, null);
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, (int) (displayWidth * 0.2968));
				convertView.setLayoutParams(layoutParams);
				// ---book cover icon
				RelativeLayout booklp = (RelativeLayout) convertView.findViewById(R.id.item_book_layout);
				if (position < trueSize) {
					booklp.setBackgroundResource(RResource.getDrawable("booksw"));
				}
				booklp.setId(ID_ITEMBOOKLAYOUT);
				// The cover block is 17.18% by 26.04% of screen width, 123 by 187 px at 720 wide,
				// with a 33 px left margin.
				RelativeLayout.LayoutParams itemBookLP = new RelativeLayout.LayoutParams((int) (displayWidth * 0.1718),
						(int) (displayWidth * 0.2604));
				itemBookLP.setMargins((int) (displayWidth * 0.046f), 0, 0, 0);
				itemBookLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				itemBookLP.addRule(RelativeLayout.CENTER_IN_PARENT);
				booklp.setLayoutParams(itemBookLP);
				booklp.setPadding(1, 1, 1, 1);

				holder.bookcover = (ImageView) convertView.findViewById(R.id.item_book_pic);
				if (position < trueSize) {
					holder.bookcover.setBackgroundResource(R.drawable.bd_preview_def);
				}
				RelativeLayout.LayoutParams itemBookP = new RelativeLayout.LayoutParams((int) (displayWidth * 0.1718),
						(int) (displayWidth * 0.2604));
				itemBookP.addRule(RelativeLayout.CENTER_IN_PARENT);
				holder.bookcover.setLayoutParams(itemBookP);
				holder.bookcover.setScaleType(ImageView.ScaleType.FIT_XY);

				LinearLayout bookdescri = (LinearLayout) convertView.findViewById(R.id.item_book_descriplayout);
				RelativeLayout.LayoutParams itemBookDescLP = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				itemBookDescLP.addRule(RelativeLayout.RIGHT_OF, ID_ITEMBOOKLAYOUT);
				bookdescri.setGravity(Gravity.CENTER_VERTICAL);
				itemBookDescLP.setMargins((int) (displayWidth * 0.046f + 0.5f), 0, 0, 0);
				bookdescri.setLayoutParams(itemBookDescLP);

				// Name
				holder.book_name = (TextView) convertView.findViewById(R.id.item_book_name);
				holder.book_name.setPadding(0, 0, (int) (displayWidth * 0.0250f), 0);
				LinearLayout.LayoutParams itemBookNameP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				holder.book_name.setLayoutParams(itemBookNameP);
				holder.book_name.setTextColor(Color.parseColor("#666666"));
				holder.book_name.setTextSize(textSizedp - 5.0f);
				// Author view, used here for the introduction text
				holder.book_author = (TextView) convertView.findViewById(R.id.item_book_author);

				// The introduction box is 69% of screen width, 496 px at 720 wide.
				LinearLayout.LayoutParams itemTitleP = new LinearLayout.LayoutParams(
						(int) (ShowConstant.displayWidth * 0.6900), LayoutParams.WRAP_CONTENT);
				holder.book_author.setPadding(0, (int) (ShowConstant.displayHeight * 0.005f + 0.5f),
						(int) (ShowConstant.displayWidth * 0.03f), 0);
				holder.book_author.setLayoutParams(itemTitleP);
				holder.book_author.setTextColor(Color.parseColor("#999999"));
				holder.book_author.setTextSize(textSizedp - 7.0f);
				holder.book_author.setLayoutParams(itemTitleP);
				// Fixes the introduction at three lines of height.
				holder.book_author.setLines(3);

				// publisher
				holder.book_publisher = (TextView) convertView.findViewById(R.id.item_book_publisher);
				// 8 is View.GONE, so the publisher view is hidden and takes no space.
				holder.book_publisher.setVisibility(8);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Runs for new and reused views alike, so every row gets its own data rebound.
			imageDownloader.download(mId.get(position).get("_ID").toString(), holder.bookcover);

			String bookName = mId.get(position).get("_NAME").toString();
			holder.book_name.setText(bookName);
			holder.book_author.setText(mId.get(position).get("_BOOKINFOINTRODUCECONTENT").toString());
		} catch (Exception ex) {
			// A missing key or null value throws above. The error is printed and the row is
			// returned with whatever was bound before the failure.
			ex.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Exposes the downloader that every row uses.
	 */
	public ImageDownloader getImageDownloader() {
		return imageDownloader;
	}

}
