/*
 * Application subclass holding the map manager and its key for the whole process; the nested
 * listener only logs a nonzero result of the key check.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.Application;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeneralListener;
import com.mivizo.android.common.MyLog;

/**
 * 应用程序：持有百度地图管理器，MapsView 第一次用到地图时创建并启动它
 */
public class MyActManager extends Application {

	public BMapManager mBMapMan = null;
	/** 百度地图的 key */
	public String mStrKey = "YOUR_MAP_KEY";

	/**
	 * 地图 key 的校验结果
	 */
	public static class MyGeneralListener implements GeneralListener {

		@Override
		public void onGetPermissionState(int iError) {
			if (iError != 0) {
				MyLog.e("MyActManager", "地图 key 未通过校验：" + iError);
			}
		}
	}
}
