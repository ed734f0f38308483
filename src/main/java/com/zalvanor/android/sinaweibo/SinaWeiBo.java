/*
 * Shares a book's text and cover image to Sina Weibo from the ebook reader, and can also bind an
 * account without posting. setWeiBo must run first, because it stores the activity, the text, the
 * image path and the EditText that showDialog, authorize and the listeners all read. The dialog's
 * OK button calls authorize. If the stored bind status is empty or "未绑定", authorize starts SSO
 * authorization, and AuthDialogListener posts once a token arrives. Otherwise it posts at once
 * with the saved token. Post results come back through the RequestListener methods as a
 * "zalvanor.closereviewdialog" broadcast. bindSinaWeiBo runs a separate authorization that reports
 * through CompleteBindListener.
 */
package com.zalvanor.android.sinaweibo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SinaWeiBo implements RequestListener {
	public static final String REDIRECT_URL = "http://ebook.example/";
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private Weibo mWeibo;// Weibo类
	private SsoHandler mSsoHandler;// 微博授权验证类
	/**
	 * Static and shared. It is replaced by authorize's saved-token branch and by
	 * AuthDialogListener; BindListener uses a local token, so binding leaves this field unchanged.
	 */
	public static Oauth2AccessToken accessToken;// 微博账户信息类
	private static SinaWeiBo sinaWeiBo;
	private String title = "";// 微博标题
	private String imgPath = "";// 微博图片
	private EbookActivity ebookActivity = null;// 电子书阅读类
	private EditText editText = null;// 编辑框
	private CompleteBindListener completeBindListener;

	/**
	 * Creates one shared instance on the first call. Later calls return it, so title and imgPath
	 * carry over between shares until setWeiBo is called again.
	 */
	public static SinaWeiBo getSinaWeiBo() {
		if (sinaWeiBo == null)
			sinaWeiBo = new SinaWeiBo();
		return sinaWeiBo;
	}

	/** 显示对话框时，调用此方法，开始启动微博分享功能 */
	public void setWeiBo(EbookActivity activity, String title, String ebookId) {
		this.title = title;
		ebookActivity = activity;
		editText = new EditText(ebookActivity);
		FileInputStream in = null;
		FileOutputStream out = null;

		try {
			// Built before the null check. A null ebookId yields a path ending in "null", and the
			// check below then sends it to the default image.
			File fileImgCover = new File(SDCardUtil.APP_FORDER_PATH
					+ "/img_cover/" + ebookId);
			if (ebookId == null || "".equals(ebookId)
					|| (!fileImgCover.isFile())) {// 没有本地封面时，使用默认图片
				imgPath = SDCardUtil.APP_FORDER_PATH + "/sina_weibo_default.png";
			} else {// 有本地封面时，将其复制为png文件
				imgPath = SDCardUtil.APP_FORDER_PATH + "/img_cover/" + ebookId;

				File file3 = new File(SDCardUtil.APP_FORDER_PATH + "/sinaweibo/");
				if (!file3.exists())
					file3.mkdirs();
				File fileImg = new File(SDCardUtil.APP_FORDER_PATH
						+ "/sinaweibo/" + ebookId + ".png");

				// Copies only when the png is missing, so an existing copy is reused as is. The
				// copy goes one byte at a time.
				if (!fileImg.exists()) {
					fileImg.createNewFile();
					in = new FileInputStream(imgPath);
					out = new FileOutputStream(fileImg);
					int read;
					while ((read = in.read()) != -1) {
						out.write(read);
					}
				}
				// Reached only after the copy succeeds or when the copy already exists. If the
				// copy throws, imgPath keeps the img_cover path set above.
				imgPath = SDCardUtil.APP_FORDER_PATH + "/sinaweibo/" + ebookId
						+ ".png";
			}
			MyLog.d("xinlangweibo", "imgPath=" + imgPath);
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

	}

	/** 微博分享 */
	public void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ebookActivity);

		builder.setTitle("分享到新浪微博");
		builder.setView(editText);
		// The box starts with the text from setWeiBo; on OK its current text is read back into
		// title, which is what gets posted.
		editText.setText(title);
		// Fixed width of 400 pixels; the height fits the text.
		editText.setLayoutParams(new FrameLayout.LayoutParams(400,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 1.首先判断是否已经绑定新浪微博
				// 2.如果没有绑定新浪微博，则弹出一个绑定新浪微博的界面
				// 3.如果已经绑定，则启动新浪微博分享功能
				title = editText.getText().toString();
				// Reads the edited text before authorizing, so both the direct post and the post
				// after authorization send what the user typed.
				authorize();

				dialog.dismiss();

			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();

	}

	public void authorize() {
		MyLog.d("bind", "SinaWeiBo--authorize()");
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);// 授权Weibo
		try {
			// Stored in a field so that setCallBack can pass activity results to this same
			// handler.
			mSsoHandler = new SsoHandler(ebookActivity, mWeibo);// 验证是否授权过
			String string = readBindStatu(ebookActivity);
			MyLog.d("bind", "SinaWeiBo--authorize()--string=" + string);
			// readBindStatu returns "" when nothing was saved, so the first share goes through
			// authorization. Any other value, such as "绑定", takes the saved-token path.
			if (string.equals("未绑定") || string.equals("")) {
				// 如果返回为空，则需要显示新浪微博授权界面
				mSsoHandler.authorize(new AuthDialogListener());
			} else {
				// 如果绑定新浪微博了，则直接获取令牌信息，进行分享，不再弹出绑定界面
				accessToken = AccessTokenKeeper
						.readAccessToken(ebookActivity);
				MyLog.d("bind", "SinaWeiBo--authorize()--token empty="
						+ TextUtils.isEmpty(accessToken.getToken()));

				StatusesAPI api = new StatusesAPI(accessToken);
				if (!TextUtils.isEmpty(accessToken.getToken())) {
					// Posts with the image when imgPath is set, and text only otherwise. This
					// object receives the result in onComplete or onError.
					if (!TextUtils.isEmpty(imgPath))
						api.upload(title, imgPath, "90.0", "90.0", this);
					else
						api.update(title, "90.0", "90.0", this);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Has no effect until authorize has created the SSO handler.
	 */
	public void setCallBack(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null)
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
	}

	/**
	 * Handles the result of authorization started by authorize. On a valid session it saves the
	 * token and the bound status, then posts the pending title. An empty title only shows a toast.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			// The static token is replaced before the validity check, so an invalid token also
			// overwrites it.
			accessToken = new Oauth2AccessToken(token, expires_in);
			if (accessToken.isSessionValid()) {
				String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
						.format(new java.util.Date(
								accessToken.getExpiresTime()));

				AccessTokenKeeper
						.keepAccessToken(ebookActivity, accessToken);

				// 如果返回值不为空，则需要保存新浪微博绑定状态
				keeyBindStatu(ebookActivity);

				StatusesAPI api = new StatusesAPI(accessToken);
				if (!TextUtils.isEmpty(accessToken.getToken())) {
					if (TextUtils.isEmpty(title)) {
						Toast.makeText(ebookActivity, "请输入内容!",
								Toast.LENGTH_LONG).show();
					} else {
						if (!TextUtils.isEmpty(imgPath)) {
							api.upload(title, imgPath, "90.0", "90.0",
									SinaWeiBo.this);
						} else {
							api.update(title, "90.0", "90.0", SinaWeiBo.this);
						}
					}
				} else {
					Toast.makeText(ebookActivity, "请登录！", Toast.LENGTH_LONG)
							.show();
				}
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(ebookActivity.getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(ebookActivity.getApplicationContext(),
					"Auth cancel", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException arg0) {

		}
	}

	/**
	 * Post succeeded. The broadcast goes out through runOnUiThread with share=1.
	 */
	@Override
	public void onComplete(String response) {
		ebookActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction("zalvanor.closereviewdialog");
				intent.putExtra("share", 1);
				ebookActivity.sendBroadcast(intent);
			}
		});

	}

	@Override
	public void onError(WeiboException e) {
		ebookActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setAction("zalvanor.closereviewdialog");
				// 0 marks a failed post; onIOException sends no broadcast.
				intent.putExtra("share", 0);
				ebookActivity.sendBroadcast(intent);
			}
		});

	}

	@Override
	public void onIOException(IOException arg0) {

	}

	/** 保存绑定情况 */
	private void keeyBindStatu(Context context) {
		SharedPreferences statue = context.getSharedPreferences("wstatue",
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = statue.edit();
		editor.putString("weibostatu", "绑定");
		editor.commit();
	}

	/** 读取绑定情况 */
	private String readBindStatu(Context context) {
		SharedPreferences statue = context.getSharedPreferences("wstatue",
				Context.MODE_APPEND);
		String statu = statue.getString("weibostatu", "");
		return statu;
	}

	/**
	 * Stores any status. authorize treats only "未绑定" or "" as not bound.
	 */
	private void keeyBindStatu(Context context, String status) {
		SharedPreferences statue = context.getSharedPreferences("wstatue",
				Context.MODE_APPEND);
		SharedPreferences.Editor editor = statue.edit();
		editor.putString("weibostatu", status);
		editor.commit();
	}

	/**
	 * Uses Weibo.authorize rather than SsoHandler, so setCallBack plays no part here. Only
	 * ebookActivity is replaced; title and imgPath keep their earlier values.
	 */
	public void bindSinaWeiBo(EbookActivity activity) {
		this.ebookActivity = activity;
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);// 授权Weibo
		try {
			mWeibo.authorize(ebookActivity, new BindListener());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Saves the token and status, shows a toast, then calls completeBindListener.complete(true).
	 * setCompleteBindListener must be called first. Errors and cancels only show toasts and never
	 * call the listener.
	 */
	class BindListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			// A local variable that hides the static field, so the token used for sharing is not
			// replaced here.
			Oauth2AccessToken accessToken = new Oauth2AccessToken(token,
					expires_in);
			if (accessToken.isSessionValid()) {
				AccessTokenKeeper.keepAccessToken(ebookActivity, accessToken);

				// 如果返回值不为空，则需要保存新浪微博绑定状态
				keeyBindStatu(ebookActivity, "绑定");
				Toast.makeText(ebookActivity, "绑定成功", Toast.LENGTH_SHORT).show();
				completeBindListener.complete(true);

				// Runs after success has already been reported to the listener.
				if (TextUtils.isEmpty(accessToken.getToken())) {
					Toast.makeText(ebookActivity, "请登录！", Toast.LENGTH_LONG)
							.show();
				}
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			Toast.makeText(ebookActivity.getApplicationContext(),
					"Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
			Toast.makeText(ebookActivity.getApplicationContext(),
					"Auth cancel", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException arg0) {

		}
	}

	public void setCompleteBindListener(CompleteBindListener listener) {
		this.completeBindListener = listener;
	}

}
