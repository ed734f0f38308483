/*
 * Loads book cover images by numeric ID from an img_cover folder under the app's storage path and
 * keeps decoded drawables in one map of soft references, keyed by the ID as a string and shared by
 * every loader. loadDrawable returns a cached drawable at once when its reference is still live.
 * Otherwise it starts a thread that decodes the file through loadImageFromID, stores the result
 * and posts it to a Handler, so the ImageCallback runs on the thread that called loadDrawable.
 * Every read and write of the map is synchronized on the map itself.
 */
package com.zalvanor.android.view.loadlilst;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class AsyncImageLoader {
	/**
	 * Soft references let the garbage collector drop covers under memory pressure; a cleared entry
	 * makes get() return null and the cover is decoded again.
	 */
	private static HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private Activity mActivity;


	public AsyncImageLoader(Activity aty) {
		mActivity = aty;
	}
	
	public Drawable loadDrawable(final int ID, final float displayWidth,
			final ImageCallback imageCallback) {
		SoftReference<Drawable> softReference;
		synchronized (imageCache) {
			softReference = imageCache.get(String.valueOf(ID));
		}
		// The entry can exist while its drawable has been collected, so both the reference and its
		// referent are checked.
		if (softReference != null) {
			
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
			
		}
			
		// The no-argument Handler binds to the calling thread's Looper, so loadDrawable must be
		// called on a thread that has one, such as the UI thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, ID);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromID(ID, displayWidth);
				synchronized (imageCache) {
					imageCache.put(String.valueOf(ID), new SoftReference<Drawable>(
							drawable));
				}
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		// Null tells the caller to show a placeholder until the callback delivers the image.
		return null;
	}

	public Drawable loadImageFromID(int ID, float displayWidth) {
		String path = SDCardUtil.APP_FORDER_PATH + "/img_cover/" + ID;
		File file = new File(path);
        FileInputStream inputs = null;
        try {
            inputs = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size, so the target height can be derived without
		// allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(inputs, null, options);
		try {
			if (inputs != null) {
				inputs.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A non-positive width means no image could be read, so the default cover is returned.
		if (options.outWidth <= 0) {
			return mActivity.getResources().getDrawable(R.drawable.default_cover);
		}
		// Height keeps the aspect ratio at 14% of the display width: for a 1080 px display the
		// width is (int)(151.2 + 0.5) = 151, and a 600x900 cover gets 900 * 151 / 600 = 226.
		int height = options.outHeight * (int) (displayWidth * 0.140f + 0.5f)
				/ options.outWidth;

		options.outWidth = (int) (displayWidth * 0.140f + 0.5f);
		options.outHeight = height;
		options.inJustDecodeBounds = false;

		options.inSampleSize = options.outWidth
				/ (int) (displayWidth * 0.140f + 0.5f); // 控制图片宽度

		// ARGB_4444 uses two bytes per pixel, half of ARGB_8888.
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;

		options.inPurgeable = true;
		options.inInputShareable = true;

		// The file is opened again by path because the first stream was already closed.
		Bitmap bit = BitmapFactory.decodeFile(path, options);
		
		Drawable draw = null;
		if (bit != null) {
			draw = new BitmapDrawable(bit);
		}

		// A failed decode also falls back to the default cover, so callers never receive null from
		// this method.
		if (draw == null) {
			draw = mActivity.getResources().getDrawable(R.drawable.default_cover);
		}
		return draw;
	}
	

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, int ID);
	}
}
