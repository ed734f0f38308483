// A stand-in for the Sina Weibo SDK (com.weibo.sdk.android), which can't be had here.
package com.weibo.sdk.android;

/** A sign-in that could not be done. */
public class WeiboDialogError extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}
