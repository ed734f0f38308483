/*
 * String-keyed map of one URL element's settings, with one constant per key: its id, type, bounds,
 * follow and initial-visibility flags, the URL to open, ARGB background parts, background image
 * id, and enter and exit modes and times. UrlObjectWidget reads its colour, image, URL and
 * enter-time entries through these constants.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

public class UrlObjectElem extends HashMap<String, Object> {

	private static final long serialVersionUID = 3995502467623387578L;
	
	public static final String key_elemId = "elemId";
	public static final String key_type = "type";
	public static final String key_x = "x";
	public static final String key_y = "y";
	public static final String key_width = "width";
	public static final String key_height = "height";
	public static final String key_followed = "followed";
	public static final String key_initVisible = "initVisible";
	
	public static final String key_url = "url";
	public static final String key_backgroundColor_R = "backgroundColor_R";
	public static final String key_backgroundColor_G = "backgroundColor_G";
	public static final String key_backgroundColor_B = "backgroundColor_B";
	public static final String key_backgroundColor_A = "backgroundColor_A";
	public static final String key_backgroundImageDataId = "backgroundImageDataId";
	public static final String key_enterMode = "enterMode";
	public static final String key_exitMode = "exitMode";
	/**
	 * TextWidget reads this same key as a literal, so both widgets find their enter times under
	 * one name.
	 */
	public static final String key_enterAnimTime = "enterTime";
	public static final String key_exitAnimTime = "exitTime";

}
