/*
 * Fixed text-size and page-spacing constants, plus one mutable static flag, isSelectWord, shared
 * across the package.
 */
package com.zalvanor.android.epubreader.getword;

public class DocinUtil {
	public static class WordStyle {
		public static final int  textSize = 40;
	}
	
	public static class PageUtil {
		public static final int leftPadding = 2;
		public static final int lineDistance = 0;
		public static boolean isSelectWord = false;
	}
}
