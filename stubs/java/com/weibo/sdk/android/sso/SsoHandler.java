// A stand-in for the Sina Weibo SDK (com.weibo.sdk.android), which can't be had here.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

/** Sign-in through a Weibo app on the device; there is none here, so it signs in as Weibo.authorize does. */
public class SsoHandler {
	private final Activity activity;
	private final Weibo weibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		this.activity = activity;
		this.weibo = weibo;
	}

	public void authorize(WeiboAuthListener listener) {
		weibo.authorize(activity, listener);
	}

	/** No Weibo app was opened by authorize, so there is no answer pending to hand on. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
