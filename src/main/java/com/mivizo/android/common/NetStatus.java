/*
 * A static network-availability flag shared across the process; it starts true.
 */
package com.mivizo.android.common;

/**
 * 网络状态，下载服务在连接测试后更新
 */
public class NetStatus {
	public static boolean netOk = true;
}
