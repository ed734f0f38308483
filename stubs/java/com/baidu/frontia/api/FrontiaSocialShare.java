// A stand-in for the Baidu Frontia share SDK (com.baidu.frontia), which can't be had here: there is no
// share service, so a share fails unless a test's own call has signed an account in (setAccount).
package com.baidu.frontia.api;

import android.content.Context;

public class FrontiaSocialShare {
	private static final int ERROR_NO_ACCOUNT = 1;
	private static final int ERROR_NO_CONTENT = 2;
	private static final int ERROR_NO_CONTEXT = 3;

	private static String account;

	private Context context;

	/** Signs an account in (null signs it out); only a test calls this. */
	public static void setAccount(String name) {
		account = name;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/** The ids of the apps behind each media type matter only to the real service. */
	public void setClientId(String mediaType, String clientId) {
	}

	/** Tells the listener at once how the share went; showDialog has no dialog to show here. */
	public void share(FrontiaSocialShareContent content, String mediaType,
			FrontiaSocialShareListener listener, boolean showDialog) {
		if (context == null) {
			listener.onFailure(ERROR_NO_CONTEXT, "no context set");
		} else if (content == null || content.content == null || content.content.length() == 0) {
			listener.onFailure(ERROR_NO_CONTENT, "nothing to share");
		} else if (account == null) {
			listener.onFailure(ERROR_NO_ACCOUNT, "no account signed in for " + mediaType);
		} else {
			listener.onSuccess();
		}
	}
}
