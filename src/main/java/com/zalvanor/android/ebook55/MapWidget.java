/*
 * Shows a map element inside a WebView that loads a bundled HTML page and then fills it through
 * JavaScript calls. onCreated builds the WebView and registers a MapAction bridge. When the page
 * reports full progress, initMap reads the center and marks from elemData, converts them to
 * decimal coordinates and sends them through MapAction, ending with showMap. The enter and exit
 * methods pick a fly direction from enterMode and exitMode. onDestroy switches off the WebView
 * features and destroys it, so it needs onCreated to have set webView first.
 */
package com.zalvanor.android.ebook55;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.zalvanor.android.app.ebookreader.EbookActivity;

import java.util.List;

public class MapWidget extends Widget2
{

	public MapWidget(EbookActivity ebookActivity)
	{
		super(ebookActivity);
	}

	private WebView webView = null;

	@Override
	public void onCreated()
	{
		try
		{
			webView = new WebView(ebookActivity);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setSupportZoom(true);// 可以缩放
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);// 设置默认缩放程度
			// The WebView sits at the container's top-left corner and takes the widget's size from
			// layoutParams, which PageWidget sets before it calls onCreated.
			contextView.addView(webView, new AbsoluteLayout.LayoutParams(layoutParams.width, layoutParams.height, 0, 0));// 0，0位置
			statusEventAlpha = 256;

			webView.getSettings().setJavaScriptEnabled(true);
			// Every touch reloads the asset page before passing the event on. The reload reaches
			// full progress again, so initMap runs again and resends the center and every mark.
			webView.setOnTouchListener(new View.OnTouchListener()
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					webView.loadUrl("file:///android_asset/zalvanor_map_widget.html");
					return webView.onTouchEvent(event);
				}
			});
			webView.setWebChromeClient(new WebChromeClient()
			{

				@Override
				public void onProgressChanged(WebView view, int newProgress)
				{
					super.onProgressChanged(view, newProgress);
					// Progress reaches 100 once per finished load, including the first load below,
					// and only then is the map data sent.
					if (newProgress == 100)
					{
						initMap();
					}
				}
			});

			// The bridge is registered before the page is loaded, so the loaded page sees it under
			// the name MapAction.
			mapAction = new MapAction(webView);
			webView.addJavascriptInterface(mapAction, TargetName);
			webView.loadUrl("file:///android_asset/zalvanor_map_widget.html");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// /// MAP ACTION
	public interface MapActionListener
	{

		public void doWebPage_OnLoad();
	}

	private static final String TargetName = "MapAction";
	private MapAction mapAction = null;

	/**
	 * Turns each call into a javascript: URL that calls the function of the same name in the
	 * loaded page, and holds an optional listener.
	 */
	class MapAction
	{

		private MapActionListener mapActionListener = null;
		private WebView webView = null;

		public MapAction(WebView webView)
		{
			this.webView = webView;
		}

		public void addMapCenterData(int width, int height, float x, float y)
		{
			// Each value is sent as a quoted JavaScript string. For example, width 320, height
			// 240, x 116.4 and y 39.9 give addMapCenterData('320','240','116.4','39.9').
			webView.loadUrl("javascript:addMapCenterData('" + width + "','" + height + "','" + x + "','" + y + "')");
		}

		public void addMapMarkData(float x, float y, String title, String context)
		{
			webView.loadUrl("javascript:addMapMarkData('" + x + "','" + y + "','" + escapeJs(title) + "','" + escapeJs(context) + "')");
		}

		// escapes text for use inside a single-quoted javascript string
		private String escapeJs(String text)
		{
			// A null value becomes the bare word null, which lands between the quotes and so
			// reaches the page as the text null.
			if (text == null)
			{
				return "null";
			}
			// Backslashes are doubled first, so the backslashes added for quotes and line breaks
			// are not doubled again. For example, it's becomes it\'s.
			return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		}

		public void showMap()
		{
			webView.loadUrl("javascript:showMap()");
		}

		public void setMapActionListener(MapActionListener mapActionListener)
		{
			this.mapActionListener = mapActionListener;
		}

		public void callback_OnLoad()
		{
			if (mapActionListener != null)
			{
				mapActionListener.doWebPage_OnLoad();
			}
		}
	}

	/**
	 * Needs Integer values under geoX and geoY and a list under listMark in elemData; if a key is
	 * missing, the unboxing or size() call fails. The center is sent first, then every mark, and
	 * showMap last.
	 */
	@SuppressWarnings("unchecked")
	private void initMap()
	{
		// map's center geo data
		int geoX = (Integer) elemData.get("geoX");
		int geoY = (Integer) elemData.get("geoY");
		int width = layoutParams.width;
		int height = layoutParams.height;
		// Stored coordinates carry five implied decimals, so 11640000 becomes 116.4.
		float fgeoX = ((geoX) / 100000F);
		float fgeoY = ((geoY) / 100000F);
		mapAction.addMapCenterData(width, height, fgeoX, fgeoY);

		// mark data
		List<Mark> listMark = (List<Mark>) elemData.get("listMark");
		// An empty list sends no marks, but showMap still runs.
		for (int i = 0; i < listMark.size(); i++)
		{
			Mark mark = listMark.get(i);
			// Each Mark needs Integer coordinates, and String title and context under the Mark
			// keys.
			int markX = (Integer) mark.get(Mark.key_geoX);
			int markY = (Integer) mark.get(Mark.key_geoY);
			float ffmarkX = ((markX) / 100000F);
			float ffmarkY = ((markY) / 100000F);
			String title = (String) mark.get(Mark.key_title);
			String context = (String) mark.get(Mark.key_context);
			mapAction.addMapMarkData(ffmarkX, ffmarkY, title, context);
		}
		mapAction.showMap();

	}

	@Override
	public void onDestroy()
	{
		// JavaScript and zoom are turned off before destroy(). This needs webView to have been
		// created by onCreated.
		webView.getSettings().setJavaScriptEnabled(false);
		webView.getSettings().setBuiltInZoomControls(false);// 隐藏缩放控件
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);// 设置默认缩放程度
		webView.destroy();
	}

	@Override
	public void createEnterAnimation()
	{
		// enterTime must be present in elemData, since it is unboxed. Modes 1 to 4 fly in from the
		// top, bottom, left or right; the top and left cases take the widget's height or width.
		// Any other mode creates no animation, but the pool is still stored.
		EnterAnimationPool aniPool = new EnterAnimationPool(this, (Integer) elemData.get("enterTime"));
		switch (enterMode)
		{
		case 1:
		{
			aniPool.createAnimation_FLY_FROM_TOP(getHeight());
		}
			break;
		case 2:
		{
			aniPool.createAnimation_FLY_FROM_BOTTOM();
		}
			break;
		case 3:
		{
			aniPool.createAnimation_FLY_FROM_LEFT(getWidth());
		}
			break;
		case 4:
		{
			aniPool.createAnimation_FLY_FROM_RIGHT();
		}
			break;
		default:
			break;
		}
		enterAnimationPool = aniPool;
	}

	@Override
	public void createExitAnimation()
	{
		// Uses the same mode numbers as the enter side, and every direction gets the current
		// position and size. An unknown mode still stores an empty pool.
		ExitAnimationPool aniPool = new ExitAnimationPool(this);
		switch (exitMode)
		{
		case 1:
		{
			aniPool.createAnimation_FLY_TO_TOP(getX(), getY(), getWidth(), getHeight());
		}
			break;
		case 2:
		{
			aniPool.createAnimation_FLY_TO_BOTTOM(getX(), getY(), getWidth(), getHeight());
		}
			break;
		case 3:
		{
			aniPool.createAnimation_FLY_TO_LEFT(getX(), getY(), getWidth(), getHeight());
		}
			break;
		case 4:
		{
			aniPool.createAnimation_FLY_TO_RIGHT(getX(), getY(), getWidth(), getHeight());
		}
			break;
		default:
			break;
		}
		exitAnimationPool = aniPool;
	}

	@Override
	public void onRecieveTouchEvent(MotionEvent event)
	{
	}

}
