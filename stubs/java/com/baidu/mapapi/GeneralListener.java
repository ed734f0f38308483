// A stand-in for the Baidu map SDK (com.baidu.mapapi), which can't be had here.
package com.baidu.mapapi;

/** Told by BMapManager.start() whether the map key was accepted. */
public interface GeneralListener {
	/** 0: the key is accepted; PERMISSION_DENIED: there is no key. */
	int PERMISSION_DENIED = 300;

	void onGetPermissionState(int error);
}
