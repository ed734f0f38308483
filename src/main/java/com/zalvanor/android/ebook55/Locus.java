/*
 * Key names for a string-keyed map holding one entry of a widget's continuous animation path: data
 * id, time, position, alpha, scale on each axis and rotation. ImageWidget reads a list of these
 * from elemData for TimeLineAnimation.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

public class Locus extends HashMap<String, Object>{

	private static final long serialVersionUID = -5268093809371810810L;
	
	public static final String key_dataId = "dataId";
	//控件动画方案
	public static final String key_animTime = "animTime";
	public static final String key_x = "x";
	public static final String key_y = "y";
	public static final String key_alpha = "alpha";
	public static final String key_xScaleValue = "xScaleValue";
	public static final String key_yScaleValue = "yScaleValue";
	public static final String key_degress = "degress";
}
