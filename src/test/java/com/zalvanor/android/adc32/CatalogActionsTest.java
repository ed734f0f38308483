/*
 * Runs the catalog actions (home data, keyword search, single-book query, class list and class
 * books) and checks the rows they write to the local tables. It also checks that each book's cover
 * is copied to img_cover under its id, byte-length equal to the served file.
 */
package com.zalvanor.android.adc32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CatalogActionsTest extends StoreServerTest {

	@Test
	public void homeListsSearchAndOneBookFillTheLocalTablesWithCovers() throws Exception {
		new HomeDataTotalAction(context).doAction(new Bundle());
		assertEquals(1, rows("select _ID from T_Home_Subject where _ID=2001").size());
		// rows() returns every value as a string, so numeric columns are compared with text such
		// as "500".
		List<Map<String, Object>> home = rows("select _ID,_Name,_Price,_BookBigType from T_Home_Data where typeid=2001 order by _ID");
		assertEquals(2, home.size());
		assertEquals("星空下的旅程", home.get(0).get("_NAME"));
		assertEquals("500", home.get(0).get("_PRICE"));
		assertEquals("101", home.get(0).get("_BOOKBIGTYPE"));
		assertEquals(dataFile("books/1001/cover.png").length(), appFile("/img_cover/1001").length());
		assertEquals(dataFile("books/1002/cover.png").length(), appFile("/img_cover/1002").length());

		Bundle user = new Bundle();
		// A search stores its keyword on the matching book's row, here book 1003.
		new HomeDataSubBookAction(context).doSearchAction(user, "小熊", 0);
		assertEquals("小熊", rows("select _KeyWord from T_Home_Data where _ID=1003").get(0).get("_KEYWORD"));

		Bundle one = new Bundle();
		one.putInt("_BookID", 9999);
		// An unknown id returns a non-empty message and writes no row.
		ActionResult unknown = new QueryOneBookAction(context).doAction(one);
		assertTrue(unknown.returnMessage.length() > 0);
		assertEquals(0, rows("select _ID from T_Home_Data where _ID=9999").size());
		one.putInt("_BookID", 1004);
		new QueryOneBookAction(context).doAction(one);
		assertEquals("科技月刊", rows("select _Name from T_Home_Data where _ID=1004").get(0).get("_NAME"));
		assertTrue(appFile("/img_cover/1004").exists());
	}

	@Test
	public void classesAndTheBooksOfAClassComeFromTheCatalog() throws Exception {
		new ClassAction(context).doAction(null);
		Map<String, Object> literature = rows("select _Name,_BookCount from T_Class where _ID=101").get(0);
		assertEquals("文学", literature.get("_NAME"));
		assertEquals("2", literature.get("_BOOKCOUNT"));
		// The row with id -1 carries the total count over all classes.
		assertEquals("12", rows("select _BookCount from T_Class where _ID=-1").get(0).get("_BOOKCOUNT"));

		Bundle b = new Bundle();
		b.putInt("classId", 102);
		new ClassGroupAction(context).doAction(b);
		// T_Book_Data ends up holding only the chosen class's books, here the single book 1004.
		assertEquals("1004", rows("select _ID from T_Book_Data").get(0).get("_ID"));
		assertEquals(1, rows("select _ID from T_Book_Data").size());
	}
}
