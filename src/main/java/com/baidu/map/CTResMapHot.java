/*
 * Serializable record of one map hotspot: integer coordinates, a picture style, and name,
 * explanation and chaining texts.
 */
package com.baidu.map;

import java.io.Serializable;

public class CTResMapHot implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public int hotspotLongitude;
	
	public int hotspotLatitude;
	
	public int pictureStyle;
	
	public String hotspotExplain;
	
	public String hotspotName;
	
	public String chaining ;

}
