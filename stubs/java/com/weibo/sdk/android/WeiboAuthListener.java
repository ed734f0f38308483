// A stand-in for the Sina Weibo SDK (com.weibo.sdk.android), which can't be had here.
package com.weibo.sdk.android;

import android.os.Bundle;

/** How a sign-in ended; onComplete gets "access_token" and "expires_in" (seconds). */
public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onError(WeiboDialogError e);

	void onCancel();

	void onWeiboException(WeiboException e);
}
