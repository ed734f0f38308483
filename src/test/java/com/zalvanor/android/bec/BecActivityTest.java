/*
 * Drives the redemption-code screen opened from the study tab's tile. The first test redeems an
 * unknown code, a good one and the same good one again, and checks the book grid after the good
 * one. The second test taps the tile without logging in, then checks that the alert's confirm
 * button starts AccountUIActivity.
 */
package com.zalvanor.android.bec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.view.AccountUIActivity;
import com.zalvanor.android.view.ScreenTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BecActivityTest extends ScreenTest {

	/** 提取码框、导入按钮的id由界面改为1、6 */
	private static String redeem(Activity bec, String code) throws Exception {
		type(bec, 1, code);
		// Both shadows are reset first, so the wait below ends only on a dialog or toast raised by
		// this click and not on one left over from an earlier step.
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		bec.findViewById(6).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getLatestToast() != null);
		// If both a toast and an alert appeared, the toast's text is returned; otherwise the
		// latest alert's message is returned.
		return ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast() : alertText();
	}

	@Test
	public void aCodeIsRedeemedOnceAndListsItsBooks() throws Exception {
		login(READER, PASSWORD);
		Activity bec = touch(tab111(), R.id.mystudy_comment);
		assertEquals("提取码错误", redeem(bec, "NOSUCHCODE000000"));
		assertEquals("导入成功\n请到已购图书中进行下载阅读", redeem(bec, "GIFT000000000001"));

		bec.findViewById(R.id.bec_confirm_btn).performClick();
		GridView grid = (GridView) bec.findViewById(R.id.booklist_gv);
		// The adapter may be set only after the main looper runs, so the test waits for one before
		// reading from it.
		waitFor(() -> grid.getAdapter() != null);
		assertEquals("提取码内含2书", ((TextView) bec.findViewById(3)).getText().toString());
		// Position 1 is the second of the two books the code holds.
		TextView name = (TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.item_tv);
		assertEquals("小熊的一天", name.getText().toString());

		assertEquals("提取码已使用", redeem(bec, "GIFT000000000001"));
	}

	@Test
	public void theCodeTileAsksForALoginFirst() throws Exception {
		Activity study = tab111();
		// Unlike touch, only an up event is sent and no next screen is built; the test reads the
		// alert the tile raises.
		study.findViewById(R.id.mystudy_comment).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals("使用提取码需要账户登陆", alertText());
		// Confirming the alert runs its positive button, and the start of the account screen is
		// checked next.
		confirmLatest();
		assertEquals(AccountUIActivity.class.getName(),
				shadowOf(study).getNextStartedActivity().getComponent().getClassName());
	}
}
