/*
 * Base class for the app's activities. onCreate stores the screen size in static fields and in
 * ShowConstant, derives mTextSizedp from it and installs the main layout, so width, height and the
 * text size are ready before a subclass sets its own content. The rest are shared helpers: alert
 * and confirm boxes, starting activities and services, brightness kept in the "ebookActivity"
 * preferences, and cover bitmaps decoded from the app folder at reduced size. The reader's menu
 * bars and positioned dialogs are attached to globalContainer.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mivizo.android.common.AnimationUtil;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ADCAction;
import com.zalvanor.android.adc32.ActionService;
import com.zalvanor.android.adc32.ServiceManager;
import com.zalvanor.android.ebook55.ConfirmListener;
import com.zalvanor.android.ebook55.EbookMenuView;
import com.zalvanor.android.ebook55.ReviewSubmitDialog;
import com.zalvanor.android.ebook55.WebDialog;
import com.zalvanor.android.epubreader.MenuTopBar;
import com.zalvanor.android.sinaweibo.SinaWeiBo;
import com.zalvanor.android.view.AsynchroLoadImage;
import com.zalvanor.android.view.ShowConstant;

import java.io.File;

/**
 * 所有界面的基类：屏幕尺寸与字号、全局容器、提示与确认框、网络状态、启动界面与服务、
 * 亮度、封面图片，以及阅读器的菜单与对话框
 */
public class EbookActivity extends Activity {

	/** 屏幕宽高（像素） */
	public static int width = 0;
	/**
	 * Static, so each onCreate overwrites the values for every activity.
	 */
	public static int height = 0;

	/** 按屏幕宽度调整的字号 */
	public float mTextSizedp = 16.5f;

	/**
	 * Parent for the reader menu bars; taken from R.layout.main in onCreate.
	 */
	public RelativeLayout globalContainer = null;

	/**
	 * True while the reader menu bars are shown: set in showEbookMenuView, cleared in
	 * removeEbookMenuView.
	 */
	public boolean showAble = false;

	private OnMenuKeyListener onMenuKeyListener = null;

	/**
	 * Non-null exactly while the menus are shown; this decides whether the next showEbookMenuView
	 * call opens or closes them.
	 */
	private EbookMenuView ebookMenuView = null;

	private MenuTopBar menuTopBar = null;

