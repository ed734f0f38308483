/*
 * Holds static screen dimensions and chooses text sizes from the screen size read from
 * EbookActivity. Both methods swap width and height when width is the larger, so the shorter side
 * is tested as width, and the sizes are picked by bands of that width.
 */
package com.zalvanor.android.view;

import com.zalvanor.android.app.ebookreader.EbookActivity;

public class ShowConstant 
{
	public static float displayWidth;
	public static float displayHeight;
	public static int rankSize=0;
	
	public static float adjustFontSize(float displayWidth,float displayHeight)
	{
		// Default; a short side from 801 to 1080 matches no band below and keeps 17.5.
		float textSize=17.5F;
		int width=EbookActivity.width;
		int height = EbookActivity.height;
		if(EbookActivity.width>EbookActivity.height){
			width=EbookActivity.height;
			height = EbookActivity.width;
		}
		if(width<=240){
			// 24/2.4F evaluates to 10.0.
			textSize=24/2.4F;
		}else if(width<=320){
			textSize=14.0F;
		}else if(width<=480){
			if(height <= 800 ){
				textSize=16.5F;
			}else
				textSize=42/2.4F;
		}else if(width<=540){
			textSize=19.5F;
		}else if(width<=640){
			textSize=19.5F;
		}else if(width<=800){
			textSize=20.5F;
		}else if(width>1080){
			textSize=20.5F;
		}
		return textSize;
	}
	
	public static int[] epubFontSize()
	{
		int width=EbookActivity.width;
		int height = EbookActivity.height;
		if(EbookActivity.width>EbookActivity.height){
			width=EbookActivity.height;
			height = EbookActivity.width;
		}
		// A new array is built on each call, so callers may change it. Its five sizes are replaced
		// by larger ones only when the short side is over 640.
		int size[] = {28,24,34,40,46};
		// only screens wider than 640 get the larger sizes
		if(width>640){
			if(width<=800){
				size[0] = 50;
				size[1] = 40;
				size[2] = 56;
				size[3] = 62;
				size[4] = 66;
			}else{
				size[0] = 50;
				size[1] = 40;
				size[2] = 56;
				size[3] = 62;
				size[4] = 66;
			}
		}
		return size;
	}
}
