/*
 * Plain holder for an image's text, position, type, URL and display size.
 */
package com.zalvanor.android.epubreader;

public class ImgElem {

	public String text = "";

	public int x = 0;
	public float y = 0;
	public int type = 0;
	public String img_url = "";

	public int showWidth;
	public int showHeight;

	public ImgElem() {
	}
}