	/**
	 * Preferences file for the brightness values read and written below.
	 */
	private static final String PREFS = "ebookActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;
		ShowConstant.displayWidth = width;
		ShowConstant.displayHeight = height;
		mTextSizedp = ShowConstant.adjustFontSize(ShowConstant.displayWidth, ShowConstant.displayHeight);
		setContentView(R.layout.main);
		globalContainer = (RelativeLayout) findViewById(R.id.globalContainer);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Applies any transition queued in AnimationUtil as this screen is left.
		operateStract();
	}

	public RelativeLayout getGlobalContainer() {
		return globalContainer;
	}

	/**
	 * 切换界面时使用AnimationUtil中设定的过场动画，用后清除
	 */
	public void operateStract() {
		// Both ids zero means no transition was queued.
		if (AnimationUtil.ANIM_IN != 0 || AnimationUtil.ANIM_OUT != 0) {
			overridePendingTransition(AnimationUtil.ANIM_IN, AnimationUtil.ANIM_OUT);
			AnimationUtil.clear();
		}
	}

	public int getDisplayDPI() {
		return getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * 按布局名称生成视图
	 */
	public View inflateView(String layoutName) throws Exception {
		return LayoutInflater.from(this).inflate(RResource.getLayout(layoutName), null);
	}

	public ProgressDialog showProgressDialog(String msg) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(msg);
		// Not cancelable, so the caller must dismiss the returned dialog.
		progressDialog.setCancelable(false);
		progressDialog.show();
		return progressDialog;
	}

	public void alert(String msg) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage(msg).setPositiveButton("确定", null).show();
	}

	public void confirm(String msg, final ConfirmListener listener) {
		// Each button reports its choice through the listener; closing the box with the back key
		// calls neither.
		new AlertDialog.Builder(this).setTitle("提示").setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onConfirmReault(true);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onConfirmReault(false);
					}
				}).show();
	}

	/**
	 * 是否有可用的网络连接
	 */
	public boolean isWiFiActive() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// Any connected active network counts, not only Wi-Fi; no service or no active network
		// gives false.
		return info != null && info.isConnected();
	}

	public void startActivityProcess(Class<?> activity, Bundle params) {
		Intent intent = new Intent(this, activity);
		// Extras are added only when params is non-null.
		if (params != null) {
			intent.putExtras(params);
		}
		startActivity(intent);
	}

	public void startServiceProcess(Class<?> service, Bundle params) {
		Intent intent = new Intent(this, service);
		if (params != null) {
			intent.putExtras(params);
		}
		startService(intent);
	}

	public boolean isProcessExist(Class<?> serviceClass) {
		// The anonymous ADCAction only serves to reach isProcessExist; its doAction returns the
		// inherited actionResult untouched.
		return new ADCAction(this) {
			public com.zalvanor.android.adc32.ActionResult doAction(Bundle params) {
				return actionResult;
			}
		}.isProcessExist(serviceClass);
	}

	/**
	 * 交给空闲的ActionService处理，结果以广播返回（Bundle中actionCode、permision）
	 */
	public void requestServiceAction(Bundle bundle) {
		try {
			// If finding a service throws, the request is only logged and dropped.
			Class<ActionService> service = new ServiceManager(this).getAidlService();
			startServiceProcess(service, bundle);
		} catch (Exception e) {
			MyLog.e("EbookActivity", "没有空闲的服务", e);
		}
	}

	public void setOnMenuKeyListener(OnMenuKeyListener listener) {
		this.onMenuKeyListener = listener;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key goes to the listener and is consumed; other keys, or no listener, fall
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && onMenuKeyListener != null) {
			onMenuKeyListener.onClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*************************** 亮度 ***************************/

	/**
	 * 读者保存的亮度，未保存时为-1
	 */
	public int getBrightNess() {
		return getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("brightness", -1);
	}

	public void saveBrightNess(int brightness) {
		getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("brightness", brightness).commit();
	}

	public void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// A negative value hands control back to the system setting; otherwise 0..255 maps onto
		// 0..1, so 128 gives about 0.502.
		lp.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
				: Float.valueOf(brightness) * (1f / 255f);
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * 打开阅读器前记下系统亮度
	 */
	public void saveDefaultBrightNess() {
		// -1 is stored when the system setting cannot be read; setDefaultBrightNess then releases
		// the override.
		int brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
		getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("defaultBrightness", brightness).commit();
	}

	/**
	 * 恢复打开阅读器前的亮度
	 */
	public void setDefaultBrightNess() {
		// Reads what saveDefaultBrightNess stored; -1, or no saved value, returns the window to
		// the system brightness.
		setBrightness(this, getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("defaultBrightness", -1));
	}

	public int getMaxStreamVolume() {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		return am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/*************************** 图片 ***************************/

	public static int computeSampleSize(BitmapFactory.Options options, int target) {
		return AsynchroLoadImage.computeSampleSize(options, target);
	}

	private Bitmap decodeImage(String path, int target) {
		File file = new File(path);
		if (!file.exists()) {
			// An absent file falls back to default_book.png, decoded without sampling.
			return BitmapFactory.decodeFile(SDCardUtil.APP_FORDER_PATH + "/default_book.png");
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size so the sample size is chosen before any pixels
		// are decoded; the second pass decodes at that reduced size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = computeSampleSize(options, target);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 封面 img_cover/<id>，没有时用default_book.png
	 */
	public Bitmap createBookCoverBitmap(String id) {
		// Target is a third of the screen width and at least 1, so a 1080 px screen gives 360; the
		// variant below uses a quarter, giving 270.
		return decodeImage(SDCardUtil.APP_FORDER_PATH + "/img_cover/" + id, Math.max(1, width / 3));
	}

	public Bitmap createBookCoverBitmap2(String id) {
		return decodeImage(SDCardUtil.APP_FORDER_PATH + "/img_cover/" + id, Math.max(1, width / 4));
	}

	/**
	 * 专题图片 img_zhuanti/<id>
	 */
	public Bitmap createZhuanTiBitmap(String id) {
		String path = SDCardUtil.APP_FORDER_PATH + "/img_zhuanti/" + id;
		// Unlike the covers, an absent file gives null rather than the default image.
		return new File(path).exists() ? decodeImage(path, Math.max(1, width)) : null;
	}

	/*************************** 阅读器 ***************************/

	/**
	 * 显示或收起阅读器的底部菜单与顶部标题栏
	 */
	public void showEbookMenuView(EbookMenuViewListener listener, MenuTopBar.MenuTopBarListener topBarListener,
			String bookName, boolean isMark) {
		// A second call while the menus are shown closes them, so the same call toggles.
		if (ebookMenuView != null) {
			removeEbookMenuView();
			return;
		}
		ebookMenuView = new EbookMenuView(this);
		ebookMenuView.setEbookMenuViewListener(listener);
		// Each bar is full width and 8.3% of the screen height; 1920 px gives 159 px.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, (int) (height * 0.083f));
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		globalContainer.addView(ebookMenuView, lp);
		menuTopBar = new MenuTopBar(this, bookName, isMark);
		menuTopBar.setMenuTopBarListener(topBarListener);
		RelativeLayout.LayoutParams topLp = new RelativeLayout.LayoutParams(width, (int) (height * 0.083f));
		topLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		globalContainer.addView(menuTopBar, topLp);
		showAble = true;
	}

	public void removeEbookMenuView() {
		if (ebookMenuView != null) {
			globalContainer.removeView(ebookMenuView);
			globalContainer.removeView(menuTopBar);
			ebookMenuView = null;
			menuTopBar = null;
		}
		// Cleared even when nothing was shown.
		showAble = false;
	}

	/**
	 * 在(x,y)处以宽w高h显示面板
	 */
	public void showSelfDialog(EbookDialog ebookDialog, int x, int y, int w, int h) {
		Dialog dialog;
		try {
			dialog = new Dialog(this, RResource.getStyle("Dialog_Fullscreen"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(ebookDialog.contextView);
		// When isModaless() is true, neither back nor an outside touch closes the dialog.
		dialog.setCancelable(!ebookDialog.isModaless());
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// With LEFT|TOP gravity, x and y are offsets from the top-left corner.
		lp.gravity = android.view.Gravity.LEFT | android.view.Gravity.TOP;
		lp.x = x;
		lp.y = y;
		lp.width = w;
		lp.height = h;
		dialog.getWindow().setAttributes(lp);
		// The parent link lets closeDialog dismiss this window later; onCreated runs before the
		// window appears.
		ebookDialog.setParent(dialog);
		ebookDialog.visible = true;
		ebookDialog.onCreated();
		dialog.show();
	}

	public void closeDialog(EbookDialog ebookDialog) {
		// On an already closed panel the dismiss is skipped, but visible is still cleared and
		// onDestroy still runs.
		if (ebookDialog.getParent() != null) {
			ebookDialog.getParent().dismiss();
			ebookDialog.setParent(null);
		}
		ebookDialog.visible = false;
		ebookDialog.onDestroy();
	}

	public void showWebDialog(String url) {
		WebDialog webDialog = new WebDialog(this, globalContainer, false);
		showSelfDialog(webDialog, 0, 0, width, height);
		// The page loads after the full-screen panel is shown.
		webDialog.showUrlPage(url);
	}

	public void showAddReviewDialog(int ebookId, int elemId) {
		ReviewSubmitDialog dialog = new ReviewSubmitDialog(this, globalContainer, false);
		dialog.ebookId = ebookId;
		dialog.reviewId = elemId;
		showSelfDialog(dialog, 0, 0, width, height);
	}

	public void bindSinaWeiBo() {
		SinaWeiBo.getSinaWeiBo().bindSinaWeiBo(this);
	}

	public void share2SinaWeiBo(String title, String ebookId) {
		// The share content is set before the share dialog is shown.
		SinaWeiBo.getSinaWeiBo().setWeiBo(this, title, ebookId);
		SinaWeiBo.getSinaWeiBo().showDialog();
	}
}
