/*
 * download shows a cached bitmap at once; otherwise it clears the view and starts at most one
 * LoadTask per id on the thread pool. The task runs load off the main thread, then on the main
 * thread caches the result and hands it to every ImageView whose latest request is still that id.
 * requests, loading and imageCache are plain collections used only by download and onPostExecute,
 * so download must be called on the main thread.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zalvanor.android.adc32.BookConvertAction;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 列表里的图书封面异步加载：在后台读 img_cover/<id>，本地没有时先用 BookConvertAction 从服务器下载。
 * 列表复用的ImageView只显示它最后一次请求的图片；同一个id同时只下载一次；加载过的图片按id缓存。
 */
public class ImageDownloader {

	/**
	 * CORRECT：后台加载，图片只交给仍在等这个id的ImageView
	 */
	public enum Mode {
		CORRECT
	}

	private Mode mode = Mode.CORRECT;

	/**
	 * Soft references let the GC reclaim bitmaps under memory pressure; a cleared entry counts as
	 * a miss and is loaded again.
	 */
	private final HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	// 每个ImageView最后请求的id
	private final WeakHashMap<ImageView, String> requests = new WeakHashMap<ImageView, String>();

	// 正在加载的id
	private final HashSet<String> loading = new HashSet<String>();

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void download(String id, ImageView imageView) {
		// Recorded before the cache check, so a pending load for this view's earlier id no longer
		// reaches it.
		requests.put(imageView, id);
		SoftReference<Bitmap> reference = imageCache.get(id);
		Bitmap bitmap = reference == null ? null : reference.get();
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// 复用的ImageView先清掉上一行的图片
		imageView.setImageDrawable(null);
		// add returns false if this id is already loading; the view still gets the result through
		// requests.
		if (loading.add(id)) {
			// The task holds the application context, not the view's context.
			new LoadTask(id, imageView.getContext().getApplicationContext())
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * 在后台线程执行：读出id的图片，本地没有时先下载
	 */
	protected Bitmap load(Context context, String id) {
		File file = new File(SDCardUtil.APP_FORDER_PATH + "/img_cover/" + id);
		if (!file.exists()) {
			Bundle bundle = new Bundle();
			bundle.putString("KEY_BOOK_ID", id);
			new BookConvertAction(context).doAction(bundle);
		}
		// 按列表封面的大小解码，仍然没有文件时是默认封面
		return new AsynchroLoadImage(context).loadDrawable(id);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String id;
		private final Context context;

		LoadTask(String id, Context context) {
			this.id = id;
			this.context = context;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return load(context, id);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			loading.remove(id);
			// A null result is not cached, so a later download tries again; waiting views are
			// still set to null.
			if (bitmap != null) {
				imageCache.put(id, new SoftReference<Bitmap>(bitmap));
			}
			// Keys of a WeakHashMap disappear once a view is collected, so only live views are
			// updated.
			for (Map.Entry<ImageView, String> request : requests.entrySet()) {
				if (TextUtils.equals(request.getValue(), id)) {
					request.getKey().setImageBitmap(bitmap);
				}
			}
		}
	}
}
