// A stand-in for the Sina Weibo SDK (com.weibo.sdk.android), which can't be had here: there is no sign-in
// page nor service, so signing in fails unless a test's own call has bound an account (bindAccount).
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;

public class Weibo {
	private static Weibo instance;
	private static String boundToken;
	private static String boundExpiresIn;

	private Weibo() {
	}

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	/** Binds the account a sign-in will give (token null unbinds); only a test calls this. */
	public static void bindAccount(String token, String expiresIn) {
		boundToken = token;
		boundExpiresIn = expiresIn;
	}

	/** Signs in at once with the bound account, or reports that there is none. */
	public void authorize(Context context, WeiboAuthListener listener) {
		if (boundToken == null) {
			listener.onError(new WeiboDialogError("no Weibo account on this device"));
			return;
		}
		Bundle values = new Bundle();
		values.putString("access_token", boundToken);
		values.putString("expires_in", boundExpiresIn);
		listener.onComplete(values);
	}
}
