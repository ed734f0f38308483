// A stand-in for the Baidu Frontia share SDK (com.baidu.frontia), which can't be had here.
package com.baidu.frontia;

import com.baidu.frontia.api.FrontiaSocialShare;

public class Frontia {
	private static final FrontiaSocialShare socialShare = new FrontiaSocialShare();

	public static FrontiaSocialShare getSocialShare() {
		return socialShare;
	}
}
