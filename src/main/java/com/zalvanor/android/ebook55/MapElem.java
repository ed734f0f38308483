/*
 * Key names for the string-keyed map that describes a map element: position, size, centre as geoX
 * and geoY, scale, initial visibility, enter and exit modes and times, and the mark list.
 * MapDialog reads the geo keys and listMark through these constants.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

public class MapElem extends HashMap<String, Object>{
	
	private static final long serialVersionUID = 3995502467623387578L;

	public static final String key_elemId = "elemId";
	public static final String key_type = "type";
	public static final String key_followed = "followed";
	public static final String key_x = "x";
	public static final String key_y = "y";
	public static final String key_width = "width";
	public static final String key_height = "height";
	public static final String key_geoX = "geoX";
	public static final String key_geoY = "geoY";
	public static final String key_scale = "scale";
	public static final String key_initVisible = "initVisible";
	public static final String key_enterMode = "enterMode";
	public static final String key_exitMode = "exitMode";
	public static final String key_enterAnimTime = "enterTime";
	public static final String key_exitAnimTime = "exitTime";
	public static final String key_listMark = "listMark";
}
