/*
 * Tests the settings screen, opened by touching mystudy_setting on the screen that tab111()
 * returns. Each switch is checked against its row in the system database's Basic_Params and
 * against its state after the screen is rebuilt. The help pager, the about text and Weibo binding
 * are checked through the screens each item starts.
 */
package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.baidu.android.pushservice.PushManager;
import com.mivizo.android.common.DBFactory;
import com.weibo.sdk.android.Weibo;
import com.zalvanor.android.sinaweibo.AccessTokenKeeper;
import com.zalvanor.android.view.ScreenTest;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingActivityTest extends ScreenTest {

	/**
	 * Clears any account a test bound, so the next test starts unbound.
	 */
	@After
	public void unbindWeibo() {
		Weibo.bindAccount(null, null);
	}

	private static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	/**
	 * Reads every row and matches _ID in Java, returning the value under the upper-cased key
	 * _VALUE, or null when no row matches. The database is closed in finally even when the query
	 * throws.
	 */
	private static String param(String id) throws Exception {
		DBFactory sys = new DBFactory(SDCardUtil.SYSTEM_DATA);
		try {
			for (Map<String, Object> row : sys.queryList("select _ID,_Value from Basic_Params")) {
				if (id.equals(row.get("_ID"))) {
					return (String) row.get("_VALUE");
				}
			}
			return null;
		} finally {
			sys.close();
		}
	}

	@Test
	public void eachSwitchIsKeptAcrossARestartOfTheScreen() throws Exception {
		Activity setting = touch(tab111(), R.id.mystudy_setting);
		// Defaults: the screen-light switch is on, while 3G and push are off.
		assertTrue(checked(setting, R.id.setting_screenlight_turn));
		assertFalse(checked(setting, R.id.setting_3G_turn));
		assertFalse(checked(setting, R.id.setting_tuisong_turn));

		setting.findViewById(R.id.setting_screenlight_turn).performClick();
		setting.findViewById(R.id.setting_3G_turn).performClick();
		setting.findViewById(R.id.setting_tuisong_turn).performClick();
		// Turning screen light off stores isLock as "1", and turning 3G and push on stores gPermit
		// and push as "1".
		assertEquals("1", param("isLock"));
		assertEquals("1", param("gPermit"));
		assertEquals("1", param("push"));
		assertTrue(PushManager.isPushEnabled(setting));

		// The screen is finished and opened again, so its switches must be read back from the
		// database rather than kept in memory.
		setting.finish();
		setting = touch(tab111(), R.id.mystudy_setting);
		assertFalse(checked(setting, R.id.setting_screenlight_turn));
		assertTrue(checked(setting, R.id.setting_3G_turn));
		assertTrue(checked(setting, R.id.setting_tuisong_turn));
		// With 3G on, the label below the switch shows the setting_3gopen text.
		assertEquals(setting.getString(R.string.setting_3gopen), text(setting, R.id.setting_3G_txtdown));

		// Turning push off again stores "0" and disables push.
		setting.findViewById(R.id.setting_tuisong_turn).performClick();
		assertEquals("0", param("push"));
		assertFalse(PushManager.isPushEnabled(setting));
	}

	@Test
	public void helpAboutAndWeiboBindingOpen() throws Exception {
		Activity setting = touch(tab111(), R.id.mystudy_setting);
		setting.findViewById(R.id.setting_help_layout).performClick();
		Activity help = next(setting);
		ViewPager pager = (ViewPager) help.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());
		// Jumps to the last of the five pages without animation.
		pager.setCurrentItem(4, false);
		// 手指在最后一页上拖动后抬起
		pager.beginFakeDrag();
		pager.fakeDragBy(-10);
		pager.endFakeDrag();
		// After a fake drag on the last page, a synthetic ACTION_UP is what makes the help screen
		// finish.
		pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertTrue(help.isFinishing());

		setting.findViewById(R.id.setting_about_).performClick();
		assertTrue(text(next(setting), R.id.about_text).startsWith(setting.getString(R.string.app_name)));

		setting.findViewById(R.id.setting_weibo_layout).performClick();
		Activity weibo = next(setting);
		weibo.findViewById(R.id.bangding_sina_turn).performClick();
		// With no account bound, the click fails with an "Auth error" toast and the switch stays
		// unchecked.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Auth error"));
		assertEquals("未绑定", text(weibo, R.id.bangding_sinadown));
		assertFalse(checked(weibo, R.id.bangding_sina_turn));

		// Once an account is bound, the same click marks the switch bound and saves its token
		// through AccessTokenKeeper.
		Weibo.bindAccount("token-1", "3600");
		weibo.findViewById(R.id.bangding_sina_turn).performClick();
		assertEquals("已绑定", text(weibo, R.id.bangding_sinadown));
		assertTrue(checked(weibo, R.id.bangding_sina_turn));
		assertEquals("token-1", AccessTokenKeeper.readAccessToken(weibo).getToken());
	}
}
