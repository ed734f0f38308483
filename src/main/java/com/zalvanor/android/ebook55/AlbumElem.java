/*
 * Key constants for an album element's property map, sharing the geometry, background, enter, exit
 * and followed keys with AddToCardObjectElem and adding the image id list, the autoplay period,
 * the play type, the list of following elements, the full-screen mode and the angle. The shared
 * keys have the same string values in both classes, for example key_enterAnimTime is "enterTime"
 * in each, so either set of constants reads the same entries. Values are stored as Object and must
 * be cast by the reader.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

/**
 * Holds one album element's data directly as map entries; a lookup for a key that was never put
 * returns null.
 */
public class AlbumElem extends HashMap<String, Object>{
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
	
	/** 图片列表 */
	public static final String key_imageIdList="imageIdList";
	/** 自动播放的时间间隔 */
	public static final String key_autoPlaytimePeriod="autoPlaytimePeriod";
	/** 播放方式 */
	public static final String key_playType="playType";
	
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
	
	/** 跟随元素列表 */
	public static final String key_folowElemsList = "folowElemsList";
	
	/** 全屏模式 */
	public static final String key_fullScreenMode = "fullScreenMode";
	
	/** 角度 */
	public static final String key_degress = "degress";
}
