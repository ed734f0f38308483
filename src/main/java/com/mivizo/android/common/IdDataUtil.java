/*
 * Holds the terminal id, client version and server address. A static initializer, run once on
 * first use of the class, overrides host and port from the app configuration and then passes them
 * to SocketFactory.init. If loading or parsing throws, whatever was read so far stays and
 * SocketFactory is still initialised.
 */
package com.mivizo.android.common;

import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.Properties;

/**
 * 终端标识、客户端版本与服务器地址。服务器地址取自应用配置（serverHost、serverPort），
 * 须在SocketHandler加载前就位。
 */
public class IdDataUtil {

	/** 终端标识，36位，启动时设置 */
	public static String AndroidId = "";

	public static int[] ClientVersion = { 1, 0, 0, 0 };

	public static String HosetIP = "127.0.0.1";

	public static int port = 7608;

	static {
		try {
			Properties config = new SDCardUtil().loadConfig();
			HosetIP = config.getProperty("serverHost", HosetIP);
			port = Integer.parseInt(config.getProperty("serverPort", String.valueOf(port)));
		} catch (Exception e) {
			MyLog.e("IdDataUtil", "读取服务器地址出错", e);
		}
		SocketFactory.init(HosetIP, port);
	}
}
