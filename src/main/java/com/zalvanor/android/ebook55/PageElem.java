/*
 * Holds one page's data as key-value pairs. PageWidget.onCreated reads the four background color
 * components, the background image id, the background audio id and the list of child element ids
 * under these keys.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

public class PageElem extends HashMap<String, Object>
{
	private static final long serialVersionUID = 1757841246823293393L;

	public final static String key_elemId = "elemId";
	public final static String key_type = "type";
	public final static String key_originalId = "originalId";
	public final static String key_pageImageId = "pageImageId";
	/**
	 * The four color components are each read as an Integer and combined by Color.argb.
	 */
	public final static String key_backgroundColor_A = "backgroundColor_A";
	public final static String key_backgroundColor_R = "backgroundColor_R";
	public final static String key_backgroundColor_G = "backgroundColor_G";
	public final static String key_backgroundColor_B = "backgroundColor_B";
	public final static String key_backgroundImageDataId = "backgroundImageDataId";
	public final static String key_backgroundAudioDataId = "backgroundAudioDataId";
	public final static String key_childrenElemsList = "childrenElemsList";
	public final static String key_flipType = "flipType";

	public final static String key_orientation = "orientation";
	public final static String key_orientationChangePageElemId = "orientationChangePageElemId";
}
