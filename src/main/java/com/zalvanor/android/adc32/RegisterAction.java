/*
 * Registers a new user with the socket server and, on success, stores the profile in T_Reader_Info
 * and prepares the download folders. The user id is first checked against the local table. The
 * request then carries the email in the fixed 64-byte slot, the password MD5, the mobile number,
 * and variable-length email, name, user id and address. The local row is inserted only if the id
 * is still absent after the server accepts the registration.
 */
package com.zalvanor.android.adc32;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

public class RegisterAction extends ADCAction{

	public static final String KEY_USER_ID = "userId";
	public static final String KEY_USER_PASSWORD = "userPassword";
	public static final String KEY_MOBILE = "mobile";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_ADDRESS = "address";
	//昵称
	public static final String KEY_NICKNAME = "nickName";
	//用户姓名
	public static final String KEY_NAME = "name";
  	
	public RegisterAction(Context context) {
		super(context);
	}
	
	public ActionResult doAction(Bundle bundle) {
		DBFactory dbFactory = getDBFactory();
		try{
			String userId = bundle.getString(KEY_USER_ID);
			String userPassword = bundle.getString(KEY_USER_PASSWORD);
			String mobile = bundle.getString(KEY_MOBILE);
			String email = bundle.getString(KEY_EMAIL);
			String address = bundle.getString(KEY_ADDRESS);
			String nickName = bundle.getString(KEY_NICKNAME);
	    	String name = bundle.getString(KEY_NAME);
	    	// quotes doubled so the id stays a literal in the SQL condition
	    	String safeUserId = userId == null ? null : userId.replace("'", "''");
	    	// A local row with the same id stops registration before anything is sent to the
	    	// server.
	    	long count = dbFactory.getCount("T_Reader_Info", "_ID", "_ID='" + safeUserId + "'");
	    	if(count > 0){
	    		throw new Exception("该昵称已被注册");
	    	}
	    	ByteBuffer req = new ByteBuffer(1);
			req.addBodyStringValue(IdDataUtil.AndroidId, 36);
			req.addBodyStringValue(email, 64);
			req.addBodyStringValue(MD5.getMD5Encode(userPassword), 32);
			req.addBodyIntegerValue(92400, 4);
			req.addBodyStringValue(mobile, 12);
			// These strings use the overload without a width, unlike the fixed-size fields above.
			req.addBodyStringValue(email);
			req.addBodyStringValue(name);
			req.addBodyStringValue(userId);
			req.addBodyStringValue(address);
			
	    	SocketHandler sc = new SocketHandler();
	  		ByteData byteData = sc.sendByteArray(req.toByteArray());
	  		// The result code sits at offset 48 of the reply and is kept on the result even when
	  		// it is non-zero.
	  		actionResult.returnCode = byteData.getInteger(48, 4);
	    	
	  		if(actionResult.returnCode != 0){
	  			String message = SocketHandler.getResultMessage(actionResult.returnCode);
	  			throw new Exception(message);
	  		}
	  		
	    	// The id is checked again after the server call, so a row added in the meantime is not
	    	// inserted twice.
	    	count = dbFactory.getCount("T_Reader_Info", "_ID", "_ID='" + safeUserId + "'");
	    	if(count == 0){
	    		ContentValues cv = new ContentValues();
	    		cv.put("_ID", userId);
	    		cv.put("_Password", userPassword);
	    		cv.put("_Name", name);
	    		cv.put("_NickName", nickName);
	    		cv.put("_Email", email);
	    		// No weibo account is collected at registration, so an empty string is stored.
	    		cv.put("_SinaWeiboAccount", "");
	    		cv.put("_Mobile", mobile);
	    		cv.put("_Address", address);
	    		dbFactory.insert("T_Reader_Info", null, cv);
	    	}
	    	dbFactory.close();
	    	// The folders are prepared only on the success path, after the database is closed. A
	    	// failure anywhere above skips them.
	    	sdu.adapterForder(SDCardUtil.APP_FORDER_PATH + "/downloads/");
	    	sdu.adapterForder(SDCardUtil.APP_FORDER_PATH + "/downloads/US");
	    	sdu.adapterForder(SDCardUtil.APP_FORDER_PATH + "/downloads/PDF");
	    	sdu.adapterForder(SDCardUtil.APP_FORDER_PATH + "/downloads/EPUB");
	  	}catch(Exception e){
	  		dbFactory.close();
	  		actionResult.returnMessage = String.valueOf(e.getMessage());
	  	}
	  	return actionResult;
	}
	
}
