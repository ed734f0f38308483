/*
 * Draws one marker per hotspot on the map and turns a tap on a marker into a popup showing that
 * hotspot's name and explanation. draw() and onTap() share the marker's bounds and the same
 * latitude/longitude-to-pixel conversion (getPoint, then mapView.toPixels), so the hit area
 * follows the marker at the current map position. The popup and map view are static fields of
 * MapsView, which must be set before a tap arrives.
 */
package com.baidu.map;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.zalvanor.android.app.ebookreader.R;

/**
 * 地图上的热点：每个热点一个标记，标记的底边中点立在热点上；点中标记时，
 * 在热点处弹出 MapsView.mPopView，显示热点的名称和说明
 */
public class OverItemT extends Overlay {

	private Drawable marker;

	private CTResMapHot[] mHotMapPointDataList;

	public OverItemT(Drawable marker, Activity context, CTResMapHot[] mHotMapPointDataList) {
		this.marker = marker;
		// A null list becomes an empty array, so draw and onTap can loop without null checks.
		this.mHotMapPointDataList = mHotMapPointDataList == null ? new CTResMapHot[0] : mHotMapPointDataList;
	}

	private GeoPoint getPoint(CTResMapHot hot) {
		return new GeoPoint(hot.hotspotLatitude, hot.hotspotLongitude);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView) {
		Rect bounds = marker.getBounds();
		for (CTResMapHot hot : mHotMapPointDataList) {
			Point p = mapView.toPixels(getPoint(hot));
			canvas.save();
			// Shifts the canvas so the marker's bottom centre lands on the hotspot pixel. For
			// example, bounds (0,0,20,30) at pixel (100,200) translate by (90,170). save/restore
			// keep one shift from adding to the next.
			canvas.translate(p.x - bounds.centerX(), p.y - bounds.bottom);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(float x, float y, MapView mapView) {
		Rect bounds = marker.getBounds();
		// 后画的标记在上面，先查
		for (int i = mHotMapPointDataList.length - 1; i >= 0; i--) {
			CTResMapHot hot = mHotMapPointDataList[i];
			GeoPoint point = getPoint(hot);
			Point p = mapView.toPixels(point);
			// Hit box is the marker width centred on the point, with the marker height above it. A
			// 20x30 marker at (100,200) accepts x 90..110 and y 170..200.
			if (x >= p.x - bounds.width() / 2 && x <= p.x + bounds.width() / 2
					&& y >= p.y - bounds.height() && y <= p.y) {
				((TextView) MapsView.mPopView.findViewById(R.id.hotspotName)).setText(hot.hotspotName);
				((TextView) MapsView.mPopView.findViewById(R.id.hotspotExplain)).setText(hot.hotspotExplain);
				MapsView.mMapView.updateViewLayout(MapsView.mPopView, new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
						point, MapView.LayoutParams.BOTTOM_CENTER));
				MapsView.mPopView.setVisibility(View.VISIBLE);
				return true;
			}
		}
		// 点在空处，收起弹出框
		MapsView.mPopView.setVisibility(View.GONE);
		return false;
	}
}
