/*
 * Downloads an update package in the background and reports its progress in the status bar.
 * onStart reads the version and URL extras and names the file after the URL's last path segment.
 * It then starts MyAsyncTask and posts notification 0. The task streams the body into the app's
 * downloads/apk folder and sends progress and completion to handler as UPDATE and ISOK messages.
 * UPDATE rewrites notification 0 with the percentage, and ISOK calls downLoadOver, which replaces
 * it with notification 1; tapping that opens the file in the package installer.
 */
package com.zalvanor.android.adc32;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateVersionService extends Service {

	/**
	 * File name taken from the download URL. downLoadOver rebuilds the saved file's path from it,
	 * so it must match the name MyAsyncTask wrote.
	 */
	private String apkName;
	
	/**
	 * Message codes for handler: UPDATE carries a percentage in arg1, and ISOK signals a finished
	 * download.
	 */
	private final int UPDATE = 1;
	private final int ISOK = 2;

	private String newVersion = "";
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try{
			Bundle bundle = intent.getExtras();
			newVersion = bundle.getString("newVersion");
			String urlForDownLoadApk = bundle.getString("url");
			String[] splitArray = urlForDownLoadApk.split("/");
			apkName = splitArray[splitArray.length - 1];
			newVersionText = getString(R.string.updateVersion_title3);
			MyLog.d("UpdateVersionService","更新服务里传值newVersion=" + newVersion);
			MyLog.d("UpdateVersionService","更新服务里传值url=" + urlForDownLoadApk);
			MyLog.d("UpdateVersionService","更新服务里传值apkName=" + apkName);
			// The task starts before showNotifiCation runs. This method and handler both run on
			// the main thread, so nm and n are set before any progress message is handled.
			new MyAsyncTask().execute(urlForDownLoadApk, apkName, null);
			showNotifiCation();
			
		}catch(Exception e){
			// A missing bundle or URL extra ends here with only a stack trace, before any download
			// starts.
			e.printStackTrace();
		}
	}

	/**
	 * Notification state shared by showNotifiCation, handler and downLoadOver. handler reuses n
	 * and pi from showNotifiCation for every progress update.
	 */
	private NotificationManager nm;
	private Notification n;
	private CharSequence contentTitle;
	private CharSequence contentText;
	private PendingIntent pi;
	private String newVersionText;
	private void showNotifiCation() {
		try {
			/* 获取NotificationManager实例 */
			nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			/* 实例化Notification */
			n = new Notification(android.R.drawable.stat_sys_download,
					newVersionText + newVersion + getString(R.string.updateVersion_content_start),
					System.currentTimeMillis());
			/* 设置通知的事件消息 */
			contentTitle = getString(R.string.updateVersion_title3) + newVersion;
			contentText = getString(R.string.updateVersion_content_ing);
			/* 设置PendingIntent */
			Intent notificationIntent = new Intent();
			// Wraps an intent that names no activity, so the in-progress notification gets a
			// content intent with no target.
			pi = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			n.setLatestEventInfo(this, contentTitle, contentText, pi);
			/* 更新Notification */
			nm.notify(0, n);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Runs the download off the main thread. params are the URL string and the file name. progress
	 * counts bytes written and size is the server's content length. failed marks an IOException so
	 * that onPostExecute skips the completion message.
	 */
	class MyAsyncTask extends AsyncTask<Object, Object, Object> {
		String apkName;
		int progress = 0;
		int size = 0;
		boolean failed = false;
		@Override
		protected Object doInBackground(Object... params) {
			InputStream is = null;
			FileOutputStream fos = null;
			byte[] buffer = new byte[1024];
			try{
				URL urlForDownload = new URL((String) params[0]);
				String apkname = (String) params[1];
				URLConnection conn = urlForDownload.openConnection();
				conn.connect();
				is = conn.getInputStream();
				// Content length reported by the server. It is the divisor for the percentage
				// below.
				size = conn.getContentLength();
				File downloadApkDir = new File(SDCardUtil.APP_FORDER_PATH + "/downloads/apk/");
				if (!downloadApkDir.exists()) {
					downloadApkDir.mkdirs();
				}
				File file = new File(SDCardUtil.APP_FORDER_PATH + "/downloads/apk/" + apkname);
				if (!file.exists()) {
					file.createNewFile();
				}
				int flg = 0;
				int i = 0;
				fos = new FileOutputStream(file);
				// 进度每增加10%才发布一次
				int current = 0;
				// Reads until end of stream. current is the next 10% step and rises by 10 after
				// each publish. With size 2048 and full 1024-byte reads, the first read gives 50%
				// (published, current becomes 10) and the second gives 100% (published, current
				// becomes 20).
				do{
					i = is.read(buffer);
					if(i == -1) break;
					fos.write(buffer,0,i);
					progress += i;
					flg = progress * 100 / size ;
					if(flg >= current){
						publishProgress(flg);
						current += 10;
					}
				}while(true);
			}catch(IOException e){
				failed = true;
				e.printStackTrace();
			}finally{
				try{
					// The streams are closed only when both were opened.
					if(is != null && fos != null){
						is.close();
						fos.close();
					}
				}catch(IOException e){
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread after the progress updates, so handler receives the
			// percentages before this completion message.
			if (!failed) {
				handler.sendEmptyMessage(ISOK);
			}
		}
		@Override
		protected void onProgressUpdate(Object... values) {
			try{
				Message msg = handler.obtainMessage();
				msg.what = UPDATE;
				// Unboxes the Integer percentage published by doInBackground.
				msg.arg1 = (Integer) values[0];
				handler.sendMessage(msg);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		
		
	}
		/**
		 * Created when the service is constructed on the main thread, so handleMessage runs there
		 * alongside the code that sets the notification fields.
		 */
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try{
					switch (msg.what) {
					case UPDATE:
						MyLog.d("UpdateVersionService", "下载进度=" + msg.arg1);
						// The title becomes the bare title string without the version, and the
						// text shows the latest percentage, such as "40 %".
						contentTitle = newVersionText;
						contentText = msg.arg1 + " %";
						/* 设置通知的事件消息 */
						n.setLatestEventInfo(UpdateVersionService.this,contentTitle,
								contentText, pi);
						/* 更新Notification */
						nm.notify(0, n);
						break;
					case ISOK:
						downLoadOver();
						break;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		private void downLoadOver(){
			try{
				// Same folder as doInBackground, plus the apkName set in onStart. Nothing is shown
				// if the file is missing.
				File updateFile = new File(SDCardUtil.APP_FORDER_PATH+ "/downloads/apk/" + apkName);

				if(updateFile != null&&updateFile.exists()){
					Uri uri = Uri.fromFile(updateFile);
			 
					/* 取消通知 */
					nm.cancel(0);
					/* 更新通知栏 */
					n = new Notification(R.drawable.ic_launcher,newVersionText + newVersion + getString(R.string.updateVersion_content_ok), System.currentTimeMillis());
					/*
					 * 按钮跳转到安装界面
					 */
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// This MIME type makes the view intent open the file in the package installer.
					intent.setDataAndType(uri,"application/vnd.android.package-archive");
			 
					// These locals shadow the fields of the same names, so the fields keep their
					// values from the last progress update.
					CharSequence contentTitle = getString(R.string.updateVersion_title3) + newVersion;
					CharSequence contentText = getString(R.string.updateVersion_content_install);
					/* 设置PendingIntent */
					pi = PendingIntent.getActivity(UpdateVersionService.this,R.string.app_name, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					// Posted under id 1 after id 0 was cancelled. FLAG_UPDATE_CURRENT with request
					// code R.string.app_name makes a repeated completion replace the earlier
					// intent's extras.
					n.setLatestEventInfo(UpdateVersionService.this,
							contentTitle, contentText, pi);
					/* 发出通知 */
					nm.notify(1, n);
					
				}
		
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	
}
