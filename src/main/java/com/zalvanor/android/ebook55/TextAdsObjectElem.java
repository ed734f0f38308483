/*
 * Holds one text advertisement element's properties as a string-keyed map. TextAdsObjectWidget
 * looks up the ad type, ad text, background and enter-time entries by these keys, unboxing numbers
 * as Integer and casting the ad text to String.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

public class TextAdsObjectElem extends HashMap<String, Object>
{

	private static final long serialVersionUID = 3995502467623387578L;
	
	public static final String key_elemId="elemId";
	public static final String key_type="type";
	public static final String key_followed="followed";
	public static final String key_x="x";
	public static final String key_y="y";
	public static final String key_width="width";
	public static final String key_height="height";
	public static final String key_initVisible="initVisible";
	public static final String key_enterMode = "enterMode";
	/**
	 * The entry is stored under "enterTime", which differs from the constant's name.
	 */
	public static final String key_enterAnimTime = "enterTime";
	public static final String key_exitMode = "exitMode";
	public static final String key_exitAnimTime = "exitTime";
	
	public static final String key_backgroundImageDataId = "backgroundImageDataId";
	public static final String key_backgroundColor_A = "backgroundColor_A";
	public static final String key_backgroundColor_R = "backgroundColor_R";
	public static final String key_backgroundColor_G = "backgroundColor_G";
	public static final String key_backgroundColor_B = "backgroundColor_B";

	/**
	 * The widget reads this value and unboxes it as an Integer, so it must be present as an
	 * Integer.
	 */
	public static final String key_adsType="adsType";
	public static final String key_adsContext="adsContext";
}
