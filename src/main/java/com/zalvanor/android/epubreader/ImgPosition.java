/*
 * Computes a display size that fits a bitmap to the screen, then centres it horizontally through
 * x.
 */
package com.zalvanor.android.epubreader;

public class ImgPosition {

	public String img_url = "";
	public int x = 0;
	public int showWidth;// 宽
	public int showHeight;// 高

	public ImgPosition(float screen_width, float screen_height, float bmp_width, float bmp_height) {
		// An image larger than the screen is scaled by whichever ratio is smaller, e.g. screen
		// 480x800 with bitmap 960x600 gives ratios 0.5 and 1.33, so the result is 480x300 with x =
		// 0.
		if (screen_width < bmp_width || screen_height < bmp_height) {
			float showRoo = screen_width / bmp_width;
			float inRoo = screen_height / bmp_height;
			if (showRoo < inRoo) {
				showWidth = (int) screen_width;
				showHeight = (int) (showWidth / bmp_width * bmp_height);
			} else {
				showHeight = (int) screen_height;
				showWidth = (int) (showHeight / bmp_height * bmp_width);
			}
		} else {
			// A smaller image is widened to 80% of the screen width unless it is already wider;
			// e.g. 200x100 on a 480-wide screen becomes 384x192 with x = 48, and the height is
			// capped at the screen height.
			if (bmp_width > screen_width * 0.8) {
				showWidth = (int) bmp_width;
				showHeight = (int) bmp_height;
			} else {
				showWidth = (int) (screen_width * 0.8);
				showHeight = (int) (showWidth / bmp_width * bmp_height);
				if (showHeight > screen_height) {
					showHeight = (int) screen_height;
					showWidth = (int) (showHeight / bmp_height * bmp_width);
				}
			}
		}

		x = (int) (screen_width - showWidth) / 2;

	}

}
