/*
 * Redeems an extraction code for the latest logged-in reader: a request is filled with the device
 * id, user id, the password passed through MD5.getMD5Encode, a fixed integer and the code, then
 * sent through SocketHandler. The reply's getInteger(48, 4) value becomes the inherited
 * actionResult's returnCode.
 */
package com.zalvanor.android.bec;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.adc32.ADCAction;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.ByteBuffer;
import com.zalvanor.android.adc32.ByteData;
import com.zalvanor.android.adc32.Reader;

public class BecAction extends ADCAction {
	
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_USER_PASSWORD = "userPassword";
	private String becStr="";
	private Context context;
	
	public BecAction(Context context,String becStr) {
		super(context);
		this.context = context;
		this.becStr=becStr;
	}
	@Override
	public ActionResult doAction(Bundle data) {

		try {
			Reader reader=sdu.getLatestLoginReader();
			ByteBuffer req = new ByteBuffer(65);
			req.addBodyStringValue(IdDataUtil.AndroidId, 36); // 终端代号
			req.addBodyStringValue(reader.userId, 64); // 用户代号
			// 产生用户密码验证信息
			req.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			req.addBodyIntegerValue(92400, 4);
			req.addBodyStringValue(becStr, 16); // 提取码

			SocketHandler sh = new SocketHandler();
			
			ByteData rrsp=null;
			// A send failure returns at once with returnCode -1 and no message.
			try {
				rrsp= sh.sendByteArray(req.toByteArray());
			} catch (Exception e) {
				actionResult.returnCode=-1;
				return actionResult;
			}
			actionResult.returnCode = rrsp.getInteger(48, 4);
			// A nonzero server code reaches the outer catch, which stores its message and keeps
			// the code itself. Exceptions thrown before the reply is read leave returnCode
			// unchanged.
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler
						.getResultMessage(actionResult.returnCode));
			}
		} catch (Exception e) {
			actionResult.returnMessage = String.valueOf(e.getMessage());
		}
		return actionResult;
	}
}
