/*
 * Logs a reader out by sending the device id, user id, MD5 of the password and a fixed integer
 * over a socket. On a zero return code at offset 48, it stamps the current time as _EndTime and
 * sets _IsDataOK to 1 on that user's T_Reader_Login_Log rows. Any failure ends in returnMessage,
 * and the database is closed on both paths.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DateUtil;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.SocketHandler;

/**
 * 登出的Action
 * <pre>
 * 1.登出
 * </pre>
 */
public class LoginoutAction extends ADCAction {

    public LoginoutAction(Context context) {
        super(context);
    }

    public static final String KEY_USER_ID = "userId";

    public static final String KEY_USER_PASSWORD = "userPassword";

    private DateUtil du = new DateUtil();

    // 将单引号转义后再拼接到SQL字符串中
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    public ActionResult doAction(Bundle bundle) {
        DBFactory dbFactory = getDBFactory();
        try {
            String userId = bundle.getString(KEY_USER_ID);
            String userPassword = bundle.getString(KEY_USER_PASSWORD);

            // These four fields match the start of the login request; 3 is passed to ByteBuffer
            // here instead of 2.
            ByteBuffer req = new ByteBuffer(3);
            req.addBodyStringValue(IdDataUtil.AndroidId, 36);
            req.addBodyStringValue(userId, 64);
            req.addBodyStringValue(MD5.getMD5Encode(userPassword), 32);
            req.addBodyIntegerValue(92400, 4);

            SocketHandler sh = new SocketHandler();
            // Unlike login, a send failure falls into the outer catch, so returnCode is left
            // unchanged rather than set to -1.
            ByteData data = sh.sendByteArray(req.toByteArray());

            actionResult.returnCode = data.getInteger(48, 4);
            if (actionResult.returnCode != 0) {
                throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
            }

            String time = du.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);

            String updateLog = "update T_Reader_Login_Log set ";
            updateLog += " _EndTime='" + time + "',";
            updateLog += " _IsDataOK=1 ";
            // The where clause filters only on _ReaderId, so every log row of this reader gets the
            // same end time.
            updateLog += " where _ReaderId='" + escapeSql(userId) + "'";

            dbFactory.executeUpdate(updateLog);

            dbFactory.close();
        } catch (Exception e) {
            dbFactory.close();
            actionResult.returnMessage = String.valueOf(e.getMessage());
        }

        return actionResult;
    }

}
