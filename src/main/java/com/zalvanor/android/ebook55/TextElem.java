/*
 * Holds one text element's properties as a string-keyed map, with these constants as the keys.
 * Unlike the review and ad elements, it has no background keys; it adds folowElemsList,
 * enterSoundDataId, originalParagraphId and context.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

public class TextElem extends HashMap<String, Object>
{

	private static final long serialVersionUID = 3995502467623387578L;
	
	public static final String key_elemId="elemId";
	public static final String key_type="type";
	public static final String key_followed="followed";
	public static final String key_folowElemsList="folowElemsList";
	public static final String key_x="x";
	public static final String key_y="y";
	public static final String key_width="width";
	public static final String key_height="height";
	public static final String key_initVisible="initVisible";
	public static final String key_enterMode = "enterMode";
	/**
	 * The entry is stored under "enterTime", not under the constant's name.
	 */
	public static final String key_enterAnimTime = "enterTime";
	public static final String key_enterSoundDataId = "enterSoundDataId";
	public static final String key_exitMode = "exitMode";
	public static final String key_exitAnimTime = "exitTime";
	
	public static final String key_originalParagraphId = "originalParagraphId";
	public static final String key_context = "context";
}
