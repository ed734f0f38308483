/*
 * Follows one order from purchase through payment confirmation. A purchase stays unpaid, with a
 * buy state of 0 and a download status of -1, until the server has the payment. After that,
 * confirming sets the buy state to 1 and the status to 0, and later purchase checks return 6.
 */
package com.zalvanor.android.adc32;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;

public class PurchaseActionsTest extends StoreServerTest {

	/**
	 * Returns the bought-state action's code: 0 while the book is not bought, 6 once it is.
	 */
	private int boughtCode(int ebookId) {
		Bundle b = new Bundle();
		b.putInt("_BookID", ebookId);
		return new BuyEbookStateAction(context).doAction(b).returnCode;
	}

	/**
	 * Confirmation returns 0 whether or not the server has the payment, so only the rows show the
	 * outcome.
	 */
	private void confirm() {
		Bundle b = new Bundle();
		b.putString(QueryEbookBuyStateAction.KEY_ORIGINAL_BOOK_ID, "100001");
		b.putString(QueryEbookBuyStateAction.KEY_READER_ID, READER);
		assertEquals(0, new QueryEbookBuyStateAction(context).doAction(b).returnCode);
	}

	@Test
	public void anOrderStaysUnpaidUntilThePaymentIsReported() throws Exception {
		assertEquals(0, login(READER, PASSWORD).returnCode);
		Bundle order = new Bundle();
		order.putInt(BuyEbookAction.KEY_EBOOK_ID, 1001);
		order.putInt(BuyEbookAction.KEY_BUY_TYPE, BuyEbookAction.BUY_BOOK_TYPE);
		order.putInt(BuyEbookAction.KEY_SUM, 1);
		order.putInt(BuyEbookAction.KEY_PRICE, 500);
		assertEquals(0, new BuyEbookAction(context).doAction(order).returnCode);

		// 支付后客户端记下的待确认账单与待付款的下载任务
		execute("insert into T_Reader_Space_Cash (_OriginalBookId,_ReaderId,_BuyState) values ('100001','" + READER + "',0)");
		execute("insert into T_Reader_Space_Download (_ID,_OriginalBookId,_Status) values (1001,'100001',-1)");
		// Before payment, the order alone does not make the book count as bought.
		assertEquals(0, boughtCode(1001));
		confirm();
		assertEquals("0", rows("select _BuyState from T_Reader_Space_Cash where _OriginalBookId='100001'").get(0).get("_BUYSTATE"));
		assertEquals("-1", rows("select _Status from T_Reader_Space_Download").get(0).get("_STATUS"));

		server.pay(READER, 1001);
		confirm();
		assertEquals("1", rows("select _BuyState from T_Reader_Space_Cash where _OriginalBookId='100001'").get(0).get("_BUYSTATE"));
		assertEquals("0", rows("select _Status from T_Reader_Space_Download").get(0).get("_STATUS"));
		// Once paid, both the state check and a second order for the same book return 6.
		assertEquals(6, boughtCode(1001));
		assertEquals(6, new BuyEbookAction(context).doAction(order).returnCode);
		// 1002 also returns 6, while 1003, which was never ordered, stays at 0.
		assertEquals(6, boughtCode(1002));
		assertEquals(0, boughtCode(1003));
	}
}
