// A stand-in for the Sina Weibo SDK (com.weibo.sdk.android), which can't be had here.
package com.weibo.sdk.android.net;

import java.io.IOException;

import com.weibo.sdk.android.WeiboException;

/** How a request to the service ended; onComplete gets the service's answer. */
public interface RequestListener {
	void onComplete(String response);

	void onError(WeiboException e);

	void onIOException(IOException e);
}
