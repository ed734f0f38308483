/*
 * Forwards to android.util.Log. d, i and v are dropped while DebugAble is false, but both e
 * overloads always write. String.valueOf turns a null message into "null".
 */
package com.mivizo.android.common;

import android.util.Log;

/**
 * 日志输出，包装android.util.Log
 */
public class MyLog {

	public static boolean DebugAble = true;

	public static void d(String tag, String msg) {
		if (DebugAble)
			Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (DebugAble)
			Log.i(tag, String.valueOf(msg));
	}

	public static void v(String tag, String msg) {
		if (DebugAble)
			Log.v(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
