/*
 * Drives the tab registered under "444" inside a MyTabController that Robolectric builds. It reads
 * what the tab's lists render through their adapters and checks the Intents that clicks record. A
 * recorded Intent is not run, except where openFromTab444 builds the started screen from it. Every
 * test begins with openTab444, and waitFor pumps the main looper until asynchronous loading shows
 * in a view. Row text comes from adapter.getView on fresh views, so the checks do not depend on
 * which rows are laid out on screen.
 */
package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvanor.android.adc32.StoreServerTest;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.SearchActivity;
import com.zalvanor.android.view.SearchResultNullAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * 分类标签（444）、一个分类的书与查找，从启动界面起，对着书城服务端替身
 */
public class ClassTabTest extends StoreServerTest {

	@Test
	public void tab444ListsTheServersClassesWithTheirCountsAndOpensAClassOrTheSearch() throws Exception {
		Activity tab = openTab444();
		ListView list = findList(tab.getWindow().getDecorView());
		// texts skips header views, so these are the data rows in adapter order; the all-books row
		// shows 12, the same number of titles the paging test reaches.
		assertEquals(Arrays.asList("全部书籍", "文学", "科技", "生活", "辞典百科"), texts(list, R.id.className));
		// Counts are rendered text, the number followed by 本.
		assertEquals(Arrays.asList("12本", "2本", "1本", "2本", "7本"), texts(list, R.id.bookCount));

		// click positions count header views but texts does not. Position 2 opens 文学, which is
		// texts index 1, so the list has one header: position 0 is that header and opens the
		// search, and position 1 is the all-books row.
		Intent search = click(tab, list, 0);
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		Intent literature = click(tab, list, 2);
		assertEquals(ClassBookActivity.class.getName(), literature.getComponent().getClassName());
		// The class id 101 and the class name travel as extras; the class screen later passes the
		// same _ID on to the book detail.
		assertEquals("101", literature.getStringExtra("_ID"));
		assertEquals("文学", literature.getStringExtra("_ClassName"));
	}

	@Test
	public void aClassListsExactlyItsBooksAndABookOpensItsDetails() throws Exception {
		Activity books = openFromTab444(2);
		ListView list = (ListView) books.findViewById(R.id.booklistview);
		assertEquals("文学", ((TextView) books.findViewById(R.id.className)).getText().toString());
		assertEquals(Arrays.asList("星空下的旅程", "小熊的一天"), texts(list, R.id.item_book_name));
		// With only two books this list gets no footer, unlike the all-books list, where the
		// footer holds the more button.
		assertEquals(0, list.getFooterViewsCount());

		Intent detail = click(books, list, 1);
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen receives the book's row as a Map under "map"; position 1 is 小熊的一天, id
		// 1003.
		assertEquals("1003", ((Map<?, ?>) detail.getSerializableExtra("map")).get("_ID"));
		assertEquals("101", detail.getStringExtra("_ID"));
	}

	@Test
	public void allBooksComeTenAPageInTheServersOrderUntilTheMoreButtonFindsNoMore() throws Exception {
		// Position 1 is the all-books row, because position 0 is the header.
		Activity books = openFromTab444(1);
		ListView list = (ListView) books.findViewById(R.id.booklistview);
		List<String> firstPage = Arrays.asList("星空下的旅程", "春天的花园", "小熊的一天", "科技月刊", "百科辞典 第一卷",
				"百科辞典 第二卷", "百科辞典 第三卷", "百科辞典 第四卷", "百科辞典 第五卷", "百科辞典 第六卷");
		assertEquals(firstPage, texts(list, R.id.item_book_name));

		// footer() is the last position of the header-wrapped adapter; its first child is the more
		// button.
		View more = ((ViewGroup) footer(list)).getChildAt(0);
		more.performClick();
		// Waiting on isClickable as well makes sure the load has finished before the second click;
		// twelve rows alone could show up earlier. 12 rows is the first page of 10 plus the 2
		// remaining books.
		assertTrue(waitFor(() -> rowsOf(list) == 12 && more.isClickable()));
		List<String> all = new ArrayList<String>(firstPage);
		all.add("百科辞典 第七卷");
		all.add("种花的日子（珍藏版）");
		assertEquals(all, texts(list, R.id.item_book_name));
		assertEquals(View.VISIBLE, more.getVisibility());

		// A second click finds nothing more: the button becomes GONE and the row count stays 12.
		more.performClick();
		assertTrue(waitFor(() -> more.getVisibility() == View.GONE));
		assertEquals(12, rowsOf(list));
	}

