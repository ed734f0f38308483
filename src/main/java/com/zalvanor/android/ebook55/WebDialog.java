/*
 * Shows a web page inside an inflated dialog layout. The constructor inflates the layout,
 * onCreated finds the WebView and a refresh button, and showUrlPage enables JavaScript and loads
 * the address. showUrlPage needs onCreated to have run first, because webView stays null until
 * then.
 */
package com.zalvanor.android.ebook55;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.EbookDialog;
import com.zalvanor.android.app.ebookreader.RResource;

public class WebDialog extends EbookDialog {

	private WebView webView = null;
	private Button btnFlush = null;

	public WebDialog(EbookActivity ebookActivity, View parentView,
			boolean isModeless) {
		super(ebookActivity, parentView, isModeless);
		try {
			contextView = ebookActivity
					.inflateView("zalvanor_dialog_web");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showUrlPage(String url) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}

	@Override
	public void onCreated() {
		try {
			webView = (WebView) this.findViewById(RResource.getId("widget"));
			btnFlush = (Button) this
					.findViewById(RResource.getId("btnFlush"));
			// The button calls refreshPlugins(true) on the web view; it does not reload the page.
			btnFlush.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					webView.refreshPlugins(true);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {

	}

}
