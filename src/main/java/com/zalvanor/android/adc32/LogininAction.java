/*
 * Logs a reader in over a socket and records the result on the device. doAction builds a request
 * from the device id, user id, MD5 of the password, a fixed integer, the screen size and four
 * client version bytes, then reads the reply at fixed offsets. On a zero return code it runs these
 * steps in order: it pauses the previous latest reader's downloads, upserts the profile fields
 * from the reply into T_Reader_Info, and records this user as the latest login in the config
 * properties and in Basic_Params. It then resumes this user's paused downloads and starts the
 * download and order-query services. updateVersion sends the same body with a different ByteBuffer
 * argument and reads only a version number and a URL. Both methods report failures through the
 * inherited actionResult.
 */
package com.zalvanor.android.adc32;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.Properties;

/**
 * 登入的Action类
 * <pre>
 * 1.登入，并获取新的各种版本号
 * </pre>
 */
public class LogininAction extends ADCAction {

    public LogininAction(Context context) {
        super(context);
    }

    /**
     * Bundle key for the login id, which both methods send. doAction also writes it as-is to
     * T_Reader_Info._ID, to the config and to Basic_Params.
     */
    public static final String KEY_USER_ID = "userId";

    /**
     * Bundle key for the password. The request carries only its MD5 form, while doAction writes
     * the value from the bundle to T_Reader_Info and the config.
     */
    public static final String KEY_USER_PASSWORD = "userPassword";

