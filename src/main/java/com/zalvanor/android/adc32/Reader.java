/*
 * Holds a login's user id and password, both defaulting to empty strings rather than null.
 */
package com.zalvanor.android.adc32;

public class Reader {
	public String userId = "";
	public String userPwd = "";
}
