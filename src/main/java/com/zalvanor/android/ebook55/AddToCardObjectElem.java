/*
 * A HashMap holding one element's properties under the string keys defined here: position, size,
 * initial visibility, ARGB background, background image id, ebook id, commodity type, enter and
 * exit modes with their times, and the followed list. Values are stored as Object, so readers cast
 * them, as the widget casts the colour and time entries to Integer.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

/**
 * Extending HashMap lets each instance be filled and read directly with these keys; a key that was
 * never put returns null.
 */
public class AddToCardObjectElem extends HashMap<String, Object>{
	/**
	 * HashMap is Serializable, so this fixes the stream version for this subclass.
	 */
	private static final long serialVersionUID = 3995502467623387578L;
	/** 元素ID */
	public static final String key_elemId = "elemId";
	/** 元素类型 */
	public static final String key_type = "type";
	/** X坐标 */
	public static final String key_x = "x";
	/** Y坐标 */
	public static final String key_y = "y";
	/** 宽度 */
	public static final String key_width = "width";
	/** 高度 */
	public static final String key_height = "height";
	/** 初期显示 */
	public static final String key_initVisible = "initVisible";
	
	/** 背景色(A值) */
	public static final String key_backgroundColor_A = "backgroundColor_A";
	/** 背景色(R值) */
	public static final String key_backgroundColor_R = "backgroundColor_R";
	/** 背景色(G值) */
	public static final String key_backgroundColor_G = "backgroundColor_G";
	/** 背景色(B值) */
	public static final String key_backgroundColor_B = "backgroundColor_B";
	/** 背景图片ID */
	public static final String key_backgroundImageDataId = "backgroundImageDataId";
	
	/** 电子书ID */
	public static final String key_ebookId="ebookId";
	/** 商品种类 */
	public static final String key_commodityType="commodityType";
	
	/** 入场方式 */
	public static final String key_enterMode = "enterMode";
	/** 入场动画时间 */
	public static final String key_enterAnimTime = "enterTime";
	/** 出场方式 */
	public static final String key_exitMode = "exitMode";
	/** 出场动画时间 */
	public static final String key_exitAnimTime = "exitTime";
	
	/** 关注元素列表 */
	public static final String key_followed = "followed";
}
