/*
 * Service that runs one action per start request and answers by broadcast. onStart reads the
 * action code, the reply's broadcast action and an optional return flag from the Intent extras. It
 * then dispatches to a do* helper, which builds a fresh ADCAction subclass with this service as
 * Context and throws when the action's returnCode is not 0. Either way a reply Bundle with
 * returnCode 0 or -1 is broadcast, the service stops itself, and onDestroy ends the process.
 */
package com.zalvanor.android.adc32;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.mivizo.android.common.MyLog;

/**
 * 联网服务
 */
public class ActionService extends Service {
	// -------------------------Action常量-------------------------
	public static final int DEFAULT_RETURN_FLAG = -999999;// 默认返回标记
	/**
	 * Action codes are read from KEY_ACTION_CODE in onStart. A code not listed here matches no
	 * case, so no action runs, yet the success reply with returnCode 0 is still broadcast.
	 */
	public static final int LOGIN_IN_ACTION = 1;// 登录
	public static final int LOGIN_OUT_ACTION = 2;// 退出
	public static final int REGISTER_ACTION = 3;// 注册
	public static final int QUERY_EBOOK_ACTION = 4;// 查询电子书
	public static final int QUERY_REVIEW_ACTION = 5;// 查询电子书评论
	public static final int ADD_REVIEW_ACTION = 6;// 评论电子书
	public static final int BUY_EBOOK_ACTION = 7;// 购买电子书
	public static final int ADD_DOWNLOAD_EBOOK_ACTION = 8;// 提交下载电子书
	public static final int RESTART_DOWNLOAD_EBOOK_ACTION = 9;// 继续下载电子书
	public static final int PAUSE_DOWNLOAD_EBOOK_ACTION = 10;// 停止下载电子书
	public static final int START_DOWNLOAD_EBOOK_ACTION = 11;// 开始下载电子书
	public static final int UPDATE_USER_ACTION = 12;// 修改用户信息
	public static final int QUERY_ONE_EBOOK_ACTION = 13;// 查询单本电子书
	public static final int HOME_DATATOTAL_REQUEST_ACTION = 14;// 获取主页数据
	public static final int HOME_SUBDATA_REQUEST_ACTION = 15;// 获取主页数据

	// -------------------------------------------------------------

	// -------------------返回数据标记常量-------------------------
	public static final String KEY_ACTION_CODE = "actionCode";// 动作编码
	/**
	 * These keys serve both the request extras and the reply Bundle. actionCode and returnFlag are
	 * echoed back, returnMessage is set only on failure, and permision names the broadcast action
	 * for the reply.
	 */
	public static final String KEY_RETURN_FLAG = "returnFlag";// 返回数据标记
	public static final String KEY_RETURN_CODE = "returnCode";// 返回编码
	public static final String KEY_RETURN_MESSAGE = "returnMessage";// 返回消息
	public static final String KEY_PERMISIION = "permision";// 返回广播地址

	// --------------------------------------------------------------

	// ------------------广播权限常量----------------------------
	public final static java.lang.String Permisiion_UserLoginActivity = "zalvanor.permission.UserLoginActivity";// 用户登录界面
	/**
	 * Each of these strings is used as the reply broadcast's Intent action when a caller passes it
	 * under KEY_PERMISIION.
	 */
	public final static java.lang.String Permisiion_UserRegisteActivity = "zalvanor.permission.UserRegisteActivity";// 用户注册界面
	public final static java.lang.String Permisiion_SendReview = "zalvanor.permission.SendReview";// 提交评论界面
	public final static java.lang.String Permisiion_FlushReviewList = "zalvanor.permission.FlushReviewList";// 刷新评论列表
	public final static java.lang.String Permisiion_AccountActivity = "zalvanor.permission.AccountActivity";// 账户界面
	public final static java.lang.String Permisiion_AccountUIActivity = "zalvanor.permission.AccountUIActivity";// 账户编辑界面
	public final static java.lang.String Permisiion_GuiderActivity = "zalvanor.permission.GuiderActivity";//导航界面
	public final static java.lang.String Permisiion_GroupScaleActivityWidget = "zalvanor.permission.GroupScaleActivityWidget";// 报刊精选界面
	public final static java.lang.String Permisiion_GroupShopActivityWidget = "zalvanor.permission.GroupShopActivityWidget";// 报刊商店界面
	public final static java.lang.String Permisiion_GroupRankingActivityWidget = "zalvanor.permission.GroupRankingActivityWidget";// 报刊排行榜界面
	public final static java.lang.String Permisiion_GroupSortActivityWidget = "zalvanor.permission.GroupSortActivityWidget";// 报刊分类界面
	public final static java.lang.String Permisiion_ReaderBookShelfActivityWidget = "zalvanor.permission.ReaderBookShelfActivityWidget";
	public final static java.lang.String Permisiion_ReaderSpaceTableActivityWidget = "zalvanor.permission.ReaderSpaceTableActivity";
	public final static java.lang.String Permisiion_PublisherShopActivityWidget = "zalvanor.permission.PublisherShopActivityWidget";// 报刊商店界面

