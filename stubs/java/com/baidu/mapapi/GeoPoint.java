// A stand-in for the Baidu map SDK (com.baidu.mapapi), which can't be had here.
package com.baidu.mapapi;

/** A point on the map in millionths of a degree, latitude first. */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
