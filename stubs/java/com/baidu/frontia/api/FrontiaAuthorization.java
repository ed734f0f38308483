// A stand-in for the Baidu Frontia share SDK (com.baidu.frontia), which can't be had here.
package com.baidu.frontia.api;

public class FrontiaAuthorization {
	/** The places a share can go; BATCHSHARE lets the user pick among the others. */
	public enum MediaType {
		WEIXIN, BATCHSHARE
	}
}
