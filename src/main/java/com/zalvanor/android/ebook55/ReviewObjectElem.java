/*
 * Holds one review element's properties as a string-keyed map, with these constants as the keys.
 * ReviewObjectWidget looks up the background colour, background image and enter-time entries by
 * these keys and unboxes each one as an Integer.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

public class ReviewObjectElem extends HashMap<String, Object>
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
	 * The entry is stored under "enterTime", which differs from the constant's name, so lookups
	 * should go through this constant.
	 */
	public static final String key_enterAnimTime = "enterTime";
	public static final String key_exitMode = "exitMode";
	public static final String key_exitAnimTime = "exitTime";
	
	public static final String key_backgroundImageDataId = "backgroundImageDataId";
	public static final String key_backgroundColor_A = "backgroundColor_A";
	public static final String key_backgroundColor_R = "backgroundColor_R";
	public static final String key_backgroundColor_G = "backgroundColor_G";
	public static final String key_backgroundColor_B = "backgroundColor_B";
	
	public static final String key_reviewType = "reviewType";
	public static final String key_reviewElemId = "reviewElemId";
	public static final String key_formatReviewElemId = "formatReviewElemId";
}
