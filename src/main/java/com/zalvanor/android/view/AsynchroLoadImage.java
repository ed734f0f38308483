/*
 * Loads book cover images from files in the app folder's img_cover directory, decoding them at a
 * reduced size to save memory, and uses a bundled default cover when no file exists. The
 * one-argument loadDrawable returns the bitmap directly. The two-argument form hands it later to
 * an ImageCallback on the thread that made the call. Both paths end in createBookCoverBitmap2,
 * which asks computeSampleSize how far to shrink.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 异步读取图片,返回的是缩略图.图片占用内存更小···
 * 不使用和ImageCallback一起工作的可以仅仅创建一个，调用方法：loadDrawable(String
 * id),直接返回图片。
 * 
 */
public class AsynchroLoadImage {

	/**
	 * Used only to reach resources for the default cover.
	 */
	private Context mConcext;

	public AsynchroLoadImage(Context context) {
		mConcext = context;
	}

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageDrawable, String imageUrl);
	}

	public Bitmap loadDrawable(final String id, final ImageCallback imageCallback) {
		// The handler is created on the calling thread, so that thread needs a Looper; imageLoaded
		// runs there, usually the UI thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, id);
			}
		};

		// Each call starts a fresh thread. Its result, which may be null, travels back as the
		// message object.
		new Thread() {
			public void run() {
				Bitmap drawable = loadImageFromUrl(id);
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();

		// Always null here; the bitmap arrives only through the callback.
		return null;
	}

	public Bitmap loadDrawable(final String id) {
		Bitmap drawable = loadImageFromUrl(id);
		return drawable;
	}

	public Bitmap loadImageFromUrl(String id) {
		Bitmap bitmap = createBookCoverBitmap2(id);
		return bitmap;
	}

	public Bitmap createBookCoverBitmap2(String dataId) {
		String path = SDCardUtil.APP_FORDER_PATH + "/img_cover/" + dataId;
		Bitmap bmp = null;
		FileInputStream in = null;
		try {
			File file = new File(path);
			if (file.exists()) {
				in = new FileInputStream(file);
				FileDescriptor fd = in.getFD();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				// The first pass fills only outWidth and outHeight in options and decodes no
				// pixels.
				options.inJustDecodeBounds = true;
				bmp = BitmapFactory.decodeFileDescriptor(fd, null, options);

				// 148 is the target edge length in pixels passed to computeSampleSize.
				options.inSampleSize = computeSampleSize(options, 148);
				options.inJustDecodeBounds = false;
				options.inDither = false;
				// ARGB_4444 uses two bytes per pixel, half of ARGB_8888.
				options.inPreferredConfig = Bitmap.Config.ARGB_4444;

				bmp = BitmapFactory.decodeFileDescriptor(fd, null, options);

				if (in != null) {
					in.close();
				}
			} else {
				bmp = BitmapFactory.decodeResource(mConcext.getResources(), R.drawable.default_cover);
			}
		} catch (Exception e) {
			// On any failure the stream is closed and a decoded, unrecycled bitmap is recycled and
			// dropped, so null is returned.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (bmp != null) {
				if (!bmp.isRecycled()) {
					bmp.recycle();
					bmp = null;
				}
			}
		}
		return bmp;
	}

	/**
	 * Computes the sample size that scales the decoded bounds in
	 * <code>options</code> down towards <code>target</code> pixels.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int target) {

		// Example with target 148 and a 600x400 image: the candidates are 4 and 2, giving 4.
		// 600/4=150 stays at or above 148. 400/4=100 falls below, and 400 is above 148, so the
		// result is 3, decoding near 200x133.
		int w = options.outWidth;
		int h = options.outHeight;
		int candidateW = w / target;
		int candidateH = h / target;
		int candidate = Math.max(candidateW, candidateH);

		// An image no larger than target on both sides, or bounds of 0, decodes at full size.
		if (candidate == 0) {
			return 1;
		}

		// Each check can lower the candidate by one, so it can drop by two in all but never below
		// 1.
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

		MyLog.i("wwww", "for w/h " + w + "/" + h + " returning " + candidate + "(" + (w / candidate) + " / " + (h / candidate));
		return candidate;
	}

}
