/*
 * Sends a suggestion text for the latest logged-in reader to the server and reports the server's
 * result code. The request body holds several fields in order: the device ID, the user ID, the MD5
 * of the password, the constant 92400 and four one-byte client version parts. The text from the
 * KEY_CONTEXT bundle entry comes last. The reply's four-byte result code at offset 48 goes into
 * actionResult.returnCode.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.SocketHandler;

public class AddSuggestionAction extends ADCAction {

	public AddSuggestionAction(Context context) {
		super(context);
	}

	public static final String KEY_CONTEXT = "context";

	@Override
	public ActionResult doAction(Bundle data) {
		try {
			Reader reader = sdu.getLatestLoginReader();

			String context = data.getString(KEY_CONTEXT);

			ByteBuffer sb = new ByteBuffer(22);
			sb.addBodyStringValue(IdDataUtil.AndroidId, 36);
			sb.addBodyStringValue(reader.userId, 64);
			sb.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			sb.addBodyIntegerValue(92400, 4);
			sb.addBodyIntegerValue(IdDataUtil.ClientVersion[0], 1);
			sb.addBodyIntegerValue(IdDataUtil.ClientVersion[1], 1);
			sb.addBodyIntegerValue(IdDataUtil.ClientVersion[2], 1);
			sb.addBodyIntegerValue(IdDataUtil.ClientVersion[3], 1);
			sb.addBodyStringValue(context);

			SocketHandler sh = new SocketHandler();
			ByteData byteData = sh.sendByteArray(sb.toByteArray());
			int start = 48;
			actionResult.returnCode = byteData.getInteger(start, 4);
			// A non-zero code is turned into an exception so the catch below stores the message
			// from getResultMessage. String.valueOf then records a null message as the text
			// "null".
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}
		} catch (Exception e) {
			actionResult.returnMessage = String.valueOf(e.getMessage());
		}
		return actionResult;
	}

}
