/*
 * Holds the key names for a HashMap that describes a 360° rotation image element. The layout
 * matches the panoramic element, but imgDataList replaces the single 3D image id.
 * $3dRotationImageObjectWidget reads its background colour, background image, image list and enter
 * animation time through these keys.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

public class $3dRotationImageObjectElem extends HashMap<String, Object> {
	private static final long serialVersionUID = 3995502467623387578L;
	public static final String key_elemId = "elemId";
	public static final String key_type="type";

	public static final String key_enterMode="enterMode"; //出现模式
	public static final String key_exitMode="exitMode";   //消失模式
	
	public static final String key_enterAnimTime="enterTime"; //出现动画持续时间
	public static final String key_exitAnimTime="exitTime";   //消失动画持续时间

	public static final String key_x = "x";
	public static final String key_y="y";
	public static final String key_width="width";
	public static final String key_height="height";
	
	/**
	 * This key holds a List<Integer> of image data ids, which the widget turns into file paths.
	 */
	public static final String key_imgDataList="imgDataList";
	
	public static final String key_backgroundImageDataId="backgroundImageDataId";
	public static final String key_backgroundColor_A="backgroundColor_A";
	public static final String key_backgroundColor_R="backgroundColor_R";
	public static final String key_backgroundColor_G="backgroundColor_G";
	public static final String key_backgroundColor_B="backgroundColor_B";

	public static final String key_followed="followed";
	public static final String key_initVisible="initVisible";
}