	// --------------------------------------------------------------

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind, so requests arrive only through startService.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onStart(Intent intent, int startId) {
		// The Intent must carry extras, since getExtras() returns null otherwise and the reads
		// below run outside the try.
		super.onStart(intent, startId);
		Bundle bd = intent.getExtras();
		int actionCode = bd.getInt(KEY_ACTION_CODE);// 获取动作编码
		String permission = bd.getString(KEY_PERMISIION);// 获取广播地址
		// flag keeps DEFAULT_RETURN_FLAG unless the caller supplied returnFlag, and it is echoed
		// unchanged in both the success and the failure reply.
		int flag=DEFAULT_RETURN_FLAG;
		if(bd.containsKey(KEY_RETURN_FLAG))
			flag = bd.getInt(KEY_RETURN_FLAG);// 获取返回标志,默认为-999999
		// Each do* helper returns normally only when its action's returnCode is 0. Reaching the
		// success block therefore means the action succeeded or the code matched no case.
		try {
			switch (actionCode) {
			case LOGIN_IN_ACTION:
				doLoginin(bd);// 登录
				break;
			case LOGIN_OUT_ACTION:
				doLoginout(bd);// 注销
				break;
			case REGISTER_ACTION:
				doRegister(bd);// 注册
				break;
			case QUERY_EBOOK_ACTION:
				doQueryEbook(bd);// 查询电子书
				break;
			case QUERY_REVIEW_ACTION:
				doQueryReview(bd);// 查询电子书评论
				break;
			case ADD_REVIEW_ACTION:
				doAddReview(bd);// 评论
				break;
			case BUY_EBOOK_ACTION:
				doBuyEbook(bd);// 购买电子书
				break;
			case ADD_DOWNLOAD_EBOOK_ACTION:
				doAddDownloadEbook(bd);// 提交下载电子书
				break;
			case RESTART_DOWNLOAD_EBOOK_ACTION:
				doReStartDownloadEbook(bd);// 继续下载电子书
				break;
			case PAUSE_DOWNLOAD_EBOOK_ACTION:
				doPauseDownloadEbook(bd);// 停止下载电子书
				break;
			case START_DOWNLOAD_EBOOK_ACTION:
				doStartDownloadEbook(bd);// 开始下载电子书
				break;
			case UPDATE_USER_ACTION:
				doUpdateUser(bd);
				break;
			case QUERY_ONE_EBOOK_ACTION:
				doQueryOneEbook(bd);
				break;
			case HOME_DATATOTAL_REQUEST_ACTION:
				doRequestDataTotal(bd);
				break;
			case HOME_SUBDATA_REQUEST_ACTION:
				doRequestSubData(bd);
				break;
			}
			// The success reply carries only returnCode 0 and the echoed actionCode and flag; no
			// message or action data travels in it.
			Bundle result = new Bundle();
			result.putInt(KEY_RETURN_CODE, 0);
			result.putInt(KEY_ACTION_CODE, actionCode);
			// Both branches put the value flag already holds, for example -999999 stays -999999
			// and a caller's 7 is put as 7.
			if(flag==DEFAULT_RETURN_FLAG)
				result.putInt(KEY_RETURN_FLAG, DEFAULT_RETURN_FLAG);
			else
				result.putInt(KEY_RETURN_FLAG, flag);
			sendBroadcast(permission, result);
			MyLog.i("ActionService", "返回正确信息 0 actionCode="
					+ actionCode + " | permission=" + permission);
		} catch (Exception e) {
			// Any exception from a helper, including a wrapped nonzero returnCode, lands here.
			// Appending "" to e.getMessage() turns a null message into the text "null".
			Bundle result = new Bundle();
			result.putInt(KEY_RETURN_CODE, -1);
			result.putInt(KEY_ACTION_CODE, actionCode);
			if(flag==DEFAULT_RETURN_FLAG)
				result.putInt(KEY_RETURN_FLAG, DEFAULT_RETURN_FLAG);
			else
				result.putInt(KEY_RETURN_FLAG, flag);
			result.putString(KEY_RETURN_MESSAGE, e.getMessage() + "");
			sendBroadcast(permission, result);
			MyLog.e("ActionService", "返回错误信息 -1 actionCode="
					+ actionCode + " | permission=" + permission);
		} finally {
			// Runs after either reply is sent, so every start request ends with a stop request for
			// this service.
			stopSelf();
		}

	}

