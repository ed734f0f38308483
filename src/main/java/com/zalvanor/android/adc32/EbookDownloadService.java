/*
 * Runs a background loop that, every ten seconds while external storage is mounted, checks that a
 * network is available and the server answers, then reads the oldest pending row of
 * T_Reader_Space_Download (status 0 or 1, ordered by request time) and hands its fields in a
 * Bundle to RunDownloadEbookAction. Each run of the loop ends by starting a new AnsyThread, until
 * onDestroy sets the volatile stopped flag. A static wake lock is created in onCreate; show
 * acquires or releases it from the isLock row in Basic_Params, and noShow releases it when no task
 * is pending. isDownLoad reads the gPermit row only when the mobile state last recorded by the
 * loop is connected or connecting.
 */
package com.zalvanor.android.adc32;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.NetStatus;
import com.mivizo.android.common.SocketHandler;
import com.mivizo.android.thread.AnsyThread;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.Map;

/**
 * 该服务用于自动执行下载电子书操作
 */
public class EbookDownloadService extends Service {
	private static PowerManager.WakeLock wakeLock = null;
	private static ConnectivityManager conMag = null;
	/**
	 * Last mobile network state recorded by the timer loop and read by isDownLoad; it stays null
	 * until the first successful read.
	 */
	private static NetworkInfo.State networkState = null;
	private AnsyThread thread = null;
	/**
	 * Only the stored values "0" and "1" change this flag; any other stored value keeps the
	 * previous setting.
	 */
	private boolean isAutoLock = true;
	private boolean isdownload = true;
	private DBFactory sysFactory = null;
	/**
	 * Volatile because onDestroy writes it on the main thread while the worker thread reads it
	 * after each sleep.
	 */
	private volatile boolean stopped = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service only runs while started.
		return null;
	}

	public void onCreate() {
		super.onCreate();
		// 设置自动休眠状态；
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "My Lock");
		// Not reference-counted, so one release undoes any number of earlier acquires.
		wakeLock.setReferenceCounted(false);
		startTimer();
	}

	/**
	 * 设置锁定，阻止屏幕自动休眠
	 */
	public void show() {
		try {
			sysFactory = new DBFactory(SDCardUtil.SYSTEM_DATA);
			// 获取手机锁定屏幕状态
			String lockSql = "select _Value from Basic_Params where _ID='isLock'";
			Map<String, Object> lockMap = sysFactory.queryMap(lockSql);
			// The row is looked up under the upper-case key _VALUE, although the query names the
			// column _Value.
			if (lockMap != null && null != lockMap.get("_VALUE")) {
				if ("0".equals(lockMap.get("_VALUE"))) {
					isAutoLock = false;
				} else if ("1".equals(lockMap.get("_VALUE"))) {
					isAutoLock = true;
				}
			} else {
				// 在基本信息表插入手机的默认状态
				String lockInsert = "insert into Basic_Params(_ID,_Value) values ('isLock','0')";
				sysFactory.executeUpdate(lockInsert);
			}
			// isAutoLock false means the screen is kept awake.
			if(wakeLock != null && !isAutoLock){
				wakeLock.acquire(); // 根据锁定状态设置手机锁定屏幕程序
			}else{
				wakeLock.release();
			}
			sysFactory.close();
			sysFactory = null;
		} catch (Exception e) {
			sysFactory.close();
			sysFactory = null;
		}
	}
	
	/**
	 * 释放唤醒锁，允许屏幕自动休眠
	 */
	public void noShow(){
		if (wakeLock != null){
			wakeLock.release();
		}
	}

	/**
	 * 开启定时器，每10秒执行一次下载电子书操作
	 */
	private void startTimer() {
		thread = new AnsyThread() {

			public void run() {
				// Without mounted storage the whole download step is skipped, but the sleep and
				// the re-arm below still run.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// 获取网络连接状态
					conMag = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					try {
						// If reading the mobile state throws, networkState keeps its previous
						// value.
						networkState = conMag.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 执行下载电子书操作
						DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
						dbFactory.DebugAble = false;
						try {
							MyLog.d("download", "doDownloadTask");
							// netOk becomes true only after both the availability check and the
							// server probe pass, and false only when no interface is available; a
							// failed probe leaves it unchanged.
							if(EbookDownloadService.checkNetworkConnection(getApplicationContext()))
							{
								MyLog.d("download", "checkNetworkConnection");
								if(SocketHandler.testConnection())
								{
									MyLog.d("download", "testConnection");
									NetStatus.netOk = true;
									//执行下载任务
									String sqlTask = "select _ID,_PackageCount,_RecieveCount,_FileLength,_ReaderId from T_Reader_Space_Download ";
									sqlTask += " where _Status in (0,1) order by _RequestTime ";
									// The result is a single map, so at most one task, the oldest
									// by _RequestTime, is handled per tick.
									Map<String, Object> task = dbFactory.queryMap(sqlTask);
									MyLog.d("download", "task = " + task);
									if(null != task){
										// Columns come back as strings; a missing or non-numeric
										// value throws, and the catch below closes the database.
										int _Id = Integer.parseInt((String)task.get("_ID"));
										int _packageCount = Integer.parseInt((String)task.get("_PACKAGECOUNT"));
										int _recieveCount = Integer.parseInt((String)task.get("_RECIEVECOUNT"));
										int _fileLength = Integer.parseInt((String)task.get("_FILELENGTH"));
										String readerId = (String)task.get("_READERID");
										Bundle bundle = new Bundle();
										bundle.putInt("ebookId", _Id);
										bundle.putInt("packageCount", _packageCount);
										bundle.putInt("recieveCount", _recieveCount);
										bundle.putInt("fileLength", _fileLength);
										bundle.putString("readerId", readerId);
										RunDownloadEbookAction action = new RunDownloadEbookAction(EbookDownloadService.this);
										action.doAction(bundle);
									}else{
										// With no pending task the wake lock is released.
										noShow();
									}
								}
							}else{
								NetStatus.netOk = false;
							}
							dbFactory.close();
						} catch (Exception e) {
							dbFactory.close();
							MyLog.e("EbookDownloadService", Log.getStackTraceString(e));
						}
				}
				try {
					// The thread sleeps ten seconds and then starts a fresh thread instead of
					// looping, so each thread ends after one tick.
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// After onDestroy the current tick still finishes its sleep, but no new thread is
				// started.
				if (!stopped) {
					startTimer();
				}
			}
		};
		thread.start();
	}

	/**
	 * 
	 * @return 是否允许下载电子书
	 */
	public boolean isDownLoad() {
		try {
			// When mobile is not connected or connecting, downloading is allowed whatever gPermit
			// says.
			if (networkState == NetworkInfo.State.CONNECTED || networkState == NetworkInfo.State.CONNECTING) {
				sysFactory = new DBFactory(SDCardUtil.SYSTEM_DATA);
				// 获取电子书下载权限
				String gSql = "select _Value from Basic_Params where _ID='gPermit'";
				Map<String, Object> gMap = sysFactory.queryMap(gSql);
				if (gMap != null && null != gMap.get("_VALUE")) {
					if ("0".equals(gMap.get("_VALUE"))) {
						isdownload = false;
					} else if ("1".equals(gMap.get("_VALUE"))) {
						isdownload = true;
					}
				} else {
					// 在基本信息表插入权限的默认状态
					String gInsert = "insert into Basic_Params(_ID,_Value) values ('gPermit','0')";
					sysFactory.executeUpdate(gInsert);
				}
				sysFactory.close();
				sysFactory = null;
			} else {
				// 移动网络未连接时允许自动下载
				isdownload = true;
			}
		} catch (Exception e) {
			if(sysFactory != null){
				sysFactory.close();
				sysFactory = null;
			}
			e.printStackTrace();
		}
		return isdownload;
	}
	
	private void doDownloadTask()
	{
		DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		dbFactory.DebugAble = false;
		try {
			MyLog.d("download", "doDownloadTask");
			if(EbookDownloadService.checkNetworkConnection(getApplicationContext()))
			{
				MyLog.d("download", "checkNetworkConnection");
				if(SocketHandler.testConnection())
				{
					MyLog.d("download", "testConnection");
					NetStatus.netOk = true;
					//执行下载任务
					String sqlTask = "select _ID,_PackageCount,_RecieveCount,_FileLength,_ReaderId from T_Reader_Space_Download ";
					sqlTask += " where _Status in (0,1) order by _RequestTime ";
					Map<String, Object> task = dbFactory.queryMap(sqlTask);
					MyLog.d("download", "task = " + task);
					if(null != task){
						int _Id = Integer.parseInt((String)task.get("_ID"));
						int _packageCount = Integer.parseInt((String)task.get("_PACKAGECOUNT"));
						int _recieveCount = Integer.parseInt((String)task.get("_RECIEVECOUNT"));
						int _fileLength = Integer.parseInt((String)task.get("_FILELENGTH"));
						String readerId = (String)task.get("_READERID");
						Bundle bundle = new Bundle();
						bundle.putInt("ebookId", _Id);
						bundle.putInt("packageCount", _packageCount);
						bundle.putInt("recieveCount", _recieveCount);
						bundle.putInt("fileLength", _fileLength);
						bundle.putString("readerId", readerId);
						RunDownloadEbookAction action = new RunDownloadEbookAction(EbookDownloadService.this);
						action.doAction(bundle);
					}else{
						noShow();
					}
				}
			}else{
				NetStatus.netOk = false;
			}
			dbFactory.close();
		} catch (Exception e) {
			dbFactory.close();
			MyLog.e("EbookDownloadService", Log.getStackTraceString(e));
		}
	}
	
	/**
	 * 判断当前网络是否有连接
	 * @param context
	 * @return
	 */
	public static boolean checkNetworkConnection(Context context){
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // True if either wifi or mobile reports that connectivity is possible, which is not the
        // same as being connected.
        if((wifi.isAvailable() || mobile.isAvailable())){
        	return true;
        }
        return false;
   }
	
	public void onDestroy() {
		// Only the flag is set; the worker notices it after its current sleep.
		stopped = true;
		super.onDestroy();
	}
}
