/*
 * Binds a list of ImageAndText book entries to ListView rows, sizing every row element as a
 * fraction of the screen width and height measured once in the constructor. getView inflates a row
 * only when none is recycled and keeps a ViewCache in the row's tag, so later calls reuse the
 * looked-up children. Each cover comes from AsyncImageLoader: a cached one is set at once,
 * otherwise the default cover shows until the loader's callback finds the ImageView tagged with
 * that book ID inside the ListView and sets the image. Because recycled rows get a new ID tag
 * before each request, a late cover reaches only a view still showing its book.
 */
package com.zalvanor.android.view.loadlilst;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.view.ShowConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookListLoadAdapter extends ArrayAdapter<ImageAndText> {
	private Map<Integer, View> viewMap = new HashMap<Integer, View>();
	private int displayWidth;
	private int displayHeight;
	/**
	 * Base text size from ShowConstant.adjustFontSize; name, author and publisher sizes are
	 * offsets from it.
	 */
	private float textSizedp;
	private AsyncImageLoader asyncImageLoader;
	private ListView listView;
	/**
	 * Every row gives its cover layout this same id, which works because RIGHT_OF is resolved only
	 * inside each row's own RelativeLayout.
	 */
	private final static int ID_ITEMBOOKLAYOUT = 999;

	public BookListLoadAdapter(Activity aty, List<ImageAndText> list,
			ListView listview) {
		// Resource 0 is passed because getView inflates its own layout instead of using the
		// adapter's default.
		super(aty, 0, list);
		DisplayMetrics dm = new DisplayMetrics();
		aty.getWindowManager().getDefaultDisplay().getMetrics(dm);
		displayWidth = dm.widthPixels;
		displayHeight = dm.heightPixels;
		textSizedp = ShowConstant.adjustFontSize(displayWidth, displayHeight);
		listView = listview;
		asyncImageLoader = new AsyncImageLoader(aty);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewCache viewCache;
		Activity aty = (Activity) this.getContext();
		if (convertView == null) {
			LayoutInflater li = aty.getLayoutInflater();
			convertView = li.inflate(R.layout.home_list_item, null);
			// Row height is 14% of the screen height, e.g. (int)(1920 * 0.140 + 0.5) = 269 px.
			AbsListView.LayoutParams itemParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT,
					(int) (displayHeight * 0.140f + 0.5f));
			convertView.setLayoutParams(itemParams);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		// Even and odd positions alternate between two background drawables.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.color_click_check);
		} else {
			convertView.setBackgroundResource(R.drawable.color_clickt_check);
		}

		RelativeLayout bookcover = viewCache.getRelLayout();
		bookcover.setId(ID_ITEMBOOKLAYOUT);
		// The cover frame is 14.7% of screen width by 12% of screen height, with a left margin of
		// 3% of the width.
		RelativeLayout.LayoutParams itemBookLP = new RelativeLayout.LayoutParams(
				(int) (displayWidth * 0.147f + 0.5f),
				(int) (displayHeight * 0.120f + 0.5f));
		itemBookLP.setMargins((int) (displayWidth * 0.030f + 0.5f), 0, 0, 0);
		itemBookLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		itemBookLP.addRule(RelativeLayout.CENTER_IN_PARENT);

		bookcover.setLayoutParams(itemBookLP);

		ImageAndText tendItem = getItem(position);
		int ID = tendItem.getID();
		ImageView imageView = viewCache.getimageView();
		// The boxed ID tag is what findViewWithTag matches by equals in the callback, and it must
		// be set before loadDrawable so a recycled row already carries its newest book.
		imageView.setTag(ID);
		// The image width of 14% of screen width equals the target width AsyncImageLoader uses,
		// since the same displayWidth is passed to it.
		RelativeLayout.LayoutParams itemBookP = new RelativeLayout.LayoutParams(
				(int) (displayWidth * 0.140f + 0.5f),
				(int) (displayHeight * 0.112f + 0.5f));
		itemBookP.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setPadding(1, 1, 1, 1);
		imageView.setLayoutParams(itemBookP);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// 对ImageView设置加载的封面图片
		Drawable cachedImage = asyncImageLoader.loadDrawable(ID, displayWidth,
				new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, int id) {
						// The view is looked up by tag instead of using the captured imageView, so
						// a row recycled for another book does not receive this cover.
						ImageView imageViewByTag = (ImageView) listView
								.findViewWithTag(id);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		// 如果缓存中有图片则直接显示，否则先显示默认封面

		if (cachedImage == null) {
			// The default cover is decoded from the raw resource on every cache miss.
			Bitmap btp = BitmapFactory.decodeStream(aty.getResources()
					.openRawResource(R.drawable.default_cover));
			imageView.setImageBitmap(btp);
		} else {
			imageView.setImageDrawable(cachedImage);
		}

		LinearLayout bookdescri = viewCache.getLineLayout();
		RelativeLayout.LayoutParams itemBookDescLP = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		// Places the description to the right of the cover layout through its fixed id.
		itemBookDescLP.addRule(RelativeLayout.RIGHT_OF, ID_ITEMBOOKLAYOUT);
		bookdescri.setGravity(Gravity.CENTER_VERTICAL);
		itemBookDescLP.setMargins((int) (displayWidth * 0.05f + 0.5f), 0, 0, 0);
		bookdescri.setLayoutParams(itemBookDescLP);

		TextView nameView = viewCache.getnameView();
		LinearLayout.LayoutParams itemBookNameP = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				(int) (displayHeight * 0.032f + 0.5f));
		nameView.setLayoutParams(itemBookNameP);
		// The first three entries, numbered 1 to 3, are drawn in red.
		if (position < 3) {
			nameView.setTextColor(Color.RED);
		} else {
			nameView.setTextColor(Color.BLACK);
		}
		nameView.setTextSize(textSizedp - 6);
		// Position 0 is shown with the prefix "1.", so numbers are one-based.
		nameView.setText((position + 1) + "." + tendItem.getBookName());

		TextView authorView = viewCache.getauthorView();
		LinearLayout.LayoutParams itemBookAuthorP = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				(int) (displayHeight * 0.030f + 0.5f));
		// Top margin 1.3% and bottom margin 0.7% of screen height separate the author line from
		// its neighbours.
		itemBookAuthorP.setMargins(0,
				(int) (displayHeight * 0.013f + 0.5f), 0,
				(int) (displayHeight * 0.007f + 0.5f));
		authorView.setLayoutParams(itemBookAuthorP);
		authorView.setTextSize(textSizedp - 8);
		authorView.setText(tendItem.getAuthor());

		TextView publisherView = viewCache.getpublisherView();
		LinearLayout.LayoutParams itemBookPublishP = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				(int) (displayHeight * 0.030f + 0.5f));
		publisherView.setLayoutParams(itemBookPublishP);
		publisherView.setTextSize(textSizedp - 8);
		publisherView.setText(tendItem.getPublisher());

		return convertView;
	}
}
