/*
 * Holds the key names for a HashMap that describes a 3D panoramic object. The keys cover id and
 * type, enter and exit modes and animation times, position and size, the 3D image data id, the
 * background image id, the background ARGB components, and the follow and initial-visibility
 * flags. The class adds no behaviour to HashMap.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

public class $3dPanoramicObjectElem extends HashMap<String, Object> {
	private static final long serialVersionUID = 3995502467623387578L;
	public static final String key_elemId = "elemId";
	public static final String key_type="type";
	
	public static final String key_enterMode="enterMode";
	public static final String key_exitMode="exitMode";
	
	/**
	 * The constant names differ from the stored keys: enterAnimTime is stored under enterTime and
	 * exitAnimTime under exitTime.
	 */
	public static final String key_enterAnimTime="enterTime";
	public static final String key_exitAnimTime="exitTime";

	public static final String key_x = "x";
	public static final String key_y="y";
	public static final String key_width="width";
	public static final String key_height="height";
	
	public static final String key_$3dImageDataId="$3dImageDataId";
	
	public static final String key_backgroundImageDataId="backgroundImageDataId";
	public static final String key_backgroundColor_A="backgroundColor_A";
	public static final String key_backgroundColor_R="backgroundColor_R";
	public static final String key_backgroundColor_G="backgroundColor_G";
	public static final String key_backgroundColor_B="backgroundColor_B";

	public static final String key_followed="followed";
	public static final String key_initVisible="initVisible";
}
