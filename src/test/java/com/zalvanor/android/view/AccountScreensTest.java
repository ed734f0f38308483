/*
 * Exercises the account screens against the store server: registering, logging out and back in,
 * refusing bad fields, and the list of bought books. Tests open the account screen from the tab,
 * follow each screen it starts with next, and run started services with runStartedService so that
 * their requests reach the server. Results are read from alert text, screen labels, the
 * latest-login record kept by SDCardUtil and database rows.
 */
package com.zalvanor.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvanor.android.adc32.BookBuyStateQueryService;
import com.zalvanor.android.adc32.EbookDownloadService;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AccountScreensTest extends ScreenTest {

	@Test
	public void registerThenLogOutAndLogInAgain() throws Exception {
		Activity account = touch(tab111(), R.id.mystudy_account);
		account.findViewById(R.id.register).performClick();
		Activity register = next(account);
		register(register, "new@example.com", "新读者", "pw1234");
		// Runs the registration request; on success the screen asks whether to log in with the new
		// account.
		runStartedService();
		assertEquals("使用新账户登录吗？", alertText());
		confirmLatest();
		waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);

		Activity loggedIn = next(register);
		waitFor(() -> text(loggedIn, R.id.logined_account).startsWith("已购图书"));
		assertEquals("new@example.com", text(loggedIn, R.id.logined_accountdata));
		assertEquals("已购图书 0 本", text(loggedIn, R.id.logined_account));

		loggedIn.findViewById(R.id.account_cancel).performClick();
		confirmLatest();
		// Logging out stores "tempUser" as the latest login.
		assertEquals("tempUser", new SDCardUtil().getLatestLoginReader().userId);
		assertEquals(0, runStartedService().getIntExtra("returnCode", -1));

		logIn(loggedIn, "new@example.com", "wrong1");
		assertEquals("账户或密码错误！请重新输入", alertText());
		// The purchase is recorded on the server before the next login, so the count then reads 1.
		server.pay("new@example.com", 1001);
		// Cleared so the two checks below see only what this login starts: the download service
		// first, then the purchase-state query.
		shadowOf(loggedIn.getApplication()).clearStartedServices();
		logIn(loggedIn, "new@example.com", "pw1234");
		assertEquals(EbookDownloadService.class.getName(), startedService());
		assertEquals(BookBuyStateQueryService.class.getName(), startedService());
		assertEquals("已购图书 1 本", text(loggedIn, R.id.logined_account));
		assertEquals("new@example.com", text(loggedIn, R.id.logined_accountdata));
		Reader reader = new SDCardUtil().getLatestLoginReader();
		assertEquals("new@example.com", reader.userId);
		assertEquals("pw1234", reader.userPwd);
		assertEquals("新读者", rows("select _NickName from T_Reader_Info where _ID='new@example.com'").get(0).get("_NICKNAME"));
	}

	@Test
	public void badFieldsAndATakenEmailAreRefused() throws Exception {
		Activity account = touch(tab111(), R.id.mystudy_account);
		// "reader" is not an email address, so it is refused before any request.
		logIn(account, "reader", PASSWORD);
		assertEquals("账号输入错误", alertText());
		account.findViewById(R.id.register).performClick();
		Activity register = next(account);
		assertEquals("邮箱不能为空", register(register, " ", "新读者", "pw1234"));
		assertEquals("邮箱格式错误", register(register, "new@example", "新读者", "pw1234"));
		assertEquals("昵称不能为空", register(register, "new@example.com", "", "pw1234"));
		assertEquals("密码长度至少是六位", register(register, "new@example.com", "新读者", "pw12"));
		// Every refusal above happens on the screen itself, so no service has been started.
		assertNull(shadowOf(register.getApplication()).peekNextStartedService());

		register(register, READER, "新读者", "pw1234");
		// READER is already registered, so the server answers -1.
		assertEquals(-1, runStartedService().getIntExtra("returnCode", 0));
		assertEquals("该邮箱已被注册", alertText());
	}

	/** 注册界面的邮箱、昵称、密码框和注册按钮的id由界面改为185、180、182、184 */
	private static String register(Activity register, String email, String nickname, String password) {
		type(register, 185, email);
		type(register, 180, nickname);
		type(register, 182, password);
		register.findViewById(184).performClick();
		return alertText();
	}

	@Test
	public void theBoughtListShowsTheServersRecords() throws Exception {
		login(READER, PASSWORD);
		server.pay(READER, 1003);
		server.pay(READER, 1001);
		Activity account = touch(tab111(), R.id.mystudy_account);
		waitFor(() -> text(account, R.id.logined_account).startsWith("已购图书"));
		assertEquals("已购图书 2 本", text(account, R.id.logined_account));

		account.findViewById(R.id.account_bought).performClick();
		ActivityController<BoughtBookActivity> leaving = Robolectric.buildActivity(BoughtBookActivity.class,
				shadowOf(account).getNextStartedActivity()).setup();
		Activity bought = leaving.get();
		ListView list = (ListView) bought.findViewById(R.id.boughtlistview);
		waitFor(() -> list.getAdapter() != null);
		// The adapter holds one more item than the two bought books.
		assertEquals(2 + 1, list.getAdapter().getCount());
		assertEquals("星空下的旅程", rowText(list, 0, R.id.bought_book_name));
		assertEquals("陈果", rowText(list, 1, R.id.bought_book_author));

		String cached = "select _ID from T_Book_Data where _CashStatus=1";
		assertEquals(2, rows(cached).size());
		leaving.pause().stop().destroy();
		// While the screen is open its two books are stored with _CashStatus=1; destroying it
		// deletes those rows.
		assertEquals(0, rows(cached).size());
	}

	private String startedService() {
		// getNextStartedService removes the intent it returns, so each call sees the next service
		// in start order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName();
	}

	private static String rowText(ListView list, int row, int id) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}
}
