/*
 * Tests the publisher tab of the launcher, a single publisher's screen, and the class screens of a
 * publisher against the store server that StoreServerTest provides. They check the names, pictures
 * and intents each click starts. Loads finish on the main looper, so every helper and test turns
 * it through waitFor until a list appears, an adapter is set or the progress bar hides. Pictures
 * are compared by the colour of their centre pixel with the server's own files, read through
 * dataFile.
 */
package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivizo.android.view.HomeListViewCust;
import com.zalvanor.android.adc32.StoreServerTest;
import com.zalvanor.android.ebook55.BitmapCache;
import com.zalvanor.android.view.MyTabController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * 出版社标签（555）、一家出版社的界面，以及出版社的社内分类和分类下的书
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublisherScreensTest extends StoreServerTest {

	/**
	 * Checks the condition before each turn of the main looper and sleeps 20 ms between tries,
	 * failing with "timed out" after 20 seconds. A condition that is already true returns at once,
	 * without running any work still queued on the main thread.
	 */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/**
	 * Depth-first search that returns the first view of the type in pre-order, the root itself
	 * included, or null when none exists. The ViewGroup test in the loop condition makes leaf
	 * views end the loop at once.
	 */
	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The colour at the integer middle, e.g. (50, 30) for a 100x60 bitmap, is used as a cheap
	 * fingerprint to match a shown picture with its source file.
	 */
	private static int centre(Bitmap bitmap) {
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static int centreOf(String picture) {
		return centre(BitmapFactory.decodeFile(dataFile("pictures/" + picture).getPath()));
	}

	/** 从启动器进出版社标签，等出版社列表出来 */
	private Activity publisherTab() throws Exception {
		// The TAB extra of 555 makes the launcher show the publisher tab, whose activity is looked
		// up under the id "555".
		Intent intent = new Intent(context, MyTabController.class).putExtra("TAB", 555);
		MyTabController controller = Robolectric.buildActivity(MyTabController.class, intent).setup().get();
		Activity tab = controller.getLocalActivityManager().getActivity("555");
		// The tab adds its ListView only after the publishers have loaded, so the test waits for
		// it to exist.
		waitFor(() -> find(tab.getWindow().getDecorView(), ListView.class) != null);
		return tab;
	}

	/** 在出版社标签里点第position家，打开它的界面，等内容载入 */
	private EbookPublisherActivity openPublisher(int position) throws Exception {
		Activity tab = publisherTab();
		// Robolectric records the intent that an item click starts but does not launch it, so the
		// publisher screen is built by hand from that recorded intent.
		shadowOf(find(tab.getWindow().getDecorView(), ListView.class)).performItemClick(position);
		Intent intent = shadowOf(tab).getNextStartedActivity();
		EbookPublisherActivity publisher = Robolectric.buildActivity(EbookPublisherActivity.class, intent).setup().get();
		// The screen hides progressBar1 once its content has loaded.
		waitFor(() -> publisher.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		return publisher;
	}

	/**
	 * Reads only the children that are currently attached, skipping any row without
	 * item_book_name, so the list must already be laid out.
	 */
	private static List<String> names(ViewGroup list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.item_book_name);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	@Test
	public void tab555ListsTheServersPublishersWithTheirIcons() throws Exception {
		ListView list = find(publisherTab().getWindow().getDecorView(), ListView.class);
		assertEquals(3, list.getAdapter().getCount());
		String[] names = { "星河出版社", "晨光出版社", "远山出版社" };
		String[] icons = { "501.png", "502.png", "506.png" };
		for (int i = 0; i < names.length; i++) {
			// A null convertView makes the adapter build a fresh row, so each row can be checked
			// without laying out the list.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.gpublisherName)).getText().toString());
			ImageView icon = row.findViewById(R.id.gpublisherImg);
			// Icons load in the background, so the test waits until a BitmapDrawable with a bitmap
			// is set.
			waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);
			assertEquals(centreOf(icons[i]), centre(((BitmapDrawable) icon.getDrawable()).getBitmap()));
		}
	}

	@Test
	public void aPublisherShowsItsPostersAndExactlyItsBooksABookOpensItsDetailAndBackReturnsToTab555()
			throws Exception {
		EbookPublisherActivity publisher = openPublisher(0);
		assertEquals("星河出版社", ((TextView) publisher.findViewById(R.id.publisher_title)).getText().toString());
		// 子栏目：1101 书目，1102 海报
		assertEquals(2, rows("select _ID from T_Module where _ModuleMark=11").size());

		Gallery posters = find(publisher.findViewById(R.id.publisher_gallerylayout), Gallery.class);
		assertEquals(2, posters.getAdapter().getCount());
		String[] pictures = { "504.png", "505.png" };
		for (int i = 0; i < pictures.length; i++) {
			// The two posters of the first publisher are expected in server order, 504 then 505.
			ImageView poster = (ImageView) posters.getAdapter().getView(i, null, posters);
			assertEquals(centreOf(pictures[i]), centre(((BitmapDrawable) poster.getDrawable()).getBitmap()));
		}

		HomeListViewCust books = find(publisher.findViewById(R.id.publisherscrollinearla), HomeListViewCust.class);
		assertEquals(List.of("星空下的旅程", "小熊的一天"), names(books));
		books.getChildAt(1).performClick();
		Intent detail = shadowOf(publisher).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1003", ((Map<?, ?>) detail.getSerializableExtra("map")).get("_ID"));
		// The activityName extra tells the detail screen which screen it came from.
		assertEquals(EbookPublisherActivity.class, detail.getSerializableExtra("activityName"));

		// The left button starts the launcher on tab 555 and finishes the publisher screen.
		publisher.findViewById(R.id.publisher_left_btn).performClick();
		Intent back = shadowOf(publisher).getNextStartedActivity();
		assertEquals(MyTabController.class.getName(), back.getComponent().getClassName());
		assertEquals(555, back.getIntExtra("TAB", 0));
		assertTrue(publisher.isFinishing());
	}

	@Test
	public void aPublisherWithoutPostersOrBooksShowsTheDefaultPictureAndTheNoBookImage() throws Exception {
		// Position 2 is the third publisher, which has neither posters nor books on the server.
		EbookPublisherActivity publisher = openPublisher(2);
		Gallery posters = find(publisher.findViewById(R.id.publisher_gallerylayout), Gallery.class);
		// Without posters the gallery holds one default entry, and assertSame checks it is the
		// very bitmap BitmapCache holds, not a fresh decode.
		assertEquals(1, posters.getAdapter().getCount());
		ImageView poster = (ImageView) posters.getAdapter().getView(0, null, posters);
		assertSame(BitmapCache.getInstance().getBitmap(R.drawable.home_galleryo, publisher),
				((BitmapDrawable) poster.getDrawable()).getBitmap());
		assertNull(posters.getOnItemClickListener());

		ViewGroup content = publisher.findViewById(R.id.publisherscrollinearla);
		// With no books there is no book list at all, and the content's second child instead shows
		// the alter_nobook background.
		assertNull(find(content, HomeListViewCust.class));
		assertEquals(R.drawable.alter_nobook, shadowOf(content.getChildAt(1).getBackground()).getCreatedFromResId());
	}

	/**
	 * 社内分类：程序里没有界面打开它，按它自己读的参数（出版社、出版社书目栏目）启动
	 */
	@Test
	public void aPublishersClassesOpenTheBooksOfOneClass() throws Exception {
		// No screen opens this one, so the intent is built with the extras it reads: publisher id
		// 12, its name and book module 1201.
		Intent intent = new Intent(context, EbookPublisherClassActivity.class).putExtra("_ID", "12")
				.putExtra("_PublisherName", "晨光出版社").putExtra("moduleBookID", 1201);
		EbookPublisherClassActivity classes = Robolectric.buildActivity(EbookPublisherClassActivity.class, intent)
				.setup().get();
		ListView classList = find(classes.getWindow().getDecorView(), ListView.class);
		waitFor(() -> classList.getAdapter() != null);
		// populateItems lays out the rows so that getChildAt returns them.
		shadowOf(classList).populateItems();
		String[] expected = { "全部书籍", "科技", "生活" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], ((TextView) classList.getChildAt(i).findViewById(R.id.className)).getText());
			// The first row, 全部书籍, counts both of the publisher's books, and each class counts
			// one.
			assertEquals(i == 0 ? "2本" : "1本",
					((TextView) classList.getChildAt(i).findViewById(R.id.bookCount)).getText().toString());
		}
		// Position 1 is the class 科技, whose only book is 科技月刊.
		shadowOf(classList).performItemClick(1);
		Intent next = shadowOf(classes).getNextStartedActivity();
		assertEquals(ClassPublisherBookActivity.class.getName(), next.getComponent().getClassName());

		ClassPublisherBookActivity books = Robolectric.buildActivity(ClassPublisherBookActivity.class, next).setup()
				.get();
		ListView bookList = books.findViewById(R.id.booklistview);
		waitFor(() -> bookList.getAdapter() != null);
		shadowOf(bookList).populateItems();
		assertEquals(List.of("科技月刊"), names(bookList));
		shadowOf(bookList).performItemClick(0);
		Intent detail = shadowOf(books).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1004", ((Map<?, ?>) detail.getSerializableExtra("map")).get("_ID"));
	}
}
