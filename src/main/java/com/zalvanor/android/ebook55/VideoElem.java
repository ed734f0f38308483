/*
 * Holds one video element's properties as a string-keyed map. The constants are the lookup keys,
 * for example dataId for the media record and folowElemsList for a list of integer element ids.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

public class VideoElem extends HashMap<String, Object>{
	
	private static final long serialVersionUID = 3995502467623387578L;
	
	public static final String key_elemId="elemId";
	public static final String key_type="type";
	public static final String key_x="x";
	public static final String key_y="y";
	public static final String key_width="width";
	public static final String key_height="height";
	
	public static final String key_dataId="dataId";
	
	public static final String key_initVisible="initVisible";
	/**
	 * The stored key is "enterTime", not the constant's name, so element data must use that
	 * spelling.
	 */
	public static final String key_enterAnimTime="enterTime";
	public static final String key_exitAnimTime="exitTime";
	public static final String key_enterMode="enterMode";
	public static final String key_exitMode="exitMode";
	public static final String key_followed="followed";
	public static final String key_folowElemsList="folowElemsList";
	

}