    // 将单引号转义后再拼接到SQL字符串中
    private static String escapeSql(String value) {
        // Doubles each single quote so the value can sit inside a quoted SQL literal, e.g. O'Neil
        // becomes O''Neil. A null passes through as null, which string concatenation then writes
        // as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Runs the whole login flow and returns the shared actionResult on every path. A send failure
     * sets returnCode to -1 and returns before any database change. A nonzero server code or any
     * later exception is caught at the end, closes the database and copies the message into
     * returnMessage.
     */
    @Override
    public ActionResult doAction(Bundle bundle) {
        // Obtained before the try so that both the success path and the catch can close it.
        DBFactory dbFactory = getDBFactory();
        try {
            String userId = bundle.getString(KEY_USER_ID);
            String userPassword = bundle.getString(KEY_USER_PASSWORD);
            // screenWidth and screenHeight must be numeric properties. A missing or non-numeric
            // one makes parseInt throw, which ends in the outer catch before anything is sent.
            Properties propConfig = sdu.loadConfig();
            // 创建登入的请求数据包
            ByteBuffer req = new ByteBuffer(2);
            // Each body field has a fixed width: 36 for the device id, 64 for the user id and 32
            // for the MD5 digest. The order and widths define the request layout and are repeated
            // in updateVersion.
            req.addBodyStringValue(IdDataUtil.AndroidId, 36);
            req.addBodyStringValue(userId, 64);
            req.addBodyStringValue(MD5.getMD5Encode(userPassword), 32);
            req.addBodyIntegerValue(92400, 4);
            // 手机分辨率,及简要信息
            // 当前为竖屏时,将高、宽的分辨率改一下
            req.addBodyIntegerValue(3, 4);// 手机运营商，详见文档
            int screenwidth = Integer.parseInt(propConfig.getProperty("screenWidth"));// 屏幕分辨率宽度，如果屏幕是横屏的，就把这两个值调换一下传过去，如果是竖屏则不调换下
            int screenHeight = Integer.parseInt(propConfig.getProperty("screenHeight"));// 屏幕分辨率高度，如果屏幕是横屏的，就把这两个值调换一下传过去，如果是竖屏则不调换下
            // The smaller dimension is always sent first, so the request carries portrait order
            // however the config recorded it. For example, a stored 1280 by 720 goes out as 720
            // then 1280, and equal values take the else branch unchanged.
            if (screenwidth < screenHeight) {
                // 是竖屏的
                req.addBodyIntegerValue(screenwidth, 4);// 屏幕分辨率宽度，如果屏幕是横屏的，就把这两个值调换一下传过去，如果是竖屏则不调换下
                req.addBodyIntegerValue(screenHeight, 4);// 屏幕分辨率高度，如果屏幕是横屏的，就把这两个值调换一下传过去，如果是竖屏则不调换下
            } else {
                // 是横屏的
                req.addBodyIntegerValue(screenHeight, 4);// 屏幕分辨率宽度，如果屏幕是横屏的，就把这两个值调换一下传过去，如果是竖屏则不调换下
                req.addBodyIntegerValue(screenwidth, 4);// 屏幕分辨率高度，如果屏幕是横屏的，就把这两个值调换一下传过去，如果是竖屏则不调换下
            }
            // The four client version parts go out as one byte each, after the two screen
            // dimensions.
            req.addBodyIntegerValue(IdDataUtil.ClientVersion[0], 1);
            req.addBodyIntegerValue(IdDataUtil.ClientVersion[1], 1);
            req.addBodyIntegerValue(IdDataUtil.ClientVersion[2], 1);
            req.addBodyIntegerValue(IdDataUtil.ClientVersion[3], 1);

            SocketHandler sh = new SocketHandler();
            ByteData data = null;
            try {
                // Only the send is wrapped here, so a network failure yields returnCode -1 with no
                // message and skips every database step.
                data = sh.sendByteArray(req.toByteArray());
            } catch (Exception e) {
                actionResult.returnCode = -1;
                return actionResult;
            }
            // Offset 48 holds the 4-byte return code in every reply read in these actions. Zero
            // means success; any other value becomes an exception whose text comes from
            // SocketHandler.getResultMessage.
            actionResult.returnCode = data.getInteger(48, 4);
            if (actionResult.returnCode != 0) {
                throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
            }
            // 登入成功后，标记最新的登录用户
            Reader readerOld = sdu.getLatestLoginReader();
            // -----------------------------------------------------------------
            // 更新电子书下载信息
            String sqlPauseDownload = "update T_Reader_Space_Download set _Status=5 where _ReaderId='"
                + escapeSql(readerOld.userId) + "' and _Status in (0,1)";
            // Rows of the previously latest reader at status 0 or 1 become 5. If the same user
            // logs in again, those rows become 0 again in the resume step below.
            dbFactory.executeUpdate(sqlPauseDownload);
            // 如果返回码值等于操作成功
            // 精品推荐图片版本
            int jingpinVersion = data.getInteger(67, 4);
            // 专题版本
            int zhuantiVersion = data.getInteger(71, 4);
            // 广告图片版本
            int guanggaoVersion = data.getInteger(75, 4);
            // 书大小版本
            int daxiaoVersion = data.getInteger(79, 4);
            // 读者阅读总次数
            int readerCashVersion = data.getInteger(83, 4);
            // 读者阅读月次数
            int readerMonthVersion = data.getInteger(87, 4);
            MyLog.d("LogininAction", new StringBuilder().append("jingpinVersion=").append(jingpinVersion).toString());
            MyLog.d("LogininAction", new StringBuilder().append("zhuantiVersion=").append(zhuantiVersion).toString());
            MyLog.d("LogininAction", new StringBuilder().append("guanggaoVersion=").append(guanggaoVersion).toString());
            MyLog.d("LogininAction", new StringBuilder().append("daxiaoVersion=").append(daxiaoVersion).toString());
            MyLog.d("LogininAction", new StringBuilder().append("readerCashVersion=").append(readerCashVersion).toString());
            MyLog.d("LogininAction", new StringBuilder().append("readerMonthVersion=").append(readerMonthVersion).toString());
            // The fixed 12-byte mobile field starts at 91 and ends at 103, where the
            // variable-length part of the reply begins.
            String _mobile = data.getString(91, 12);
            MyLog.d("LogininAction", new StringBuilder().append("_mobile=").append(_mobile).toString());
            // tempStartIndex walks four length-prefixed strings in order: email, name, nickName
            // and address, each a 4-byte length followed by that many bytes. For example, an email
            // length of 10 read at 103 means the email spans 107 to 116 and the name length is
            // read at 117.
            int tempStartIndex = 103;
            int _emailLength = data.getInteger(tempStartIndex, 4);
            tempStartIndex += 4;
            MyLog.d("LogininAction", new StringBuilder().append("_emailLength=").append(_emailLength).toString());
            String _email = data.getString(tempStartIndex, _emailLength);
            tempStartIndex += _emailLength;
            MyLog.d("LogininAction", new StringBuilder().append("_email=").append(_email).toString());
            int _nameLength = data.getInteger(tempStartIndex, 4);
            tempStartIndex += 4;
            MyLog.d("LogininAction", new StringBuilder().append("_nameLength=").append(_nameLength).toString());
            String _name = data.getString(tempStartIndex, _nameLength);
            tempStartIndex += _nameLength;
            MyLog.d("LogininAction", new StringBuilder().append("_name=").append(_name).toString());
            int _nickNameLength = data.getInteger(tempStartIndex, 4);
            tempStartIndex += 4;
            MyLog.d("LogininAction", new StringBuilder().append("_nickNameLength=").append(_nickNameLength).toString());
            String _nickName = data.getString(tempStartIndex, _nickNameLength);
            tempStartIndex += _nickNameLength;
            MyLog.d("LogininAction", new StringBuilder().append("_nickName=").append(_nickName).toString());
            int _addressLength = data.getInteger(tempStartIndex, 4);
            tempStartIndex += 4;
            MyLog.d("LogininAction", new StringBuilder().append("_addressLength=").append(_addressLength).toString());
            String _address = data.getString(tempStartIndex, _addressLength);
            tempStartIndex += _addressLength;
            MyLog.d("LogininAction", new StringBuilder().append("_address=").append(_address).toString());
            // 更新readerInfo到数据库
            if (dbFactory.getCount("T_Reader_Info", "_ID", "_ID='" + escapeSql(userId) + "'") == 0) {
                // 数据库表中不存在当前手机使用的邮箱用户
                ContentValues cv = new ContentValues();
                cv.put("_ID", userId);
                cv.put("_Password", userPassword);
                cv.put("_Name", _name);
                cv.put("_NickName", _nickName);
                cv.put("_Email", _email);
                cv.put("_SinaWeiboAccount", "");
                cv.put("_Mobile", _mobile);
                cv.put("_Address", _address);
                cv.put("_ZhuantiVersion", zhuantiVersion);
                dbFactory.insert("T_Reader_Info", null, cv);
            } else {
                String sql = "update T_Reader_Info set ";
                sql += " _Password='" + escapeSql(userPassword) + "', ";
                sql += " _Name='" + escapeSql(_name) + "', ";
                sql += " _Email='" + escapeSql(_email) + "', ";
                sql += " _NickName='" + escapeSql(_nickName) + "', ";
                sql += " _Mobile='" + escapeSql(_mobile) + "', ";
                sql += " _Address='" + escapeSql(_address) + "', ";
                // zhuantiVersion is written here as a quoted literal, while the insert branch puts
                // it as an integer value.
                sql += " _ZhuantiVersion='" + zhuantiVersion + "' ";
                sql += " where _ID='" + escapeSql(userId) + "'";
                dbFactory.executeUpdate(sql);
            }

            // The downloads folder is passed to sdu.adapterForder before its PDF and EPUB
            // subfolders.
            sdu.adapterForder(SDCardUtil.APP_FORDER_PATH + "/downloads/");
            sdu.adapterForder(SDCardUtil.APP_FORDER_PATH + "/downloads/PDF");
            sdu.adapterForder(SDCardUtil.APP_FORDER_PATH + "/downloads/EPUB");
            
            // The config is loaded again instead of reusing propConfig, then the latest id and
            // password are written back with storeConfig.
            Properties prop = sdu.loadConfig();
            prop.setProperty("LatestReaderId", userId);
            prop.setProperty("LatestReaderPwd", userPassword);
            sdu.storeConfig(prop);
            // A separate factory on SYSTEM_DATA sets _Value to userId on the Basic_Params row
            // whose _ID is LatestReaderId, and it is closed right after the update.
            DBFactory sysFactory = new DBFactory(SDCardUtil.SYSTEM_DATA);
            ContentValues latest = new ContentValues();
            latest.put("_Value", userId);
            sysFactory.update("Basic_Params", latest, "_ID=?", new String[] { "LatestReaderId" });
            sysFactory.close();
            
            // -----------------------------------------------------------------
            // 启动电子书下载服务
            // 更新电子书下载信息
            String sqlStartDownload = "update T_Reader_Space_Download set _Status=0 where _ReaderId='" + escapeSql(userId)
                + "' and _Status=5";
            // Only this user's rows at status 5 return to 0. This includes rows paused just above
            // when this user was also the previous latest reader.
            dbFactory.executeUpdate(sqlStartDownload);
            // Each service is started only when isProcessExist reports it is not running, so
            // repeated logins do not launch a second copy.
            if (!isProcessExist(EbookDownloadService.class)) {
                startServiceProcess(EbookDownloadService.class, null);
            }
            // 启动后台订单处理服务
            if (!isProcessExist(BookBuyStateQueryService.class)) {
                startServiceProcess(BookBuyStateQueryService.class, null);
            }
            // -----------------------------------------------------------------
            dbFactory.close();
        } catch (Exception e) {
            dbFactory.close();
            // String.valueOf turns a null message into the text null. returnCode keeps whatever
            // was set last, such as the nonzero server code.
            actionResult.returnMessage = String.valueOf(e.getMessage());
            MyLog.e("LogininAction", "登录出错", e);
        }

        return actionResult;
    }
    
    /**
     * Sends the login body with 0x99 passed to ByteBuffer and touches no database. It returns a
     * Bundle that always holds newVersion and holds url only when the version is nonzero. A send
     * failure goes to the single catch, so returnCode is not set to -1 and newVersion stays -1.0.
     */
    public Bundle updateVersion(Bundle bundle) {
        MyLog.e("LogininAction", "updateVersion()方法开始");
        Bundle returnBundle = new Bundle();
        // 初始值为-1
        Double newVersion = -1.0;
        try {
            String userId = bundle.getString(KEY_USER_ID);
            String userPassword = bundle.getString(KEY_USER_PASSWORD);
            Properties propConfig = sdu.loadConfig();
            // 创建登入的请求数据包
            ByteBuffer req = new ByteBuffer(0x99);
            req.addBodyStringValue(IdDataUtil.AndroidId, 36);
            req.addBodyStringValue(userId, 64);
            req.addBodyStringValue(MD5.getMD5Encode(userPassword), 32);
            req.addBodyIntegerValue(92400, 4);
            // 手机分辨率,及简要信息
            // 当前为竖屏时,将高、宽的分辨率改一下
            req.addBodyIntegerValue(3, 4);// 手机运营商，详见文档
            int screenwidth = Integer.parseInt(propConfig.getProperty("screenWidth"));// 屏幕分辨率宽度，如果屏幕是横屏的，就把这两个值调换一下传过去，如果是竖屏则不调换下
            int screenHeight = Integer.parseInt(propConfig.getProperty("screenHeight"));// 屏幕分辨率高度，如果屏幕是横屏的，就把这两个值调换一下传过去，如果是竖屏则不调换下
            if (screenwidth < screenHeight) {
                // 是竖屏的
                req.addBodyIntegerValue(screenwidth, 4);// 屏幕分辨率宽度，如果屏幕是横屏的，就把这两个值调换一下传过去，如果是竖屏则不调换下
                req.addBodyIntegerValue(screenHeight, 4);// 屏幕分辨率高度，如果屏幕是横屏的，就把这两个值调换一下传过去，如果是竖屏则不调换下
            } else {
                // 是横屏的
                req.addBodyIntegerValue(screenHeight, 4);// 屏幕分辨率宽度，如果屏幕是横屏的，就把这两个值调换一下传过去，如果是竖屏则不调换下
                req.addBodyIntegerValue(screenwidth, 4);// 屏幕分辨率高度，如果屏幕是横屏的，就把这两个值调换一下传过去，如果是竖屏则不调换下
            }
            req.addBodyIntegerValue(IdDataUtil.ClientVersion[0], 1);
            req.addBodyIntegerValue(IdDataUtil.ClientVersion[1], 1);
            req.addBodyIntegerValue(IdDataUtil.ClientVersion[2], 1);
            req.addBodyIntegerValue(IdDataUtil.ClientVersion[3], 1);


            SocketHandler sh = new SocketHandler();
            ByteData data = sh.sendByteArray(req.toByteArray());
            actionResult.returnCode = data.getInteger(48, 4);
            if (actionResult.returnCode != 0) {
                throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
            }
            // -----------------------------------------------------------------
            newVersion = (double) data.getInteger(76, 4);
            if (newVersion != 0) {
                int apkLength = data.getInteger(80, 4);
                String url = data.getString(84, apkLength);
                returnBundle.putString("url", url);
            }

        } catch (Exception e) {
            actionResult.returnMessage = String.valueOf(e.getMessage());
            MyLog.e("LogininAction", "登陆出错", e);
        }
        MyLog.d("LogininAction", "新版本号为=" + newVersion);
        returnBundle.putDouble("newVersion", newVersion);
        return returnBundle;
    }
}
