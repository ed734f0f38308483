/*
 * Holds one map marker as key-value pairs. MapWidget.initMap reads geoX and geoY as Integers and
 * title and context as Strings under these keys.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;

public class Mark extends HashMap<String, Object>
{
	private static final long serialVersionUID = -5268093809371810810L;
	
	public final static String key_context = "context";
	public final static String key_geoX = "geoX";
	public final static String key_geoY = "geoY";
	public final static String key_title = "title";
}
