/*
 * Decodes a bitmap from an app resource or an image file once per integer id, and keeps it in one
 * map of soft references. Both getters share that map, so a resource id and a data id with the
 * same number use the same slot. A failed decode is not stored, so the next call tries again.
 */
package com.zalvanor.android.ebook55;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 图片缓存：资源图片(按资源id)和数据图片(按数据id)只解码一次，之后从缓存里取。
 * 用软引用保存，内存紧张时由系统回收；clearCache()放开全部引用，还在显示的图片不受影响。
 * getInstance()是各界面共用的一个，也可以自己new一个。
 */
public class BitmapCache {

	private static BitmapCache instance = null;

	private final HashMap<Integer, SoftReference<Bitmap>> cache = new HashMap<Integer, SoftReference<Bitmap>>();

	public static BitmapCache getInstance() {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	/**
	 * 取资源图片
	 */
	public Bitmap getBitmap(int resId, Context context) {
		Bitmap bitmap = get(resId);
		if (bitmap == null) {
			// A null from decodeResource is passed through put unchanged and returned to the
			// caller.
			bitmap = put(resId, BitmapFactory.decodeResource(context.getResources(), resId));
		}
		return bitmap;
	}

	/**
	 * 取数据图片：path是图片文件，文件不存在时返回null
	 */
	public Bitmap getBitmap(int dataId, String path) {
		Bitmap bitmap = get(dataId);
		if (bitmap == null) {
			// decodeFile gives null for a missing or unreadable file, and that null reaches the
			// caller without being cached.
			bitmap = put(dataId, BitmapFactory.decodeFile(path));
		}
		return bitmap;
	}

	/**
	 * 清除缓存中的图片
	 */
	public void clearCache() {
		cache.clear();
	}

	private Bitmap get(int id) {
		SoftReference<Bitmap> reference = cache.get(id);
		// An entry can outlive its bitmap. Once the soft reference has been cleared this returns
		// null, the caller decodes again, and put replaces the stale entry.
		return reference == null ? null : reference.get();
	}

	private Bitmap put(int id, Bitmap bitmap) {
		if (bitmap != null) {
			cache.put(id, new SoftReference<Bitmap>(bitmap));
		}
		return bitmap;
	}
}
