/*
 * Hosts four tab screens in one ActivityGroup. Each tab matches by position a TAB code, a screen
 * Activity class and a radio button id, so the three arrays must keep the same length and order.
 * onCreate runs one-time setup, wires the buttons and shows the tab named by the launching Intent,
 * and onNewIntent repeats that choice. showTab starts the screen through the LocalActivityManager
 * under its TAB code, puts its window into the content frame and moves the slider. Back and menu
 * keys are sent to that embedded activity.
 */
package com.zalvanor.android.view;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.EbookGroupClassActivity;
import com.zalvanor.android.app.ebookreader.EbookGroupPublisherActivity;
import com.zalvanor.android.app.ebookreader.EbookGroupScaleActivity;
import com.zalvanor.android.app.ebookreader.EbookMyStudy;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.Properties;
import java.util.UUID;

/**
 * 程序入口：底部四个标签（书房111、推荐333、分类444、出版社555），按启动参数TAB显示对应界面。
 * 启动时建立应用目录与数据库，记下屏幕尺寸与终端标识。
 */
public class MyTabController extends ActivityGroup {

	private static final int[] TABS = { 111, 333, 444, 555 };

	private static final Class<?>[] SCREENS = { EbookMyStudy.class, EbookGroupScaleActivity.class,
			EbookGroupClassActivity.class, EbookGroupPublisherActivity.class };

	private static final int[] BUTTONS = { R.id.radio_button0, R.id.radio_button2, R.id.radio_button3,
			R.id.radio_button4 };

	private FrameLayout content = null;

	/**
	 * Id of the embedded activity on screen; null until the first showTab.
	 */
	private String currentTab = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is set; any failure is only logged and the screen still opens.
		startUp();
		setContentView(R.layout.g_mytabcontroller);
		content = (FrameLayout) findViewById(android.R.id.tabcontent);
		// 单选按钮各在一个LinearLayout中，RadioGroup收不到它们的选中，由点击切换
		for (int i = 0; i < BUTTONS.length; i++) {
			final int index = i;
			findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showTab(index);
				}
			});
		}
		selectTab(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		selectTab(intent);
	}

	/**
	 * 应用目录、数据库、屏幕尺寸与终端标识
	 */
	private void startUp() {
		try {
			SDCardUtil sdu = new SDCardUtil();
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The screen size overwrites whatever the config held before.
			Properties config = sdu.loadConfig();
			config.setProperty("screenWidth", String.valueOf(dm.widthPixels));
			config.setProperty("screenHeight", String.valueOf(dm.heightPixels));
			sdu.storeConfig(config);
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// String.valueOf turns a null id into the text "null"; a name-based UUID always maps
			// the same id to the same identifier.
			IdDataUtil.AndroidId = UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
			// 第一次使用的时间，阅历按它算日均阅读
			SharedPreferences sp = getSharedPreferences("totleTime", MODE_PRIVATE);
			// Only the first launch stores the time; later launches keep it.
			if (!sp.contains("usetime")) {
				sp.edit().putLong("usetime", System.currentTimeMillis()).commit();
			}
		} catch (Exception e) {
			MyLog.e("MyTabController", "启动初始化失败", e);
		}
	}

	private void selectTab(Intent intent) {
		// A missing or unknown TAB falls back to index 0; e.g. TAB 444 gives index 2, the class
		// screen.
		int tab = intent.getIntExtra("TAB", TABS[0]);
		int index = 0;
		for (int i = 0; i < TABS.length; i++) {
			if (TABS[i] == tab) {
				index = i;
			}
		}
		showTab(index);
	}

	private void showTab(int index) {
		currentTab = String.valueOf(TABS[index]);
		((RadioGroup) findViewById(R.id.main_radio)).check(BUTTONS[index]);
		Intent intent = new Intent(this, SCREENS[index]);
		Window window = getLocalActivityManager().startActivity(currentTab, intent);
		// The frame holds only one tab's window at a time.
		content.removeAllViews();
		content.addView(window.getDecorView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// 滑块移到所选标签下
		View tabMove = findViewById(R.id.tab_move);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabMove.getLayoutParams();
		// Multiplies before dividing, so the slider sits at index × width / 4; e.g. 1080 px wide,
		// index 2 gives 540.
		lp.leftMargin = index * getResources().getDisplayMetrics().widthPixels / TABS.length;
		tabMove.setLayoutParams(lp);
	}

	/**
	 * 返回键与菜单键交给当前标签的界面
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Activity current = currentTab == null ? null : getLocalActivityManager().getActivity(currentTab);
		if (current != null
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_MENU)) {
			// Other keys, or no embedded activity yet, go through normal dispatch.
			return current.dispatchKeyEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}
}
