/*
 * Adds a book entry through AddReviewAction, lists it through QueryReviewAction, and runs one pass
 * of QueryReviewService.doQueryTask, checking the rows stored in T_Review. Rows in T_Shop supply
 * the original book id that the query side works from.
 */
package com.zalvanor.android.adc32;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ReviewActionsTest extends StoreServerTest {

	/**
	 * Builds a BOOK_TYPE bundle with the given book and title and a fixed body text, and returns
	 * the action's returnCode. It is 0 for book 1001 and 5 for the unknown book 9999, as asserted
	 * below.
	 */
	private int review(int ebookId, String title) {
		Bundle b = new Bundle();
		b.putInt(AddReviewAction.KEY_TYPE, AddReviewAction.BOOK_TYPE);
		b.putInt(AddReviewAction.KEY_EBOOK_ID, ebookId);
		b.putString(AddReviewAction.KEY_REVIEW_TITLE, title);
		b.putString(AddReviewAction.KEY_REVIEW_CONTEXT, "读完了，很喜欢。");
		return new AddReviewAction(context).doAction(b).returnCode;
	}

	@Test
	public void aReviewAddedByAReaderIsListedForTheBook() throws Exception {
		assertEquals(0, login(READER, PASSWORD).returnCode);
		assertEquals(5, review(9999, "没有这本书"));
		assertEquals(0, review(1001, "好书"));

		// The T_Shop row links book 1001 to original id '100001' and to the reader, and the row
		// listed afterwards carries that same original id.
		execute("insert into T_Shop (_ID,_OriginalBookId,_ReaderId) values (1001,'100001','" + READER + "')");
		Bundle q = new Bundle();
		q.putInt(QueryReviewAction.KEY_QUERY_TYPE, QueryReviewAction.ALL_REVIEW_TYPE);
		q.putInt(QueryReviewAction.KEY_EBOOK_ID, 1001);
		assertEquals(0, new QueryReviewAction(context).doAction(q).returnCode);
		Map<String, Object> row = rows("select _ReaderId,_Title,_Context,_OriginalBookId from T_Review").get(0);
		assertEquals(READER, row.get("_READERID"));
		assertEquals("好书", row.get("_TITLE"));
		assertEquals("读完了，很喜欢。", row.get("_CONTEXT"));
		assertEquals("100001", row.get("_ORIGINALBOOKID"));
	}

	@Test
	public void theReviewServiceRefreshesEveryBookInTheShop() throws Exception {
		execute("insert into T_Shop (_ID,_OriginalBookId) values (1001,'100001')");
		execute("insert into T_Shop (_ID,_OriginalBookId) values (1003,'100003')");
		// doQueryTask is reached by reflection and invoked once on a service instance obtained
		// with buildService(...).get(). That call runs no lifecycle methods, so exactly one query
		// pass runs. The pass covers every book in T_Shop, which is why book 1003 gets its entry
		// even though nothing was added for it.
		Method pass = QueryReviewService.class.getDeclaredMethod("doQueryTask");
		pass.setAccessible(true);
		pass.invoke(Robolectric.buildService(QueryReviewService.class).get());
		assertEquals("好看", rows("select _Title from T_Review where _EbookId=1003").get(0).get("_TITLE"));
	}
}
