/*
 * Shows a map in the dialog's WebView. onCreated enables JavaScript, registers a MapAction object
 * under the name MapAction and loads a bundled HTML page. When callback_OnLoad is invoked, initMap
 * sends the page, as javascript: URLs and in this order, the centre, each mark from elemData and a
 * show command.
 */
package com.zalvanor.android.ebook55;

import android.view.View;
import android.webkit.WebView;

import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.EbookDialog;

import java.util.List;

public class MapDialog extends EbookDialog {

	private static final String TargetName = "MapAction";
	
	private WebView webView = null;
	private MapAction mapAction = null;
	
	public MapDialog(EbookActivity ea, View contextView, boolean modeless) {
		super(ea, contextView, modeless);	
	}

	/**
	 * The centre uses the full screen size from Widget2, not the dialog's own size. Each Mark must
	 * hold geoX, geoY, title and context.
	 */
	private void initMap() {
		int geoX = (Integer) elemData.get(MapElem.key_geoX);
		int geoY = (Integer) elemData.get(MapElem.key_geoY);
		int width = Widget2.ScreenWidth;
		int height = Widget2.ScreenHeight;
		
		mapAction.addMapCenterData(width, height, geoX, geoY);
		
		// marklist
		List<Mark> listMark = (List<Mark>) elemData.get(MapElem.key_listMark);
		
		for(int i=0; i<listMark.size(); i++) {
			Mark m = listMark.get(i);
			int x = (Integer) m.get("geoX");
			int y = (Integer) m.get("geoY");
			String title = (String) m.get("title");
			String context = (String) m.get("context");
			
			mapAction.addMapMarkData(x, y, title, context);
		}
		
		mapAction.showMap();
	}
	
	@Override
	public void onCreated() {
		webView = (WebView)contextView;
		
		webView.getSettings().setJavaScriptEnabled(true);  
		mapAction = new MapAction(webView);
		mapAction.setMapActionListener(new MapActionListener() {
			@Override
			public void doWebPage_OnLoad() {
				initMap();
			}
		});
		// Registered before loadUrl, so the interface exists once the page's scripts run.
		webView.addJavascriptInterface(mapAction, TargetName);
		webView.loadUrl("file:///android_asset/zalvanor_map_widget.html");
	}
	
	@Override
	public void onDestroy() {
	}
	
	// 转义字符串，使其可安全放入单引号包围的JavaScript参数中
	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	public interface MapActionListener {
		void doWebPage_OnLoad();
	}
	
	class MapAction {
		
		private MapActionListener mapActionListener = null;
		private WebView webView = null;
		
		public MapAction(WebView webView) {
			this.webView = webView;
		}
		 
		public void addMapCenterData(int width, int height, int geoX, int geoY) {
			// The page takes degrees; geo values are stored scaled by 100000, as MapWidget reads them.
			webView.loadUrl("javascript:addMapCenterData('" + width + "','" + height+ "','" + geoX / 100000F + "','" + geoY / 100000F + "')");
		}
		 
		/**
		 * Values go to the page as quoted strings; geoX 11640000 becomes 116.4 after dividing by
		 * 100000F.
		 */
		public void addMapMarkData(int geoX, int geoY, String title, String context) {
			webView.loadUrl("javascript:addMapMarkData('" + geoX / 100000F + "','" + geoY / 100000F  + "','" + escapeJs(title) + "','" + escapeJs(context) + "')");
		}
		 
		public void showMap() {
			webView.loadUrl("javascript:showMap()");
		}
		
		public void setMapActionListener(MapActionListener mapActionListener) {
			this.mapActionListener = mapActionListener;
		}
		 
		/**
		 * Forwards to the listener, which in this dialog runs initMap; nothing happens if no
		 * listener was set.
		 */
		public void callback_OnLoad() {
			if (mapActionListener != null) {
				mapActionListener.doWebPage_OnLoad();
			}
		}
	}
}
