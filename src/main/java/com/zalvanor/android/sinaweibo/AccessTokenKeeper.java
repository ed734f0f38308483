/*
 * Stores an OAuth2 access token as two entries in a private SharedPreferences file: the token text
 * and the absolute expiry time in milliseconds. Reading rebuilds the token by turning that expiry
 * back into seconds remaining.
 */
package com.zalvanor.android.sinaweibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * 保存、读取新浪微博的令牌（SharedPreferences）
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "sinaweibo_token";

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE).edit();
		editor.putString("token", token.getToken());
		editor.putLong("expiresTime", token.getExpiresTime());
		// commit writes synchronously and returns only after the file is saved.
		editor.commit();
	}

	/**
	 * 没有保存过令牌时，返回一个空的、已过期的令牌，不返回 null
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// 令牌只能按剩余秒数构造
		long expiresIn = (pref.getLong("expiresTime", 0) - System.currentTimeMillis()) / 1000;
		return new Oauth2AccessToken(pref.getString("token", ""), String.valueOf(expiresIn));
	}
}
