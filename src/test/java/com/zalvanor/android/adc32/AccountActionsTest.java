/*
 * Runs the register, login, update-info and logout actions and checks their return codes and the
 * rows they leave in T_Reader_Info. Codes seen here are 0 for success, 1 for a wrong password, and
 * 3 for a registration with an email already taken.
 */
package com.zalvanor.android.adc32;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.Map;

import org.junit.Test;

public class AccountActionsTest extends StoreServerTest {

	/**
	 * Every registration uses password pw1 and the same profile, so two calls differ only in
	 * nickname and email and can collide on email.
	 */
	private ActionResult register(String nickName, String email) {
		Bundle b = new Bundle();
		b.putString(RegisterAction.KEY_USER_ID, nickName);
		b.putString(RegisterAction.KEY_USER_PASSWORD, "pw1");
		b.putString(RegisterAction.KEY_EMAIL, email);
		b.putString(RegisterAction.KEY_NAME, "赵新");
		b.putString(RegisterAction.KEY_MOBILE, "13900000000");
		b.putString(RegisterAction.KEY_ADDRESS, "杭州");
		return new RegisterAction(context).doAction(b);
	}

	@Test
	public void registeredReaderLogsInAndATakenEmailIsRefused() throws Exception {
		assertEquals(0, register("新读者", "new@example.com").returnCode);
		// Right after registering, the local row is keyed by the nickname.
		assertEquals(1, rows("select _ID from T_Reader_Info where _ID='新读者'").size());
		assertEquals(3, register("另一位", "new@example.com").returnCode);

		assertEquals(1, login("new@example.com", "wrong").returnCode);
		assertEquals(0, login("new@example.com", "pw1").returnCode);
		// After login the row is keyed by the email, and rows() returns column names upper-cased,
		// hence _NICKNAME and _MOBILE below.
		Map<String, Object> info = rows("select _NickName,_Mobile,_Address from T_Reader_Info where _ID='new@example.com'")
				.get(0);
		assertEquals("新读者", info.get("_NICKNAME"));
		assertEquals("13900000000", info.get("_MOBILE"));
		assertEquals("new@example.com", new SDCardUtil().getLatestLoginReader().userId);
	}

	@Test
	public void updatedInfoAndPasswordComeBackAtTheNextLoginAndLogoutChecksTheReader() throws Exception {
		assertEquals(0, login(READER, PASSWORD).returnCode);
		Bundle b = new Bundle();
		b.putString(UpdateUserInfoAction.KEY_USER_ID, READER);
		b.putString(UpdateUserInfoAction.KEY_USER_PASSWORD, "pw2");
		b.putString(UpdateUserInfoAction.KEY_MOBILE, "13700000000");
		b.putString(UpdateUserInfoAction.KEY_EMAIL, READER);
		b.putString(UpdateUserInfoAction.KEY_NAME, "王明");
		b.putString(UpdateUserInfoAction.KEY_NICKNAME, "老读者");
		b.putString(UpdateUserInfoAction.KEY_ADDRESS, "北京市朝阳区");
		assertEquals(0, new UpdateUserInfoAction(context).doAction(b).returnCode);

		// Emptying the local reader table makes the next login fetch the profile again, so the
		// values read after it prove the update reached the server.
		execute("delete from T_Reader_Info");
		// The old password is now refused with 1.
		assertEquals(1, login(READER, PASSWORD).returnCode);
		assertEquals(0, login(READER, "pw2").returnCode);
		Map<String, Object> info = rows("select _NickName,_Address from T_Reader_Info").get(0);
		assertEquals("老读者", info.get("_NICKNAME"));
		assertEquals("北京市朝阳区", info.get("_ADDRESS"));

		Bundle out = new Bundle();
		out.putString(LoginoutAction.KEY_USER_ID, READER);
		out.putString(LoginoutAction.KEY_USER_PASSWORD, "wrong");
		// Logout also checks the password: 1 for a wrong one, 0 for the current pw2.
		assertEquals(1, new LoginoutAction(context).doAction(out).returnCode);
		out.putString(LoginoutAction.KEY_USER_PASSWORD, "pw2");
		assertEquals(0, new LoginoutAction(context).doAction(out).returnCode);
	}
}
