/*
 * Drives a map view that the caller supplies. createManager makes sure the application-wide map
 * manager exists and is started, setLocation centres the map on a point, and addPopView adds a
 * marker overlay of hotspots and a hidden popup layout. The map view and popup view are static
 * fields, so they are shared by every instance.
 */
package com.baidu.map;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.zalvanor.android.app.ebookreader.MyActManager;
import com.zalvanor.android.app.ebookreader.R;

public class MapsView {
	private Activity context ;

	static   MapView mMapView = null;
	int iZoom = 0;
	
	OverItemT overitem =null;
	
	private GeoPoint point;
	
	static  LinearLayout mPopView = null;

	public MapsView(Context context,MapView mMapView) {
		this.context = (Activity)context;
		// This writes the static field through this, so constructing another MapsView replaces the
		// map view for all instances.
		this.mMapView = mMapView;
	}
	
	public MyActManager createManager() {
		
		MyActManager app = (MyActManager) context.getApplication();
		
		// The manager is created and initialised only once for each application object, but
		// start() runs on every call.
		if (app.mBMapMan == null) {
		 
			app.mBMapMan = new BMapManager(context.getApplication());
			 
			app.mBMapMan.init(app.mStrKey,new MyActManager.MyGeneralListener());
		}
			
		
		app.mBMapMan.start();

		return app;

	}
	
	public void setLocation(int latitude ,int longitude) {
		
		mMapView.setBuiltInZoomControls(true); 
		
		mMapView.setDrawOverlayWhenZooming(true);
		
		point=new GeoPoint(latitude,longitude);
		
		mMapView.getController().setCenter(point);
		
	}

	public void addPopView(final String title ,String content,final String url,CTResMapHot[] mHotMapPointDataList) {
	Drawable marker= context.getResources().getDrawable(R.drawable.iconmarka);
	 			
	// Bounds of (0, 0, intrinsic width, intrinsic height) make the marker draw at its own natural
	// size.
	marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight()); 
	overitem =new OverItemT(marker,context,mHotMapPointDataList); 
	mMapView.getOverlays().add(overitem); 
	mPopView = (LinearLayout) context.getLayoutInflater().inflate(R.layout.popview, null);
	// The popup is attached at the top-left with no geo point, and its position is left for later
	// code to set.
	mMapView.addView(mPopView, 
			new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, 
					MapView.LayoutParams.WRAP_CONTENT,
					null, MapView.LayoutParams.TOP_LEFT)); 
	mPopView.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Toast.makeText(context, "wode", Toast.LENGTH_LONG).show();
		}
	});
	// The popup starts out hidden and becomes visible only when other code shows it.
	mPopView.setVisibility(View.GONE);
	// The zoom level is recorded after the overlay and popup have been added.
	iZoom = mMapView.getZoomLevel();
	}

}
