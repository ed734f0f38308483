/*
 * A window element's record is a string-keyed map, and the constants below are the key strings
 * used to read its entries. WindowWidget.onCreated reads the colour, border, background image,
 * follower and children entries through these constants and casts each value to Integer or
 * List<Integer>.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

/**
 * 视窗元素
 * <pre>
 * 内部子元素列表 : childrenList
 * </pre>
 */
public class WindowElem extends HashMap<String, Object>{

    /**
	 * 这些Key是用来查询map的，不要改了
	 */
	private static final long serialVersionUID = 3995502467623387578L;	
	
	
	
	public static final String key_elemId = "elemId";
	public static final String key_type = "type";
	public static final String key_enterMode = "enterMode";
	public static final String key_exitMode = "exitMode";
	/**
	 * The stored key is "enterTime", not the constant's name. WindowWidget.createEnterAnimation
	 * reads the value it passes to EnterAnimationPool through this constant, so maps must use
	 * "enterTime".
	 */
	public static final String key_enterAnimTime = "enterTime";
	public static final String key_exitAnimTime = "exitTime";
	public static final String key_height = "height";
	public static final String key_width = "width";
	public static final String key_x = "x";
	public static final String key_y = "y";
	public static final String key_initVisible = "initVisible";
	public static final String key_followed = "followed";
	public static final String key_borderVisible = "borderVisible";
	public static final String key_backgroundImageDataId = "backgroundImageDataId";
	public static final String key_backgroundColor_A = "backgroundColor_A";
	public static final String key_backgroundColor_R = "backgroundColor_R";
	public static final String key_backgroundColor_G = "backgroundColor_G";
	public static final String key_backgroundColor_B = "backgroundColor_B";
	public static final String key_borderColor_A = "borderColor_A";
	public static final String key_borderColor_R = "borderColor_R";
	public static final String key_borderColor_G = "borderColor_G";
	public static final String key_borderColor_B = "borderColor_B";
	public static final String key_borderWeight = "borderWeight";
	/**
	 * Holds a List<Integer> of element ids. WindowWidget resolves each id through the elements
	 * table and builds at most one child widget per id.
	 */
	public static final String key_childrenList = "childrenList";	//子元素列表
	public static final String key_folowElemsList = "folowElemsList";	//追随元素列表	
	
	
}
