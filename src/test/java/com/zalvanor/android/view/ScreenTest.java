/*
 * Helpers for screen tests. Each next screen is reached by taking the intent the current activity
 * started and building that activity with Robolectric. Dialogs and toasts are read through
 * Robolectric's shadows. waitFor polls a condition and runs the main looper between checks, so
 * work posted there can take effect before the test reads the result.
 */
package com.zalvanor.android.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvanor.android.adc32.StoreServerTest;
import com.zalvanor.android.app.ebookreader.R;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * 从启动器的书房（111）出发操作各界面：打开下一界面、运行交给ActionService的请求、等待后台线程
 */
public abstract class ScreenTest extends StoreServerTest {

	protected static Activity tab111() {
		MyTabController controller = Robolectric.buildActivity(MyTabController.class).setup().get();
		// The study screen is the tab kept under "111" in the controller's LocalActivityManager.
		return controller.getLocalActivityManager().getActivity("111");
	}

	/** 书房的各格只响应按下与抬起 */
	protected static Activity touch(Activity screen, int tile) {
		View v = screen.findViewById(tile);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// Returns the activity the tile started, built by next.
		return next(screen);
	}

	protected static Activity next(Activity from) {
		// The screen must already have started an activity; that intent's component names the
		// class to build.
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			// The activity is built with the same intent, so it receives the extras it was started
			// with.
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			// A class that cannot be loaded fails the test as an assertion error, rather than as a
			// checked exception.
			throw new AssertionError(e);
		}
	}

	/** 像系统那样运行界面交给ActionService的请求（登录启动的下载、订单服务不在此运行），返回其广播 */
	protected static Intent runStartedService() throws Exception {
		Intent intent;
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!intent.getComponent().getClassName().contains(".ActionService"));
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
		// Idling the main looper runs what the service posted there before the broadcasts are
		// read.
		ShadowLooper.idleMainLooper();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast sent is taken as the service's reply.
		return sent.get(sent.size() - 1);
	}

	protected static void waitFor(BooleanSupplier condition) throws Exception {
		// The wait is capped at 10000 ms; after that, the assertion below fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// After each 20 ms pause the main looper is run, so callbacks posted from other
			// threads can change the condition.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	protected static String alertText() {
		// String.valueOf turns a null message into the text "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	protected static void confirmLatest() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper lets what the click posted take effect before the test goes on.
		ShadowLooper.idleMainLooper();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 登录表单的账号框、登录按钮的id由界面改为4、5 */
	protected static void logIn(Activity account, String user, String password) throws Exception {
		type(account, 4, user);
		// The password field still uses its resource id.
		type(account, R.id.password, password);
		// Because of the reset, the wait below sees only dialogs raised by this login.
		ShadowAlertDialog.reset();
		account.findViewById(5).performClick();
		// The wait ends when the latest dialog is not a progress dialog or the change-account
		// layout is hidden; since the reset leaves no dialog, it also ends at once if the click
		// shows none.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				|| account.findViewById(R.id.changeaccount_layout).getVisibility() == View.GONE);
	}
}