	/**
	 * 获取主页数据
	 */
	private void doRequestDataTotal(Bundle params) throws Exception {
		// Every do* helper below follows this shape: a new action bound to this service, doAction
		// on the request Bundle, then an exception carrying returnMessage when returnCode is not
		// 0. onStart turns that exception into the failure broadcast.
		HomeDataTotalAction hamodel = new HomeDataTotalAction(this);
		ActionResult result = hamodel.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}
	}
	/**
	 * 获取主页子数据
	 */
	private void doRequestSubData(Bundle params)  throws Exception {
		HomeDataSubBookAction hamodel = new HomeDataSubBookAction(this);
		ActionResult result = hamodel.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage); 
		}
	}  
	/**
	 *  查询单本电子书
	 * @param params
	 * @throws Exception
	 */
	private void doQueryOneEbook(Bundle params)  throws Exception {
		QueryOneEbookAction queryebookmodel = new QueryOneEbookAction(this);
		ActionResult result = queryebookmodel.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}
	}

	private void doUpdateUser(Bundle params) throws Exception {
		UpdateUserInfoAction updateusermodel = new UpdateUserInfoAction(this);
		ActionResult result = updateusermodel.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}
	}

	/**
	 * 登录
	 * 
	 * @param params
	 * @throws Exception
	 */
	private void doLoginin(Bundle params) throws Exception {
		LogininAction loginmodel = new LogininAction(this);
		ActionResult result = loginmodel.doAction(params);

		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}

	}

	/**
	 * 注销
	 * 
	 * @param params
	 * @throws Exception
	 */
	private void doLoginout(Bundle params) throws Exception {
		LoginoutAction loginmodel = new LoginoutAction(this);
		ActionResult result = loginmodel.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}
	}

	/**
	 * 注册
	 * 
	 * @param params
	 * @throws Exception
	 */
	private void doRegister(Bundle params) throws Exception {
		RegisterAction loginmodel = new RegisterAction(this);
		ActionResult result = loginmodel.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}
	}

	/**
	 * 查询电子书
	 * 
	 * @param params
	 * @throws Exception
	 */
	private void doQueryEbook(Bundle params) throws Exception {
		QueryEbookAction queryebookmodel = new QueryEbookAction(this);
		ActionResult result = queryebookmodel.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}
	}

	/**
	 * 查询电子书评论
	 * 
	 * @param params
	 * @throws Exception
	 */
	private void doQueryReview(Bundle params) throws Exception {
		QueryReviewAction queryreviewmodel = new QueryReviewAction(this);
		ActionResult result = queryreviewmodel.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}
	}

	/**
	 * 评论电子书
	 * 
	 * @param params
	 * @throws Exception
	 */
	private void doAddReview(Bundle params) throws Exception {
		// AddReviewAction copies the server's return code, so a nonzero server code arrives here
		// with the text SocketHandler.getResultMessage gave for it.
		AddReviewAction addreviewmodel = new AddReviewAction(this);
		ActionResult result = addreviewmodel.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}
	}

	/**
	 * 购买电子书
	 * 
	 * @param params
	 * @throws Exception
	 */
	private void doBuyEbook(Bundle params) throws Exception {
		BuyEbookAction buyebookmodel = new BuyEbookAction(this);
		ActionResult result = buyebookmodel.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}
	}

	/**
	 * 增加下载电子书任务
	 * 
	 * @param params
	 * @throws Exception
	 */
	private void doAddDownloadEbook(Bundle params) throws Exception {
		// AddDownloadEbookTaskAction sets returnCode 0 only after inserting a new row, so an
		// ebookId already queued comes back with returnCode -1 and its message.
		AddDownloadEbookTaskAction adddownloademodel = new AddDownloadEbookTaskAction(
				this);
		ActionResult result = adddownloademodel.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}
	}

	/**
	 * 停止下载电子书任务
	 * 
	 * @param params
	 * @throws Exception
	 */
	private void doPauseDownloadEbook(Bundle params) throws Exception {
		PauseDownloadEbookAction pausedownloadebookmodel = new PauseDownloadEbookAction(
				this);
		ActionResult result = pausedownloadebookmodel.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}
	}

	/**
	 * 继续下载电子书任务
	 * 
	 * @param params
	 * @throws Exception
	 */
	private void doReStartDownloadEbook(Bundle params) throws Exception {
		// Same shape as the other helpers; the action runs on the request Bundle and a nonzero
		// returnCode becomes the failure broadcast.
		ReStartDownloadEbookTaskAction worker = new ReStartDownloadEbookTaskAction(
				this);
		ActionResult result = worker.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}
	}

	/**
	 * 开始下载电子书任务
	 * 
	 * @param params
	 * @throws Exception
	 */
	private void doStartDownloadEbook(Bundle params) throws Exception {
		StartDownloadEbookAction worker = new StartDownloadEbookAction(this);
		ActionResult result = worker.doAction(params);
		if (result.returnCode != 0) {
			throw new Exception(result.returnMessage);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// System.exit(0) ends the whole process this service runs in, and destruction follows the
		// stopSelf() of each request, so anything else in that process ends with it.
		System.exit(0);
	}

	/**
	 * 发送广播
	 * 
	 * @param permision
	 * @param params
	 */
	private void sendBroadcast(String permision, Bundle params) {
		// The action string comes from the caller's permision extra. When params is null the
		// broadcast goes out without extras.
		Intent intent = new Intent();
		intent.setAction(permision);
		if (params != null)
			intent.putExtras(params);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.sendBroadcast(intent);
	}

}
