/*
 * Shows a list of image file paths in a gallery the size of the screen, one image per item,
 * decoding each file from disk when the gallery asks for its view. The constructor makes an
 * AbsoluteLayout the dialog's content and places the gallery in it at the static screen size from
 * Widget2. When decoding runs out of memory, it shows a short message, starts the reader space
 * table activity and requests garbage collection.
 */
package com.zalvanor.android.ebook55;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.EbookDialog;
import com.zalvanor.android.app.ebookreader.ReaderSpaceTableActivity;

import java.util.List;

/**
 * 相册
 */
public class AlbumDialog extends EbookDialog {
	
	private Gallery gallery = null;
	private Bitmap bmp = null;
	private List<String> pathList = null;

	public AlbumDialog(EbookActivity activity, View dialogView, boolean modaless, List<String> pathList) {
		super(activity, dialogView, modaless);
		this.pathList = pathList;
		// 图片的背景布局
		AbsoluteLayout imgbg= new AbsoluteLayout(activity);
		// The new layout becomes the dialog's content, so the gallery added below is what the
		// dialog shows.
		this.contextView = imgbg;
		// 画廊控件
		gallery = new EbookGallery(activity);
		// 设置绝对布局参数
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(Widget2.ScreenWidth, Widget2.ScreenHeight, 0, 0);
		// 加入画廊控件到imgbg容器里面
		imgbg.addView(gallery, params);
		// 画廊适配器
		gallery.setAdapter(new ImageAdapter(activity));
		// 设置图片间的距离
		gallery.setSpacing(0);
	}

	@Override
	public void onCreated() {
	}

	@Override
	public void onDestroy() {
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
			bmp = null;
		}
	}
	
	/** 图片适配器 */
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}
		/** 总数 */
		public int getCount() {
			// The count follows the path list given to the constructor; adding to that list adds
			// gallery items.
			return pathList.size();
		}

		/** 根据图片位置取得图片ID */
		public Object getItem(int position) {
			// The position serves as both the item and its id, since each item is identified only
			// by its index in the path list.
			return position;
		}

		/** 根据图片位置取得图片ID */
		public long getItemId(int position) {
			return position;
		}

		/** 创建图片 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = null;
			try {
				// A recycled view is reused as is; a new one is sized to the whole screen and
				// scaled to fit without cropping.
				if (convertView == null) {
					i = new ImageView(mContext);
					i.setScaleType(ImageView.ScaleType.FIT_CENTER);
					i.setLayoutParams(new Gallery.LayoutParams(Widget2.ScreenWidth, Widget2.ScreenHeight));
				} else {
					i = (ImageView) convertView;
				}
				
				// Each call decodes the file again at full size; no decoded bitmap is cached
				// between calls.
				bmp = BitmapFactory.decodeFile(pathList.get(position));
				i.setImageBitmap(bmp);
				// After this the bitmap is held only by the ImageView, so onDestroy finds the
				// field null after every successful decode.
				bmp = null;
				
			} catch (OutOfMemoryError e) {
				Toast toast = Toast.makeText(ebookActivity, "内存不足", Toast.LENGTH_SHORT);
				toast.setDuration(2000);
				toast.show();
				
				ebookActivity.startActivityProcess(ReaderSpaceTableActivity.class, null);
				System.gc();
			}
			return i;
		}
	}
}
