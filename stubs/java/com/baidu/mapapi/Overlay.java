// A stand-in for the Baidu map SDK (com.baidu.mapapi), which can't be had here.
package com.baidu.mapapi;

import android.graphics.Canvas;

/** Something drawn over a MapView, in the order of MapView.getOverlays(). */
public abstract class Overlay {
	public abstract void draw(Canvas canvas, MapView mapView);

	/** A tap at (x, y) in the map's pixels; true when this overlay took it. */
	public abstract boolean onTap(float x, float y, MapView mapView);
}
