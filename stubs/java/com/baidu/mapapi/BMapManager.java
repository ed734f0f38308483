// A stand-in for the Baidu map SDK (com.baidu.mapapi), which can't be had here: there is no map engine
// nor key server, so any non-empty key is taken.
package com.baidu.mapapi;

import android.app.Application;

public class BMapManager {
	private final Application app;
	private String key;
	private GeneralListener listener;

	public BMapManager(Application app) {
		this.app = app;
	}

	public boolean init(String key, GeneralListener listener) {
		this.key = key;
		this.listener = listener;
		return app != null;
	}

	/** Checks the key given to init and tells the listener. */
	public void start() {
		if (listener != null) {
			listener.onGetPermissionState(key == null || key.length() == 0
					? GeneralListener.PERMISSION_DENIED : 0);
		}
	}
}
