/*
 * Base for the app's actions. Each subclass implements doAction on a request Bundle and fills the
 * shared actionResult, which the constructor creates once per instance, so one instance carries
 * one result. Subclasses use the stored Context through the helpers here: a local database handle
 * under the SD-card app folder, starting activities and services, sending broadcasts, and checking
 * the process list for a named service process.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 调用接口封装类
 */
public abstract class ADCAction {
	/**
	 * Created in the constructor and returned by every do*Action method here. Subclasses set
	 * returnCode and returnMessage on it, so a reused instance keeps earlier values.
	 */
	public ActionResult actionResult = null;// 返回结果
	public SDCardUtil sdu = null;
	private Context context = null;
	public ADCAction(Context context) {
		actionResult = new ActionResult();
		this.context = context;
		sdu = new SDCardUtil();
	}

	/**
	 * Runs the ps command and scans its output line by line. Returns true as soon as one line
	 * contains both the package name and ':' plus the service's simple class name. On any
	 * exception the stream and process are released and the value found so far is returned.
	 */
	public boolean isProcessExist(Class<?> serviceClass) {

		Process process = null;
		DataInputStream dis = null;
		String temp = null;
		boolean isWorked = false;

		try {

		String serviceName = ":" + serviceClass.getSimpleName();
		String packageName = context.getPackageName();

		process = Runtime.getRuntime().exec("ps");
		dis = new DataInputStream(process.getInputStream());
		
			while ((temp = dis.readLine()) != null) {
				if (temp.indexOf(packageName) > -1) {
					if (temp.indexOf(serviceName) > -1) {
						isWorked = true;
						break;
					}
				}
			}

			dis.close();
			process.destroy();
			return isWorked;

		} catch (Exception e) {

			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e1) {
				}
			}
			if (process != null) {
				process.destroy();
			}
			return isWorked;
		}

	}

	/**
	 * These default bodies return actionResult untouched (returnCode -1), so a subclass overrides
	 * only the ones it supports.
	 */
	public ActionResult doLoadMoreBookAction(Bundle params, int type,
			int startIndex) {
		return actionResult;
	}

	public ActionResult doSearchAction(Bundle params, String keyword, int sortId) {
		return actionResult;
	}

	public ActionResult doSortAction(Bundle params, int type, int sortId) {
		return actionResult;
	}

	public abstract ActionResult doAction(Bundle params);

	/**
	 * 返回本地数据存储类实例
	 */
	public DBFactory getDBFactory() {
		// Each call builds a new DBFactory on the data file under SDCardUtil.APP_FORDER_PATH, and
		// the caller closes it, as AddDownloadEbookTaskAction does on both of its paths.
		return new DBFactory(SDCardUtil.APP_FORDER_PATH
				+ "/data/ebook2.data");
	}

	public Context getContext() {
		return context;
	}

	public void startActivityProcess(Class<?> activity, Bundle params) {
		Intent intent = new Intent();
		if (params != null) {
			intent.putExtras(params);
		}
		intent.setClass(context, activity);
		// FLAG_ACTIVITY_NEW_TASK lets an activity start from a non-activity Context such as a
		// Service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void startServiceProcess(Class<?> service, Bundle params) {
		Intent intent = new Intent();

		if (params != null) {
			intent.putExtras(params);
		}

		intent.setClass(context, service);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(intent);
	}

	public void sendBroadcast(String permision, Bundle params) {
		Intent intent = new Intent();
		intent.setAction(permision);
		if (params != null)
			intent.putExtras(params);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.context.sendBroadcast(intent);
	}
}
