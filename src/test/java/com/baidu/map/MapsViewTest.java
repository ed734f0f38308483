/*
 * Checks in Robolectric that MapsView centres a MapView on the location it is given and puts all
 * hot points into a single overlay. It also checks that tapping each point shows the shared pop-up
 * filled with that point's name and explanation.
 */
package com.baidu.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.zalvanor.android.app.ebookreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapsViewTest {

	/**
	 * Builds a hot point from integer coordinates in the same form GeoPoint takes, plus the name
	 * and explanation the pop-up should show.
	 */
	private static CTResMapHot hot(int lat, int lon, String name, String explain) {
		CTResMapHot hot = new CTResMapHot();
		hot.hotspotLatitude = lat;
		hot.hotspotLongitude = lon;
		hot.hotspotName = name;
		hot.hotspotExplain = explain;
		return hot;
	}

	/**
	 * A tap is a down and an up with the same time and place, so it is not read as a long press or
	 * a drag; both land 6 pixels above the projected point.
	 */
	private static void tap(View view, Point at) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 6, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y - 6, 0));
	}

	/** As the engine's activity would on uCanReader.createMapView: a map at lat/lon with the book's hot points. */
	@Test
	public void theMapIsCentredWithAMarkerPerHotPointAndATapShowsItsPopUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView mapView = new MapView(activity);
		activity.setContentView(mapView);
		CTResMapHot[] hots = { hot(39935000, 116384000, "故宫", "明清两代的皇宫"), hot(39895000, 116434000, "天坛", "祭天之所") };

		MapsView maps = new MapsView(activity, mapView);
		maps.createManager();
		maps.setLocation(39915000, 116404000);
		maps.addPopView("标题", "内容", "http://127.0.0.1/", hots);
		// Runs the main-looper work MapsView posted, so setup has finished before points are
		// projected to pixels.
		shadowOf(Looper.getMainLooper()).idle();

		Point centre = mapView.toPixels(new GeoPoint(39915000, 116404000));
		// The location passed to setLocation must project to exactly half the view's width and
		// height.
		assertEquals(new Point(mapView.getWidth() / 2, mapView.getHeight() / 2), centre);
		// Two hot points still give one overlay, not one per point.
		assertEquals(1, mapView.getOverlays().size());
		for (CTResMapHot hot : hots) {
			tap(mapView, mapView.toPixels(new GeoPoint(hot.hotspotLatitude, hot.hotspotLongitude)));
			// mPopView is static on MapsView, so it is read from the class; one pop-up is reused
			// and refilled for every tap.
			assertEquals(View.VISIBLE, MapsView.mPopView.getVisibility());
			assertEquals(hot.hotspotName, ((TextView) mapView.findViewById(R.id.hotspotName)).getText().toString());
			assertEquals(hot.hotspotExplain, ((TextView) mapView.findViewById(R.id.hotspotExplain)).getText().toString());
		}
	}
}
