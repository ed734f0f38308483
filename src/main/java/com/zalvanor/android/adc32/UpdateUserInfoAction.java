/*
 * Sends a change of the reader's password and profile fields to the server. Once the server
 * accepts it, the new values are written to T_Reader_Info and to the saved login configuration.
 * The request authenticates with the MD5 of the password currently saved as LatestReaderPwd. It
 * then carries the new password, mobile, email, real name, nickname and address as variable-length
 * strings in that order.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.SocketHandler;

import java.util.Properties;

/**
 * @Title: UpdateUserInfoAction.java 
 * @Package com.zalvanor.android.adc32
 * @Description: 修改更新用户资料
 */
public class UpdateUserInfoAction extends ADCAction {

	/**
	 * Bundle keys the caller must fill; a missing key yields null for that field.
	 */
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_USER_PASSWORD = "userPassword";
	
	public static final String KEY_MOBILE = "mobile";
	public static final String KEY_EMAIL = "email"; 
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_NICKNAME = "nickName";
	public static final String KEY_NAME = "name";
	
	public UpdateUserInfoAction(Context context){
		super(context);
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	public ActionResult doAction(Bundle bundles) {
		DBFactory db = getDBFactory();
		try {
			String userId = bundles.getString(KEY_USER_ID);
			String userPassword = bundles.getString(KEY_USER_PASSWORD);
			String mobile = bundles.getString(KEY_MOBILE);
			String email = bundles.getString(KEY_EMAIL);
			String address = bundles.getString(KEY_ADDRESS);
			String nickName = bundles.getString(KEY_NICKNAME);
			String name = bundles.getString(KEY_NAME);
			/*1.定义数据(协议)结构体*/
			ByteBuffer content = new ByteBuffer(23);
			// a.操作设备phone ID(36)
			content.addBodyStringValue(IdDataUtil.AndroidId,36);
			// b.读者账号
			content.addBodyStringValue(userId,64);
			// c.读者密码 = MD5(读者密码)(32)
			content.addBodyStringValue(MD5.getMD5Encode(sdu.loadConfig().getProperty("LatestReaderPwd")),32);
			// d.通讯协议版本号(4)
			content.addBodyIntegerValue(92400,4);
			// e.新读者密码
			content.addBodyStringValue(userPassword);
			// f.手机号码
			content.addBodyStringValue(mobile);
			// g.邮件地址
			content.addBodyStringValue(email);
			// h.真实姓名
			content.addBodyStringValue(name);
			// i.昵称
			content.addBodyStringValue(nickName);
			// j.通讯地址
			content.addBodyStringValue(address);
			/*2.连接命令服务器*/
			SocketHandler sc = new SocketHandler();
			// Authentication uses the saved password, not the new one, and the saved one is
			// replaced only after the server accepts the change.
			ByteData data = sc.sendByteArray(content.toByteArray());
			/*3.解析返回数据*/
			actionResult.returnCode = data.getInteger(48,4);
			if(actionResult.returnCode != 0){
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}
			// 修改内存数据库中数据
			String sql = "update T_Reader_Info set ";
			// The local row gets password, name, nickname, mobile and address; email is sent to
			// the server but not written here.
			sql += " _Password='"+ escapeSql(userPassword) +"', ";
			sql += " _Name='"+ escapeSql(name) +"', ";
			sql += " _NickName='"+ escapeSql(nickName) +"', ";
			sql += " _Mobile='"+ escapeSql(mobile) +"', ";
			sql += " _Address='"+ escapeSql(address) +"' ";
			sql += " where _ID='"+escapeSql(userId)+"'";
			db.executeUpdate(sql);
			db.close();
			// 修改配置文件
			Properties prop = sdu.loadConfig();
			// Saving the new password means a later call of this action authenticates with it.
			prop.setProperty("LatestReaderId", userId);
			prop.setProperty("LatestReaderPwd", userPassword);
			sdu.storeConfig(prop);
		}catch(Exception e){
			db.close();
			// A failure before the server accepts the change leaves both the local row and the
			// config unchanged.
			actionResult.returnMessage = e.getMessage()+"";
		}
		return actionResult;
	}
}
