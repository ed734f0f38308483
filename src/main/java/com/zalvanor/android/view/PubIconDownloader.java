/*
 * Gets the bitmap for one publisher-list icon by id. It reads the file named by the id under the
 * app folder's img_press directory. When that file is absent, it first runs ImageAction with the
 * press mark and the numeric id, then decodes whatever is at the path.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.zalvanor.android.adc32.ImageAction;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;

/**
 * 出版社列表的图标异步加载：读 img_press/<图片id>，本地没有时先用 ImageAction 下载
 */
public class PubIconDownloader extends ImageDownloader {

	// ImageAction里表示出版社图片的标识(同PressAction)
	private static final int PRESS_MARK = 5499;

	@Override
	protected Bitmap load(Context context, String picId) {
		File file = new File(SDCardUtil.APP_FORDER_PATH + "/img_press/" + picId);
		if (!file.exists()) {
			Bundle bundle = new Bundle();
			bundle.putInt(ImageAction.KEY_ID, PRESS_MARK);
			// picId must be a decimal integer string, or parseInt throws NumberFormatException
			// before any download starts.
			bundle.putInt(ImageAction.KEY_PIC_ID, Integer.parseInt(picId));
			new ImageAction(context).doAction(bundle);
		}
		// If the file still does not exist or cannot be decoded, BitmapFactory.decodeFile returns
		// null, so callers must accept a null icon.
		return BitmapFactory.decodeFile(file.getPath());
	}
}
