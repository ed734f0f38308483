/*
 * Gives a Gallery ImageView items in one of two modes chosen by constructor: an array of drawable
 * resource ids, or advert rows whose _ID names an image file under the app folder. Bitmaps come
 * through one BitmapCache per adapter, and each view is stretched to fill its Gallery cell.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.ebook55.BitmapCache;

import java.util.List;
import java.util.Map;

/**
 * 首页广告Gallery的适配器：每条广告(T_GuangGao)显示 img_guanggao/<_ID> 的图片；
 * 没有广告时用另一个构造方法，显示默认图片(资源id数组)。
 * 位置按条数取余，和点击时的取余一致。
 */
public class MyAdapter extends BaseAdapter {

	private final Context context;
	private List<Map<String, Object>> adverts = null;
	private int[] defPic = null;
	private final BitmapCache cache = new BitmapCache();

	public MyAdapter(Context context, List<Map<String, Object>> adverts) {
		this.context = context;
		this.adverts = adverts;
	}

	public MyAdapter(Context context, int[] defPic) {
		this.context = context;
		this.defPic = defPic;
	}

	@Override
	public int getCount() {
		// defPic wins when set; the advert constructor leaves it null, and the advert list must
		// then be non-null.
		return defPic != null ? defPic.length : adverts.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused, and its params, scale type and bitmap are set again every
		// time.
		ImageView galitem = convertView == null ? new ImageView(context) : (ImageView) convertView;
		galitem.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		galitem.setScaleType(ImageView.ScaleType.FIT_XY);
		if (defPic != null) {
			galitem.setImageBitmap(cache.getBitmap(defPic[position % defPic.length], context));
		} else {
			// _ID is read through toString, so any stored type whose text is an integer works;
			// e.g. _ID 7 passes 7 and .../img_guanggao/7 to the cache.
			int id = Integer.parseInt(adverts.get(position % adverts.size()).get("_ID").toString());
			galitem.setImageBitmap(cache.getBitmap(id, SDCardUtil.APP_FORDER_PATH + "/img_guanggao/" + id));
		}
		return galitem;
	}
}
