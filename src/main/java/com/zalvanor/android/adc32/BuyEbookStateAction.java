/*
 * Asks the server, with action code 64, for the purchase state of one book and returns that state
 * as actionResult.returnCode. The book id comes from the "_BookID" entry. The request carries the
 * same device, user and password-hash fields as the purchase request, and the reply's 4-byte
 * integer at offset 48 becomes the code.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;

/**
 * 获取购买电子书的状态
 */
public class BuyEbookStateAction extends ADCAction {

	// 书的ID
	public static final String KEY_EBOOK_ID = "ebookId";
	// 购买方式
	public static final String KEY_BUY_TYPE = "buyType";
	// 购买渠道
	public static final String KEY_BUY_CHANNEL = "buyChannel";
	// 购买的数量
	public static final String KEY_SUM = "sum";
	// 开始的序列号
	public static final String KEY_START_SERIAL_NUMBER = "startSerialNumber";
	// 当前的价格
	public static final String KEY_PRICE = "price";
	// 可优惠金额
	public static final String KEY_DISCOUNT_AMOUNT = "discountAmount";

	public static final int DEFAULT_START_SERIAL_NUMBER = 0;
	public static final int BUY_BOOK_TYPE = 1;
	public static final int BUY_CLIENT_MOUTH_TYPE = 2;// 客户书单
	public static final int DEFAULT_BUY_CHANNEL = 0;

	public BuyEbookStateAction(Context context) {
		super(context);
	}

	@Override
	public ActionResult doAction(Bundle params) {
		try {
			int _BookID = params.getInt("_BookID");
			ByteBuffer bb = new ByteBuffer(64);

			Reader reader = sdu.getLatestLoginReader();
			bb.addBodyStringValue(IdDataUtil.AndroidId, 36);
			bb.addBodyStringValue(reader.userId, 64);
			bb.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			// 当前版本号
			bb.addBodyIntegerValue(92400, 4);
			bb.addBodyIntegerValue(_BookID, 4);

			SocketHandler m = new SocketHandler();
			ByteData data = m.sendByteArray(bb.toByteArray());
			MyLog.d("readbuy", "data == " + data);
			if (data == null) {
				// -1 marks a missing reply.
				actionResult.returnCode = -1;
			} else {
				int buy = data.getInteger(48, 4);
				Log.i("yin", "#######################购买接口值：：" + buy);
				actionResult.returnCode = buy;
			}

		} catch (Exception e) {
			// Exceptions are only printed, so the caller gets actionResult with whatever code it
			// already held.
			e.printStackTrace();
		}
		return actionResult;
	}

}
