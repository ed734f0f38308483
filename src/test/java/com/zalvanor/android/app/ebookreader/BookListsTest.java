/*
 * Opens MoreBookActivity, BookRankActivity, FreeBookActivity and the topic screen
 * EbookGroupScaleBookActivity against the server's catalog, each with the Intent the home screen
 * uses. It checks the titles listed, paging through the footer row, that a tapped book opens its
 * detail, and where back leads. Each screen waits for its list before the assertions run. Pages
 * hold 10 books; the free list needs one extra empty fetch before its footer goes away.
 */
package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvanor.android.view.BookRankActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The lists tab 333 opens, each as the home screen opens it. */
public class BookListsTest extends StoreScreenTest {

	private <T extends Activity> T open(Class<T> screen) throws Exception {
		// setup() takes the activity through create, start and resume before the wait for its
		// first list load.
		T activity = Robolectric.buildActivity(screen, new Intent(context, screen)).setup().get();
		waitForList(activity);
		return activity;
	}

	private EbookGroupScaleBookActivity openTopic() throws Exception {
		// The topic screen gets scale id 3001 and its title as extras. The title shows up again in
		// the header row checked below.
		Intent intent = new Intent(context, EbookGroupScaleBookActivity.class).putExtra("_ScaleId", 3001)
				.putExtra("_MODULETITLE", "春天里读的书");
		EbookGroupScaleBookActivity topic = Robolectric.buildActivity(EbookGroupScaleBookActivity.class, intent).setup()
				.get();
		waitForList(topic);
		return topic;
	}

	@Test
	public void moreBooksListsTheHomeBookListAndABookOpensItsDetail() throws Exception {
		MoreBookActivity more = open(MoreBookActivity.class);
		ListView list = (ListView) more.findViewById(R.id.booklistview);
		assertEquals(Arrays.asList("星空下的旅程", "春天的花园"), booksShown(list));
		// Two books fit within one page, so the footer is hidden from the start. Position 0 is the
		// first title, book 1001.
		assertEquals(View.GONE, footer(list).getVisibility());
		list.performItemClick(null, 0, 0);
		assertOpensDetail(more, "1001", MoreBookActivity.class);
		more.findViewById(R.id.home_left_btn).performClick();
		assertBackTo(more, 333);
	}

	/** A type that the intent asks for is the list shown, not the first home list. */
	@Test
	public void moreBooksShowsTheTypeTheIntentAsksFor() throws Exception {
		// The server data is edited: a module 2003 line is appended, and book 1003's modules
		// change from 1101,3001 to 2003, so 1003 is the only book in 2003. If the replaced text
		// were not found, replace() would change nothing and the list assertion would fail.
		Path data = serverData(), book = data.resolve("books/1003/book.properties");
		Files.write(data.resolve("modules.txt"), "2003|1035|1|0|0|本月推荐|本月推荐的书\n".getBytes("UTF-8"),
				StandardOpenOption.APPEND);
		Files.write(book, new String(Files.readAllBytes(book), "UTF-8").replace("modules=1101,3001", "modules=2003")
				.getBytes("UTF-8"));
		restart(data);
		Intent intent = new Intent(context, MoreBookActivity.class).putExtra("typeid", 2003);
		MoreBookActivity more = Robolectric.buildActivity(MoreBookActivity.class, intent).setup().get();
		waitForList(more);
		assertEquals(Arrays.asList("小熊的一天"), booksShown((ListView) more.findViewById(R.id.booklistview)));
	}

	@Test
	public void rankingListsFreeBooksThenAllBooksMostSoldFirst() throws Exception {
		BookRankActivity rank = open(BookRankActivity.class);
		ListView list = find(rank.findViewById(449), ListView.class);
		assertEquals(Arrays.asList("春天的花园", "科技月刊"), booksShown(list));
		// The list is looked up again after switching to all books instead of reusing the earlier
		// reference. Only the first four titles, ordered by sales, are checked.
		rank.findViewById(R.id.bookrank_pay).performClick();
		waitForList(rank);
		list = find(rank.findViewById(449), ListView.class);
		assertEquals(Arrays.asList("春天的花园", "星空下的旅程", "小熊的一天", "科技月刊"), booksShown(list).subList(0, 4));
		// In the all-books list, position 1 is the second title, which is book 1001.
		list.performItemClick(null, 1, 1);
		assertOpensDetail(rank, "1001", BookRankActivity.class);
		rank.onBackPressed();
		assertBackTo(rank, 333);
	}

