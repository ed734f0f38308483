/*
 * Shows an HTML string from the element data in a WebView that fills the widget's content view,
 * and picks the widget's enter and exit animations from its modes. onCreated builds the view and
 * reads the follow list. onDestroy releases the WebView that onCreated made, so it expects
 * onCreated to have run. Each animation method fills a new pool and stores it in the inherited
 * field.
 */
package com.zalvanor.android.ebook55;

import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.zalvanor.android.app.ebookreader.EbookActivity;

import java.util.List;

public class TextWidget extends Widget2 {
	private WebView webView = null;
	/**
	 * These are passed to loadDataWithBaseURL together with the encoding below, so the content
	 * string is read as UTF-8 HTML.
	 */
	private final String mimeType = "text/html";
	
	 //编码方式
	private final String encoding = "utf-8";
	
	public TextWidget(EbookActivity ebookActivity){
		super(ebookActivity);

	}
	

	@Override
	public void onRecieveTouchEvent(MotionEvent event) {

	}

	@Override
	public void onCreated() {
		try{
			webView = new WebView(ebookActivity);
			// The WebView sits at 0,0 inside contextView with the widget's own width and height,
			// so it covers the whole widget area.
			contextView.addView(webView, new AbsoluteLayout.LayoutParams(layoutParams.width, layoutParams.height, 0, 0));
			
			String context = (String)elemData.get("context");
			
			// With a null base URL the content loads as about:blank, so relative links and
			// resources in the HTML have no site to resolve against.
			webView.loadDataWithBaseURL(null, context, mimeType, encoding, null);
			statusEventAlpha = 256;
			 
			folowElemsList = (List)elemData.get("folowElemsList");
		}catch(Exception e){
			// A failure here, such as a missing or non-String "context" entry, is only printed and
			// leaves the widget partly built.
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		webView.destroy();
	}

	@Override
	public void createEnterAnimation(){
		EnterAnimationPool enterAnimationPool = 
							new EnterAnimationPool(this,
							(Integer)elemData.get("enterTime"));
		// Modes 1 to 7 each pick one enter effect. Any other value still stores the pool, but no
		// create call has been made on it.
		switch(enterMode){
		case 1:
			enterAnimationPool.createAnimation_SLOWLY_SHOW(1.0f);
			break;
		case 2:
			enterAnimationPool.createAnimation_FLY_FROM_TOP(getHeight());
			break;
		case 3:
			enterAnimationPool.createAnimation_FLY_FROM_BOTTOM();
			break;
		case 4:
			enterAnimationPool.createAnimation_FLY_FROM_LEFT(getWidth());
			break;
		case 5:
			enterAnimationPool.createAnimation_FLY_FROM_RIGHT();
			break;
		case 6:
			enterAnimationPool.createAnimation_SCALE_LARGE(getWidth(), getHeight());
			break;
		case 7:
			enterAnimationPool.createAnimation_SCALE_SMALL(getWidth(), getHeight());
			break;
		default:
		}
		this.enterAnimationPool = enterAnimationPool;
	}
	
	@Override
	public void createExitAnimation(){
		ExitAnimationPool exitAnimationPool = new ExitAnimationPool(this);
		// Exit modes pair with the enter ones: mode 6 calls SCALE_SMALL where enter mode 6 calls
		// SCALE_LARGE, and mode 7 the reverse. Unknown modes again store a pool with no create
		// call made.
		switch(exitMode){
		case 1:
			exitAnimationPool.createAnimation_SLOWLY_HIDDEN(0);
			break;
		case 2:
			exitAnimationPool.createAnimation_FLY_TO_TOP(getX(), getY(), getWidth(), getHeight());
			break;
		case 3:
			exitAnimationPool.createAnimation_FLY_TO_BOTTOM(getX(), getY(), getWidth(), getHeight());
			break;
		case 4:
			exitAnimationPool.createAnimation_FLY_TO_LEFT(getX(), getY(), getWidth(), getHeight());
			break;
		case 5:
			exitAnimationPool.createAnimation_FLY_TO_RIGHT(getX(), getY(), getWidth(), getHeight());
			break;
		case 6:
			exitAnimationPool.createAnimation_SCALE_SMALL(getWidth(), getHeight());
			break;
		case 7:
			exitAnimationPool.createAnimation_SCALE_LARGE(getWidth(), getHeight());
			break;
		default:
		}
		this.exitAnimationPool = exitAnimationPool;
	}
}
