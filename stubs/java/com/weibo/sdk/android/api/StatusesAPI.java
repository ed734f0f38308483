// A stand-in for the Sina Weibo SDK (com.weibo.sdk.android), which can't be had here: there is no service
// to post to, so a post with a valid token and some text is answered with the status it makes.
package com.weibo.sdk.android.api;

import java.io.File;

import org.json.JSONObject;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class StatusesAPI {
	private final Oauth2AccessToken token;

	public StatusesAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	/** Posts status with the picture at imgPath, at latitude lat and longitude lon. */
	public void upload(String status, String imgPath, String lat, String lon, RequestListener listener) {
		if (!new File(imgPath).isFile()) {
			listener.onError(new WeiboException("no picture at " + imgPath));
			return;
		}
		post(status, imgPath, lat, lon, listener);
	}

	/** Posts status at latitude lat and longitude lon. */
	public void update(String status, String lat, String lon, RequestListener listener) {
		post(status, null, lat, lon, listener);
	}

	private void post(String status, String imgPath, String lat, String lon, RequestListener listener) {
		if (token == null || !token.isSessionValid()) {
			listener.onError(new WeiboException("the access token is empty or out of date"));
		} else if (status == null || status.length() == 0) {
			listener.onError(new WeiboException("the status is empty"));
		} else {
			listener.onComplete("{\"created_at\":" + System.currentTimeMillis()
					+ ",\"text\":" + JSONObject.quote(status)
					+ ",\"geo\":[" + JSONObject.quote(lat) + "," + JSONObject.quote(lon) + "]"
					+ (imgPath == null ? "" : ",\"pic\":" + JSONObject.quote(new File(imgPath).getName()))
					+ "}");
		}
	}
}