	@Test
	public void freeBooksListsTheFreeBooksAndBackGoesToTab444() throws Exception {
		// 不在免费专区的书不列出
		execute("insert into T_Book_Data (_ID,_Name,_BookBigType,_FreeSpace,_SortID) values (1999,'别的书',-1,0,9999)");
		FreeBookActivity free = open(FreeBookActivity.class);
		ListView list = (ListView) free.findViewById(R.id.booklistview);
		assertEquals(Arrays.asList("春天的花园", "科技月刊"), booksShown(list));
		// Position 1 in the free list is its second title, book 1004.
		list.performItemClick(null, 1, 1);
		assertOpensDetail(free, "1004", FreeBookActivity.class);
		free.findViewById(R.id.rtn).performClick();
		assertBackTo(free, 444);
	}

	@Test
	public void aTopicListsItsBooksUnderItsPoster() throws Exception {
		EbookGroupScaleBookActivity topic = openTopic();
		ListView list = (ListView) topic.findViewById(R.id.booklistview);
		// Adapter position 0 is the poster header, so books start at position 1. Position 2 is the
		// second book, 1003, which the click below opens.
		View head = list.getAdapter().getView(0, null, list);
		assertEquals("春天里读的书", ((TextView) head.findViewById(R.id.headView_discription)).getText());
		assertEquals("内含2本相关图书", ((TextView) head.findViewById(R.id.headView_bookcount)).getText());
		Drawable poster = head.findViewById(R.id.scalebook_headview).getBackground();
		assertShows(serverPicture("pictures/504.png"), poster);
		assertEquals(Arrays.asList("春天的花园", "小熊的一天"), booksShown(list));
		list.performItemClick(null, 2, 2);
		assertOpensDetail(topic, "1003", EbookGroupScaleBookActivity.class);
		topic.onBackPressed();
		assertBackTo(topic, 333);
	}

	/** Pages of 10, then the rest: the footer goes when nothing more comes. */
	@Test
	public void moreTopicAndFreeListsPageOnToTheEndOfTheCatalog() throws Exception {
		// Each list now holds 14 distinct titles, so the first page shows 10 rows and one page-on
		// brings in the remaining 4.
		moreBooks(12);
		ListView more = (ListView) open(MoreBookActivity.class).findViewById(R.id.booklistview);
		ListView topic = (ListView) openTopic().findViewById(R.id.booklistview);
		ListView free = (ListView) open(FreeBookActivity.class).findViewById(R.id.booklistview);
		for (ListView list : new ListView[] { more, topic, free }) {
			assertEquals(10, rowsOf(list).getCount());
			pageOn(list);
			List<String> books = booksShown(list);
			// Titles are counted through a HashSet, so a title repeated across pages would bring
			// the count below 14.
			assertEquals(14, new HashSet<String>(books).size());
		}
		assertEquals(View.GONE, footer(more).getVisibility());
		assertEquals(View.GONE, footer(topic).getVisibility());
		// 免费专区：取到新书时仍可再翻，再翻没有新书才结束
		assertEquals(View.VISIBLE, footer(free).getVisibility());
		// The toast record is cleared so that the latest toast can only come from this last
		// page-on. That fetch returns nothing new, leaving 14 rows and a hidden footer.
		ShadowToast.reset();
		pageOn(free);
		assertEquals(14, rowsOf(free).getCount());
		assertEquals(View.GONE, footer(free).getVisibility());
		assertEquals("数据已加载至最后", ShadowToast.getTextOfLatestToast());
	}

	/** A tap on the footer row beside its image opens no book. */
	@Test
	public void aTapOnTheFooterRowOpensNoBook() throws Exception {
		moreBooks(12);
		for (Activity screen : new Activity[] { open(MoreBookActivity.class), openTopic() }) {
			ListView list = (ListView) screen.findViewById(R.id.booklistview);
			// The click is aimed at the last position with the footer as its view and id 0. No
			// activity may start from it.
			list.performItemClick(footer(list), list.getCount() - 1, 0);
			assertNull(shadowOf(screen).getNextStartedActivity());
		}
	}

	private static void pageOn(ListView list) throws Exception {
		// The footer must be visible before the click. Waiting until it reports clickable again is
		// how the test knows the page load has finished.
		View footer = footer(list);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		waitFor(footer::isClickable);
	}
}
