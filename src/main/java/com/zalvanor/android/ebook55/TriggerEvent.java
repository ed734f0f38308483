/*
 * Map of trigger-event attributes, keyed by the constants below: the element that fires and the
 * result position, type and RGBA colour. Readers and writers should use these constants, because
 * lookups match only the exact key strings.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

public class TriggerEvent extends HashMap<String, Object> {
	private static final long serialVersionUID = -5268093809371810810L;
	public static final String key_elemId = "elemId";
	public static final String key_elemType = "elemType";
	
	public static final String key_resultX = "resultX";
	public static final String key_resultY = "resultY";
	public static final String key_resultType = "resultTypse";
	public static final String key_resultColorR = "resultColorR";
	public static final String key_resultColorG = "resultColorG";
	public static final String key_resultColorB = "resultColorB";
	public static final String key_resultColorA = "resultColorA";
	
}
