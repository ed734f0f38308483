/*
 * Runs the redemption through the actions alone, with no screen: return code 0 for a good code, 20
 * for an unknown one and 21 for a reused one. It then checks that the code lists two books, and
 * that after a bought-books query both reach the shelf, download and cash tables.
 */
package com.zalvanor.android.bec;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.zalvanor.android.adc32.QueryEbookAction;
import com.zalvanor.android.adc32.StoreServerTest;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RedemptionActionsTest extends StoreServerTest {

	@Test
	public void aCodeUnlocksItsBooksOnceAndTheyReachTheShelf() throws Exception {
		assertEquals(0, login(READER, PASSWORD).returnCode);
		assertEquals(20, new BecAction(context, "NOSUCHCODE000000").doAction(new Bundle()).returnCode);
		assertEquals(0, new BecAction(context, "GIFT000000000001").doAction(new Bundle()).returnCode);
		assertEquals(21, new BecAction(context, "GIFT000000000001").doAction(new Bundle()).returnCode);

		Bundle page = new Bundle();
		page.putInt("_nextCount", 10);
		List<Map<String, Object>> books = new BecQueryBookAction(context, "GIFT000000000001").doAction(page).ActionData;
		assertEquals(2, books.size());
		// Column names come back upper-cased, so the row key is _CASHSTATUS although the query
		// names _CashStatus.
		assertEquals("1", rows("select _CashStatus from T_Book_Data where _ID=1003").get(0).get("_CASHSTATUS"));

		Bundle bought = new Bundle();
		// The bought-books query type selects the query whose results fill the shelf, download and
		// cash rows checked below.
		bought.putInt(QueryEbookAction.KEY_QUERY_TYPE, QueryEbookAction.YIJING_BUY_TYPE);
		new QueryEbookAction(context).doAction(bought);
		List<Map<String, Object>> shelf = rows("select _ID,_Name from T_Reader_Space_Shelf order by _ID");
		assertEquals(2, shelf.size());
		// The rows are ordered by _ID, so index 1 is the second book.
		assertEquals("小熊的一天", shelf.get(1).get("_NAME"));
		assertEquals(2, rows("select _ID from T_Reader_Space_Download where _Status=0").size());
		assertEquals(2, rows("select _OriginalBookId from T_Reader_Space_Cash where _BuyState=1").size());
	}
}
