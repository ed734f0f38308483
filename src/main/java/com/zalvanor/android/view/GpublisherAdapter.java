/*
 * Fills a list with one row per map, showing an icon fetched by PubIconDownloader from the map's
 * _MODULEPICID value and a name from _MODULENAME. getView inflates a row once, sizes it and its
 * children from the screen size passed in, and keeps the child views in a ViewHolder tag. Recycled
 * rows therefore skip the lookup and sizing. Each map needs non-null values for both keys, since
 * getView calls toString on them.
 */
package com.zalvanor.android.view;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvanor.android.app.ebookreader.R;

import java.util.List;
import java.util.Map;

public class GpublisherAdapter extends BaseAdapter {

	private List<Map<String, Object>> mId;

	private float displayWidth, displayHeight, textSizedp;

	private final PubIconDownloader imageDownloader = new PubIconDownloader();

	public GpublisherAdapter(List<Map<String, Object>> fieldList,
			float screenWidth, float screenHeight) {
		mId = fieldList;
		this.displayWidth = screenWidth;
		this.displayHeight = screenHeight;
		// 根据屏幕尺寸动态调整字体大小
		textSizedp = ShowConstant.adjustFontSize(displayWidth, displayHeight);
	}

	@Override
	public int getCount() {
		return mId.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the row's map, so callers read the data from the
		// list they supplied.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.g_publisher_item, null);
			// Inflating with a null parent drops the layout's root params, so the row height is
			// set here: 14.75% of the display height, e.g. 118 px at 800.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (displayHeight * 0.1475f));
			convertView.setLayoutParams(layoutParams);
			convertView.setTag(holder);
			
			// pubcover设置
			holder.pubcover = (ImageView) convertView.findViewById(R.id.gpublisherImg);
			// The icon is 18.75% of the display width with a 4.16% left margin, e.g. 90 px wide
			// with a 19 px margin at 480.
			LinearLayout.LayoutParams pubcoverP = new LinearLayout.LayoutParams(
					(int) (displayWidth * 0.1875f),
					ViewGroup.LayoutParams.MATCH_PARENT);
			pubcoverP.setMargins((int) (displayWidth * 0.0416f), 0, 0, 0);
			pubcoverP.gravity = Gravity.CENTER_VERTICAL;
			pubcoverP.gravity = Gravity.CENTER_HORIZONTAL;
			holder.pubcover.setLayoutParams(pubcoverP);
			
			// pub_name设置
			holder.pub_name = (TextView) convertView.findViewById(R.id.gpublisherName);
			holder.pub_name.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams pubNameP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			pubNameP.setMargins((int) (displayWidth * 0.0416f), 0, 0, 0);
			holder.pub_name.setLayoutParams(pubNameP);
			holder.pub_name.setTextSize(textSizedp - 2f);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		/**
		 * 改变ListView列表每一行的背景色
		 */
		if ((position % 2) == 0) {
			convertView
					.setBackgroundResource(R.drawable.color_click_check);
		} else {
			convertView
					.setBackgroundResource(R.drawable.color_clickt_check);
		}

		String pubpicId = mId.get(position).get("_MODULEPICID").toString();
		// Called on every bind, so a recycled row's image view is handed to the downloader again
		// with the id for its new position.
		imageDownloader.download(pubpicId, holder.pubcover);
		holder.pub_name.setText(mId.get(position).get("_MODULENAME").toString());

		return convertView;
	}

	public PubIconDownloader getImageDownloader() {
		return imageDownloader;
	}

	static class ViewHolder {
		ImageView pubcover;
		TextView pub_name;
	}

}
