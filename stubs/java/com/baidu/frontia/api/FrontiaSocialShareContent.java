// A stand-in for the Baidu Frontia share SDK (com.baidu.frontia), which can't be had here.
package com.baidu.frontia.api;

import android.net.Uri;

/** What is shared: a text, a link and a picture. */
public class FrontiaSocialShareContent {
	String content;
	String linkUrl;
	Uri imageUri;

	public void setContent(String content) {
		this.content = content;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}
}
