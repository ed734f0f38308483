/*
 * Formats the current time with a caller-supplied SimpleDateFormat pattern, such as the two
 * constants, in the default locale and time zone.
 */
package com.mivizo.android.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化
 */
public class DateUtil {

	public static final String Format_EN_yyyy_MM_dd_HH_mm_ss = "yyyy-MM-dd HH:mm:ss";

	public static final String Format_EN_yyyyMMddHHmmss = "yyyyMMddHHmmss";

	/**
	 * 按格式返回当前时间
	 */
	public String getYMDHMSTime(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}
}
