/*
 * Image element record stored as a string-keyed HashMap. Its constants name keys for position and
 * size, released and pressed alpha and image, press audio, followed elements, motion path, enter
 * and exit modes, animations and times, stage-in animation settings, trigger events, and initial
 * visibility and rotation. Values are plain Objects, so each reader must cast to the type the
 * writer stored. As a HashMap<String, Object> it can be stored directly in ElemsTable.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

public class ImageElem extends HashMap<String, Object> {
	/**
	 * Fixed so serialized maps still read back while this value stays the same.
	 */
	private static final long serialVersionUID = 3995502467623387578L;

	public static final String key_type = "type";
	public static final String key_elemId = "elemId";
	public static final String key_x = "x";
	public static final String key_y = "y";
	public static final String key_width = "width";
	public static final String key_height = "height";
	public static final String key_alphaMouseUp = "alphaMouseUp";
	public static final String key_alphaMouseDown = "alphaMouseDown";
	
	public static final String key_imageDataIdMouseUp = "imageDataIdMouseUp";
	public static final String key_imageDataIdMouseDown = "imageDataIdMouseDown";
	public static final String key_mouseDownAudioDataId = "mouseDownAudioDataId";

	public static final String key_followed = "followed";
	public static final String key_folowElemsList = "folowElemsList";

	public static final String key_locusList = "locusList";
	public static final String key_locusPlayingAudioDataId = "locusPlayingAudioDataId";
	
	public static final String key_enterMode = "enterMode";
	public static final String key_exitMode = "exitMode";
	public static final String key_enterAudioDataId = "enterAudioDataId";
	
	public static final String key_enterAnimArray = "enterAnimArray";
	public static final String key_exitAnimArray = "exitAnimArray";
	/**
	 * Constant names and strings differ here: key_enterAnimTime maps to "enterTime" and
	 * key_exitAnimTime to "exitTime", so lookups by raw string must use those strings.
	 */
	public static final String key_enterAnimTime = "enterTime";
	public static final String key_exitAnimTime = "exitTime";
	
	public static final String key_stageInAnimTime = "stageInAnimTime";
	public static final String key_stageInAnimType = "stageInAnimType";
	public static final String key_stageInAnimParams = "stageInAnimParams";
	public static final String key_stageInAnimExtendParams = "stageInAnimExtendParams";

	public static final String key_triggerEventMap = "triggerEventMap";
	/**
	 * The stored key uses a lowercase c, so "triggerEventCount" would not match.
	 */
	public static final String key_triggerEventcount = "triggerEventcount";

	public static final String key_initVisible = "initVisible";
	public static final String key_initDegress = "initDegress";
}
