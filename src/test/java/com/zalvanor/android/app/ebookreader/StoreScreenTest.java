package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivizo.android.common.SocketFactory;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.adc32.StoreServerTest;
import com.zalvanor.android.view.MyTabController;

import bookstore.BookStoreServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The store screens against the server stand-in: their loads run on background threads and end
 * on the main looper, so the tests turn the looper until the screen shows the result. Pictures
 * are decoded for real, so a cover on the screen can be matched with the server's file.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class StoreScreenTest extends StoreServerTest {

	protected static void waitFor(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return;
			}
		}
		fail("the screen did not finish loading");
	}

	/** The screen the given one started last, opened with the intent it was given. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The loading wheel of a list screen is hidden once its first page is shown. */
	protected static void waitForList(Activity screen) throws Exception {
		waitFor(() -> screen.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
	}

	protected static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The rows of a list, without its headers and footers. */
	protected static Adapter rowsOf(ListView list) {
		Adapter a = list.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The book names a list shows, each row checked to show that book's cover from the server. */
	protected static List<String> booksShown(ListView list) throws Exception {
		Map<String, String> covers = new HashMap<String, String>();
		for (File dir : dataFile("books").listFiles()) {
			Properties book = new Properties();
			try (Reader r = new InputStreamReader(new FileInputStream(new File(dir, "book.properties")), "UTF-8")) {
				book.load(r);
			}
			covers.put(book.getProperty("name"), "books/" + dir.getName() + "/cover.png");
		}
		Adapter rows = rowsOf(list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list);
			String name = ((TextView) row.findViewById(R.id.item_book_name)).getText().toString();
			ImageView cover = (ImageView) row.findViewById(R.id.item_book_pic);
			waitFor(() -> cover.getDrawable() != null);
			// 测试加上的书用1002的封面
			assertShows(serverPicture(covers.containsKey(name) ? covers.get(name) : "books/1002/cover.png"), cover.getDrawable());
			names.add(name);
		}
		return names;
	}

	/** The list's footer button ("read more"). */
	protected static View footer(ListView list) {
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		return ((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(0);
	}

	/** The screen last started BookDetailActivity for the book, telling it where it came from. */
	protected static void assertOpensDetail(Activity from, String bookId, Class<?> activityName) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(bookId, ((Map<?, ?>) intent.getSerializableExtra("map")).get("_ID"));
		assertEquals(activityName, intent.getSerializableExtra("activityName"));
	}

	/** The screen last started the launcher on the tab. */
	protected static void assertBackTo(Activity from, int tab) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(MyTabController.class.getName(), intent.getComponent().getClassName());
		assertEquals(tab, intent.getIntExtra("TAB", 0));
	}

	/** The drawable shows the picture (same size, same colour in the middle). */
	protected static void assertShows(Bitmap expected, Drawable actual) {
		Bitmap b = ((BitmapDrawable) actual).getBitmap();
		assertEquals(expected.getWidth() + "x" + expected.getHeight(), b.getWidth() + "x" + b.getHeight());
		assertEquals(expected.getPixel(b.getWidth() / 2, b.getHeight() / 2), b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
	}

	protected static Bitmap serverPicture(String path) {
		return BitmapFactory.decodeFile(dataFile(path).getPath());
	}

	/**
	 * The server restarted on a copy of its data with {@code count} more free books (ids from
	 * 2101), each in the home list 2001 and the topic 3001, so that the lists run to a second page.
	 */
	protected void moreBooks(int count) throws Exception {
		Path data = serverData(), from = new File("stubs/server/data").toPath();
		String book = new String(Files.readAllBytes(from.resolve("books/1002/book.properties")), "UTF-8");
		for (int i = 1; i <= count; i++) {
			Path dir = Files.createDirectories(data.resolve("books/" + (2100 + i)));
			Files.write(dir.resolve("book.properties"), book.replace("春天的花园", "第" + i + "本")
					.replace("2001,1201,3001", "2001,3001").replace("file=1002/epub", "file=1001/book.pdf").getBytes("UTF-8"));
			Files.copy(from.resolve("books/1002/cover.png"), dir.resolve("cover.png"));
		}
		restart(data);
	}

	/** A copy of the server's data, for a test to change before {@link #restart}. */
	protected Path serverData() throws Exception {
		Path data = folder.newFolder("data").toPath(), from = new File("stubs/server/data").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Files.copy(f, data.resolve(from.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return data;
	}

	protected void restart(Path data) throws Exception {
		server.close();
		server = new BookStoreServer(0, data.toFile());
		SocketHandler.init("127.0.0.1", server.getPort());
		SocketFactory.init("127.0.0.1", server.getPort());
	}
}
