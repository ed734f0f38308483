// A stand-in for the Baidu push SDK (com.baidu.android.pushservice), which can't be had here: no push
// server is reached; it only keeps, per app, whether push is switched on.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	private static final String PREFS = "pushservice";
	private static final String ENABLED = "enabled";

	public static boolean isPushEnabled(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(ENABLED, false);
	}

	/** loginType 0 logs in with apiKey; there is nothing to log in to here, so push is just switched on. */
	public static void startWork(Context context, int loginType, String apiKey) {
		setEnabled(context, true);
	}

	public static void stopWork(Context context) {
		setEnabled(context, false);
	}

	private static void setEnabled(Context context, boolean on) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(ENABLED, on).commit();
	}
}
