// A stand-in for the Baidu Frontia share SDK (com.baidu.frontia), which can't be had here.
package com.baidu.frontia.api;

public interface FrontiaSocialShareListener {
	void onSuccess();

	void onFailure(int errCode, String errMsg);

	void onCancel();
}
