/*
 * Callback through which SinaWeiBo reports the result of binding a Sina Weibo account.
 */
package com.zalvanor.android.sinaweibo;

/**
 * 完成绑定监听
 */
public interface CompleteBindListener {
	public void complete(boolean isBind);
}
