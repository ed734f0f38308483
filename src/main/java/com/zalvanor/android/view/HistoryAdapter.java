/*
 * Binds a list of book maps to list rows, each showing a cover, an optional corner tag, the name,
 * the author and a price, all sized as fractions of the display width or height passed to the
 * constructor. getView sets the layout parameters and the price text again on every call. It then
 * hands each to/from pair to bindView, which sets text on TextViews and passes ImageViews to the
 * shared imageDownloader. The price step reads _PRICE and _REFERENCEPRICE directly from each map,
 * so a row whose map lacks either key stops partway through. createBookCoverBitmap and
 * computeSampleSize form a separate path that decodes a cover file from external storage,
 * downsampled toward the display height.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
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

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class HistoryAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Backing rows, held by reference to the caller's list; getCount reports 0 for null, but
	 * getItem and getView index it directly.
	 */
	private List<Map<String, Object>> data;
	private int resource;
	/**
	 * from and to are parallel arrays: getView pairs view id to[i] with key from[i] for every i
	 * below to.length, so from must be at least as long as to.
	 */
	private String[] from;
	private int[] to;
	private float displayWidth;
	private float displayHeight;
	/**
	 * Computed once in the constructor from the display size; every text view in a row uses this
	 * value minus 4.
	 */
	private float textSizedp;// 默认文字大小
	private Typeface face;

	private RelativeLayout item_book_layout;

	/**
	 * Id given to the cover container so that the description layout's RIGHT_OF rule can point at
	 * it.
	 */
	private final static int ID_ITEMBOOKLAYOUT = 999;

	/**
	 * Only the values 5778 and 5482 select a corner tag drawable in getView; any other value
	 * leaves the tag background as the layout defines it.
	 */
	private int typeID;

	/**
	 * Stores the references it is given and derives textSizedp once, so a later change in display
	 * size is not picked up.
	 */
	public HistoryAdapter(Context context, int typeID,
			List<Map<String, Object>> data, int resouce, String[] from,
			int to[], float displayWidth, float displayHeight, Typeface face,
			int row) {

		this.typeID = typeID;
		this.data = data;
		resource = resouce;
		this.data = data;
		this.from = from;
		this.face = face;
		this.to = to;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		textSizedp = ShowConstant.adjustFontSize(
				(float) displayWidth, (float) displayHeight);
	}

	/**
	 * Swaps only the list reference and does not call notifyDataSetChanged, so the caller has to
	 * notify for the list to redraw.
	 */
	public void setMyList(List<Map<String, Object>> data) {
		this.data = data;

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
	 * Ids are plain positions, so they do not stay with a book when the list is replaced.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Takes a recycled or newly inflated row and overwrites its layout parameters on each call
	 * instead of keeping a holder. Any exception inside the try leaves the row partly updated and
	 * returns it as it is.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		try {
			if (convertView == null) {
				convertView = mInflater.inflate(resource, null);
			}

			// Row height is 0.2968 of the display width; on a 1080-pixel-wide display that
			// truncates 320.5 to 320.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT,
					(int) (displayWidth * 0.2968));
			convertView.setLayoutParams(layoutParams);

			item_book_layout = (RelativeLayout) convertView
					.findViewById(R.id.item_book_layout);
			// Renumbers the cover container to ID_ITEMBOOKLAYOUT, because the description layout's
			// RIGHT_OF rule below refers to that id rather than to the resource id.
			item_book_layout.setId(ID_ITEMBOOKLAYOUT);
			// Cover box is 0.1718 by 0.2604 of the width, 185 by 281 on a 1080-wide display, with
			// a left margin of 49.68 plus 0.5 truncated to 50.
			RelativeLayout.LayoutParams itemBookLP = new RelativeLayout.LayoutParams(
					(int) (displayWidth * 0.1718),
					(int) (displayWidth * 0.2604));
			itemBookLP.setMargins(
					(int) (displayWidth * 0.046f + 0.5f),
					0, 0, 0);
			itemBookLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			itemBookLP.addRule(RelativeLayout.CENTER_VERTICAL);
			item_book_layout.setLayoutParams(itemBookLP);
			item_book_layout.setPadding(1, 1, 1, 1);

			RelativeLayout l_booksw = (RelativeLayout) convertView
					.findViewById(R.id.booksw);
			RelativeLayout.LayoutParams r_booksw = new RelativeLayout.LayoutParams(
					(int) (displayWidth * 0.1718),
					(int) (displayWidth * 0.2604));
			r_booksw.addRule(RelativeLayout.CENTER_VERTICAL);
			l_booksw.setLayoutParams(r_booksw);

			/** 设置图书封面 **/
			ImageView item_book = (ImageView) item_book_layout
					.findViewById(R.id.item_book_pic);
			RelativeLayout.LayoutParams itemBookP = new RelativeLayout.LayoutParams(
					(int) (displayWidth * 0.1718),
					(int) (displayWidth * 0.2604));
			itemBookP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			itemBookP.addRule(RelativeLayout.CENTER_IN_PARENT);
			item_book.setScaleType(ScaleType.FIT_XY);
			item_book.setLayoutParams(itemBookP);

			/** 设置角标 **/
			ImageView item_tag = (ImageView) item_book_layout
					.findViewById(R.id.item_tag_pic);
			
			
			// The tag drawable is looked up by name through RResource; other typeIDs set nothing
			// here.
			if(typeID == 5778) {
				item_tag.setBackgroundResource(RResource.getDrawable("label_sale"));
			}else if(typeID == 5482) {
				item_tag.setBackgroundResource(RResource.getDrawable("label_tuijian"));
			}
			
			// A negative top margin of 0.625% of the display height lifts the tag slightly above
			// the cover's top edge.
			RelativeLayout.LayoutParams itemTagP = new RelativeLayout.LayoutParams(
					(int) (displayWidth * 0.125f),
					(int) (displayHeight * 0.08f));
			itemTagP.setMargins(
					0,
					-(int) (displayHeight * 0.00625f),
					0, 0);
			itemTagP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			itemTagP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			item_tag.setScaleType(ScaleType.FIT_XY);
			item_tag.setLayoutParams(itemTagP);

			/** 图书描述内容 **/
			LinearLayout item_book_descriplayout = (LinearLayout) convertView
					.findViewById(R.id.item_book_descriplayout);
			item_book_descriplayout.setGravity(Gravity.CENTER_VERTICAL);
			// The description column takes 0.5625 of the width and sits to the right of the
			// renumbered cover box.
			RelativeLayout.LayoutParams item_book_descriplayoutP = new RelativeLayout.LayoutParams(
					(int) (displayWidth * 0.5625),
					RelativeLayout.LayoutParams.FILL_PARENT);
			item_book_descriplayoutP.addRule(RelativeLayout.RIGHT_OF,
					ID_ITEMBOOKLAYOUT);
			item_book_descriplayoutP
					.setMargins(
							(int) (displayWidth * 0.046f),
							0, 0, 0);
			item_book_descriplayout.setLayoutParams(item_book_descriplayoutP);

			/** 设置图书名字 **/
			TextView item_book_name = (TextView) item_book_descriplayout
					.findViewById(R.id.item_book_name);
			LinearLayout.LayoutParams itemBookNameP = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			item_book_name.setLayoutParams(itemBookNameP);
			item_book_name.setTypeface(face);
			// Name, author and price share the size textSizedp minus 4.
			item_book_name.setTextSize(textSizedp - 4f);
			item_book_name.setTextColor(Color.parseColor("#666666"));
			item_book_name.setSingleLine(); // 设置只显示一行
			item_book_name.setEllipsize(TextUtils.TruncateAt.END);// 超出部分显示省略号

			/** 设置作者 **/
			TextView item_book_author = (TextView) item_book_descriplayout
					.findViewById(R.id.item_book_author);
			item_book_author
					.setPadding(
							0,
							(int) (displayHeight * 0.0075f + 0.5f),
							0, 0);

			LinearLayout.LayoutParams itemBookAuthorP = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			itemBookAuthorP.gravity = Gravity.CENTER_VERTICAL;
			item_book_author.setLayoutParams(itemBookAuthorP);
			item_book_author.setTypeface(face);
			item_book_author.setTextSize(textSizedp - 4f);

			item_book_author.setTextColor(Color.parseColor("#999999"));

			/** 设置简介 **/
			TextView item_book_publisher = (TextView) item_book_descriplayout
					.findViewById(R.id.item_book_publisher);
			// The introduction line is hidden in this list.
			item_book_publisher.setVisibility(View.GONE);

			/** 设置价格 **/
			TextView item_price = (TextView) convertView
					.findViewById(R.id.item_price);
			RelativeLayout.LayoutParams item_priceP = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			item_priceP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			item_priceP.addRule(RelativeLayout.CENTER_VERTICAL);
			item_priceP.addRule(RelativeLayout.RIGHT_OF,
					R.id.item_book_descriplayout);
			// The price fills the space right of the description and is kept 1% of the width from
			// the right edge.
			item_priceP.rightMargin = (int) (displayWidth * .01);
			item_price.setLayoutParams(item_priceP);
			item_price.setTypeface(face);
			item_price.setTextSize(textSizedp - 4f);

			// pric decides only whether the row is free: it starts from a non-empty _PRICE and,
			// above 9999998, switches to a non-empty _REFERENCEPRICE.
			int pric = 0;
			if (data.get(position).get("_PRICE").toString() != null
					&& !"".equals((data.get(position).get("_PRICE").toString()))) {

				pric = Integer.parseInt(data.get(position).get("_PRICE")
						.toString());
			}
			if (pric > 9999998) {
				if (data.get(position).get("_REFERENCEPRICE").toString() != null
						&& !"".equals((data.get(position)
								.get("_REFERENCEPRICE").toString()))) {

					pric = Integer.parseInt(data.get(position)
							.get("_REFERENCEPRICE").toString());
				}

			}
			// The price parse repeats without the empty check, so an empty or non-numeric price,
			// or a non-numeric reference price, aborts the row through the catch.
			float priceBase = Integer.parseInt(data.get(position)
					.get("_PRICE").toString());

			// An empty reference price becomes 0; otherwise the integer is divided by 100.0f, so
			// 800 gives 8.0.
			String referenceText = data.get(position).get("_REFERENCEPRICE")
					.toString();
			float referencePrice = "".equals(referenceText) ? 0
					: Integer.parseInt(referenceText) / 100.0f;

			/** 价格显示 **/
			if (pric == 0) {
				// Branch order matters. _PRICE 0 shows 免费 in opaque red. A _PRICE of 1250 shows
				// ￥12.5 in opaque blue. A _PRICE of 100000 is above 99998 but not above 9999998,
				// so it is not free and shows the reference price instead.
				item_price.setText("免费");
				item_price.setTextColor(0xffff0000);
			} else if (priceBase > 99998) {
				item_price.setText("￥" + referencePrice);
				item_price.setTextColor(0xff0000ff);
			} else {
				item_price.setText("￥" + priceBase / 100);
				item_price.setTextColor(0xff0000ff);
			}

			@SuppressWarnings("unchecked")
			Map<String, ?> item = (Map<String, ?>) getItem(position);
			// Runs after the price text, so a pair whose view id is item_price would overwrite
			// that text with the mapped value.
			for (int i = 0, count = to.length; i < count; i++) {
				View v = convertView.findViewById(to[i]);
				bindView(v, item, from[i]);

			}
			// The tag holds the row's position, not a view holder.
			convertView.setTag(position);
		} catch (Exception e) {
		}

		return convertView;
	}
	
	/**
	 * One downloader for all rows; bindView hands it every bound ImageView.
	 */
	private final ImageDownloader imageDownloader = new ImageDownloader();

	private WeakReference<Bitmap> imageBitmap;
    public ImageDownloader getImageDownloader() {
        return imageDownloader;
    }
	/**
	 * 绑定控件的方法
	 * 
	 * @param view
	 * @param item
	 * @param columnName
	 */
	private void bindView(View view, Map<String, ?> item, String columnName) {

		// ID is filled only when the column is _ID, so an ImageView bound to any other column is
		// passed a null ID.
		Object data2 = item.get(columnName);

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
			// Names longer than 16 characters keep the first 16 plus "...", so a 20-character
			// title shows as 19 characters. A null name throws here, and getView's catch absorbs
			// it.
			if (text.length() > 16) {
				text = text.substring(0, 16) + "...";

			}
			data2 = text;
		}

		// ImageView is not a TextView, so each view gets either an image request or text, never
		// both.
		if (view instanceof TextView) {
			((TextView) view).setText(data2 == null ? "" : data2.toString());
		}
	}

	/*
	 * 回收Bitmap的空间
	 */
	public void recycleBitmapSpace() {
		// Clears the weak reference only; the bitmap itself is not recycled here.
		if (imageBitmap != null) {
			imageBitmap.clear();
		}
	}

	// 根据目标尺寸计算图片的缩放比例
	static int computeSampleSize(Options options, int target) {
		// With a target of 400, an image of 1000 by 1300 gives candidates 2 and 3, so 3 is taken.
		// 1000/3 is 333, below 400, so it drops to 2. 1300/2 is 650, so 2 is returned. An image
		// smaller than the target on both sides gives 0 and returns 1. A target of 0 throws
		// ArithmeticException.
		int w = options.outWidth;
		int h = options.outHeight;
		int candidateW = w / target;
		int candidateH = h / target;
		int candidate = Math.max(candidateW, candidateH);

		if (candidate == 0) {
			return 1;
		}

		// Each check lowers the factor by one when dividing a side that is larger than the target
		// would leave it under the target.
		if (candidate > 1) {
			if ((w > target) && (w / candidate) < target) {
				candidate -= 1;
			}
		}

		if (candidate > 1) {
			if ((h > target) && (h / candidate) < target) {
				candidate -= 1;
			}
		}
		MyLog.i("wwww", "for w/h " + w + "/" + h + " returning " + candidate
				+ "(" + w / candidate + " / " + h / candidate);
		return candidate;
	}

	// 书的封面放在SD卡上的文件夹，这里获取图片 返回 Bitmap ,此处获取书籍的封面
	public Bitmap createBookCoverBitmap(String dataId) {
		// Cover files sit under APP_FORDER_PATH/img_cover, named by dataId; a missing file falls
		// back to default_book.png in the app folder.
		dataId = SDCardUtil.APP_FORDER_PATH + "/" + "img_cover" + "/" + dataId;
		Bitmap comb = null;
		FileInputStream ins = null;
		File file = new File(dataId);
		try {
			if (file.exists()) {
				ins = new FileInputStream(file);
			} else {
				dataId = SDCardUtil.APP_FORDER_PATH + "/" + "default_book.png";
				ins = new FileInputStream(new File(dataId));
			}
			FileDescriptor fd = ins.getFD();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// The first pass fills only outWidth and outHeight, and BitmapFactory returns no
			// bitmap in this mode.
			options.inJustDecodeBounds = true;

			comb = BitmapFactory.decodeFileDescriptor(fd, null, options);

			// The sample factor is aimed at displayHeight for both width and height.
			options.inSampleSize = computeSampleSize(options,
					(int) displayHeight);

			options.inJustDecodeBounds = false;

			options.inDither = false;
			// 下载下来的图像是32位ARGB_8888 , ARGB_4444 是16位
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
			// The second pass decodes pixels from the same descriptor with the sample factor and
			// the smaller pixel format.
			comb = BitmapFactory.decodeFileDescriptor(fd, null, options);

			if (ins != null) {
				ins.close();
				ins = null;
			}

		} catch (Exception e) {
			// On any exception the stream is closed and a partly built bitmap is recycled and
			// cleared, so the method returns null.
			if (ins != null) {
				try {
					ins.close();
					ins = null;
				} catch (IOException e1) {
					e1.printStackTrace();
				}

			}
			if (comb != null && !comb.isRecycled()) {
				comb.recycle();
				comb = null;
			}
		}

		return comb;
	}
}
