/*
 * Posts a review to the server over SocketHandler. It reads the review fields from the Bundle and
 * packs them with the device id and the latest logged-in reader's credentials into one ByteBuffer
 * message. It then copies the server's return code into actionResult.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;

/**
 * 评论电子书
 */
public class AddReviewAction extends ADCAction {
	public static final int BOOK_TYPE = 0;
	public static final int PAGE_TYPE = 1;
	public static final int DEFAULT_ELEM_ID = 0;
	public static final int DEFAULT_ORIGINAL_ELEM_ID = 0;
	public static final String KEY_ELEM_ID = "elemId";
	public static final String KEY_ORIGINAL_ELEM_ID = "originalElemId";
	public static final String KEY_TYPE = "type";
	public static final String KEY_EBOOK_ID = "ebookId";
	public static final String KEY_REVIEW_TITLE = "reviewTitle";
	public static final String KEY_REVIEW_CONTEXT = "reviewContext";

	public AddReviewAction(Context context) {
		super(context);
	}

	@Override
	public ActionResult doAction(Bundle params) {
		try {
			Reader reader = sdu.getLatestLoginReader();
			MyLog.e("reader", "reader = " + reader.userId);
			// Missing int keys read as 0, which equals BOOK_TYPE and the DEFAULT_* ids.
			int type = params.getInt(KEY_TYPE);
			int ebookId = params.getInt(KEY_EBOOK_ID);
			int elemId = params.getInt(KEY_ELEM_ID);
			int originalElemId = params.getInt(KEY_ORIGINAL_ELEM_ID);
			String reviewTitle = params.getString(KEY_REVIEW_TITLE);
			String reviewContext = params.getString(KEY_REVIEW_CONTEXT);
			// Fields are written in this exact order with fixed widths: 36, 64 and 32 bytes for
			// the three leading strings and 4 bytes per int, followed by the two unsized strings.
			// The password is sent as its MD5 hash, and the receiver reads by this layout, so
			// order and widths must stay in step with it.
			ByteBuffer message0 = new ByteBuffer(5);
			message0.addBodyStringValue(IdDataUtil.AndroidId, 36);// 设备ID
			message0.addBodyStringValue(reader.userId, 64);// USerID
			message0.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);// PWD
			message0.addBodyIntegerValue(92400, 4);// BiaoZhi
			message0.addBodyIntegerValue(type, 4);// 评论类型
			message0.addBodyIntegerValue(ebookId, 4);// 电子书ID
			message0.addBodyIntegerValue(elemId, 4);
			message0.addBodyIntegerValue(originalElemId, 4);
			message0.addBodyStringValue(reviewTitle);
			message0.addBodyStringValue(reviewContext);
			SocketHandler socket = new SocketHandler();
			ByteData result = socket.sendByteArray(message0.toByteArray());
			// Reads a 4-byte integer at offset 48 of the reply. 0 means success, and any other
			// code becomes an exception carrying the text SocketHandler maps it to.
			actionResult.returnCode = result.getInteger(48, 4);// 获取返回代码
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler
						.getResultMessage(actionResult.returnCode));
			}
		} catch (Exception e) {
			// returnCode keeps the server's value here, or -1 when the failure came before the
			// reply was read.
			actionResult.returnMessage = e.getMessage() + "";
		}
		return actionResult;
	}
}
