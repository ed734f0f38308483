/*
 * Receives the result of a Frontia social share. Each outcome is logged under the "Test" tag,
 * success and failure also show a long toast, and a cancel is only logged.
 */
package com.zalvanor.android.view;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.baidu.frontia.api.FrontiaSocialShareListener;

public class ShareListener implements FrontiaSocialShareListener {
	
	/**
	 * Context used to build the toasts.
	 */
	private Context mContext;
	
	public ShareListener(Context context) {
		this.mContext = context;
	}
	

	@Override
	public void onSuccess() {
		Log.d("Test", "share success");
		Toast.makeText(mContext, "分享成功", Toast.LENGTH_LONG).show();
	}
	@Override
	public void onFailure(int errCode, String errMsg) {
		Log.d("Test", "share errCode " + errCode);
		Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show();
	}
	@Override
	public void onCancel() {
		Log.d("Test", "cancel ");
	}
	
}