	@Test
	public void aSearchFindsTheBookNamedByTheWordAWordInNoneShowsTheNoResultRowAndHistoryKeepsBoth()
			throws Exception {
		Activity search = openFromTab444(0);
		ListView list = (ListView) search.findViewById(R.id.list_data);
		// Before any search, the list shows hot keywords in text_data rows.
		assertEquals(Arrays.asList("旅程", "小熊"), texts(list, R.id.text_data));

		search(search, "花园");
		assertEquals(Arrays.asList("春天的花园"), texts(list, R.id.item_book_name));
		Intent detail = click(search, list, 0);
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1002", ((Map<?, ?>) detail.getSerializableExtra("map")).get("_ID"));

		search(search, "海洋");
		// A keyword that matches nothing swaps in SearchResultNullAdapter, whose row starts no
		// activity, so click returns null.
		assertTrue(rowAdapter(list) instanceof SearchResultNullAdapter);
		assertNull(click(search, list, 0));

		// search_delete brings back the history, with the newest keyword first: 海洋 was searched
		// after 花园.
		search.findViewById(R.id.search_delete).performClick();
		assertEquals("搜索历史", ((TextView) search.findViewById(R.id.image_id)).getText().toString());
		assertEquals(Arrays.asList("海洋", "花园"), texts(list, R.id.text_data));
	}

	@Test
	public void anEmptyKeywordAsksForOneAndSearchesNothing() throws Exception {
		Activity search = openFromTab444(0);
		((TextView) search.findViewById(R.id.edview__title)).setText("  ");
		search.findViewById(R.id.search_acount_right_bt).performClick();
		ShadowLooper.idleMainLooper();

		// The message dialog appears, the title stays on hot words, and no T_Home_Search row has a
		// positive _SearchTime, so nothing was recorded.
		assertEquals("请输入内容", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("搜索热词", ((TextView) search.findViewById(R.id.image_id)).getText().toString());
		assertEquals(0, rows("select _KeyWord from T_Home_Search where _SearchTime>0").size());
	}

	private Activity openTab444() throws Exception {
		Intent intent = new Intent(context, MyTabController.class).putExtra("TAB", 444);
		MyTabController launcher = Robolectric.buildActivity(MyTabController.class, intent).setup().get();
		// The launcher hosts each tab in its LocalActivityManager, keyed by the tab number as a
		// string.
		Activity tab = launcher.getLocalActivityManager().getActivity("444");
		// The list is located by walking the decor view, since it is reached here without an id.
		assertTrue(waitFor(() -> findList(tab.getWindow().getDecorView()) != null));
		return tab;
	}

	/** 分类标签上点第 position 行，打开它启动的界面并等它载入完 */
	private Activity openFromTab444(int position) throws Exception {
		Activity tab = openTab444();
		Intent next = click(tab, findList(tab.getWindow().getDecorView()), position);
		// The started Intent is only recorded, so the screen is built from it by class name, which
		// keeps all its extras.
		Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(type, next).setup().get();
		// Search screens show list_data and class screens show booklistview; a non-null adapter
		// marks the end of the first load.
		int listId = type == SearchActivity.class ? R.id.list_data : R.id.booklistview;
		assertTrue(waitFor(() -> ((ListView) screen.findViewById(listId)).getAdapter() != null));
		return screen;
	}

	private void search(Activity search, String word) throws Exception {
		((TextView) search.findViewById(R.id.edview__title)).setText(word);
		search.findViewById(R.id.search_acount_right_bt).performClick();
		View list = search.findViewById(R.id.list_data);
		// The results list turns visible once the search returns, and the title switches to 搜索结果.
		assertTrue(waitFor(() -> list.getVisibility() == View.VISIBLE));
		assertEquals("搜索结果", ((TextView) search.findViewById(R.id.image_id)).getText().toString());
	}

	private static Intent click(Activity activity, ListView list, int position) {
		// The row view is built fresh from the adapter, and the position doubles as the id.
		// getNextStartedActivity removes the recorded Intent, so each Intent is read once, and
		// null means nothing was started.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** 列表的行，不含头尾 */
	private static Adapter rowAdapter(ListView list) {
		Adapter a = list.getAdapter();
		// Unwraps a HeaderViewListAdapter so that counts and rows exclude headers and footers.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static int rowsOf(ListView list) {
		return rowAdapter(list).getCount();
	}

	private static View footer(ListView list) {
		// Works on the wrapped adapter on purpose, so count - 1 lands on the footer.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/** 列表各行（不含头尾）中 id 那个文字 */
	private static List<String> texts(ListView list, int id) {
		Adapter a = list.getAdapter();
		int first = list.getHeaderViewsCount();
		List<String> texts = new ArrayList<String>();
		// Reads positions first to first + rows - 1; with one header and five rows that is 1 to 5.
		for (int i = first; i < first + rowsOf(list); i++) {
			texts.add(((TextView) a.getView(i, null, list).findViewById(id)).getText().toString());
		}
		return texts;
	}

	private static ListView findList(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		// The instanceof test in the loop condition ends at once on leaf views; the search is
		// depth-first and returns the first ListView it meets.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = findList(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 500 rounds of 20 ms, about 10 s, and each round runs pending main-looper
		// tasks so posted results land. The final check is returned so callers can assert on it.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}
}
