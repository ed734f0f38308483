/*
 * Drives the import screen reached from the study tab. It places PDF and EPUB files in the media
 * store, scans for one format, checks the single book found and imports it. It then checks the
 * rows in T_Import_Book_Shelf, the cover saved for each book, that importing again adds nothing,
 * and that opening the imported PDF from the shelf starts PDFViewActivity with its path.
 */
package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvanor.android.pdfreader.PDFViewActivity;
import com.zalvanor.android.view.ScreenTest;

import bookstore.UsFile;

import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * 书房（111）的导入：扫描设备上的PDF或EPUB，选中的书连同封面加入书架
 */
public class BookImportActivityTest extends ScreenTest {

	/**
	 * The media store's general files table; rows inserted here are what the scan can find.
	 */
	private static final Uri FILES = Uri.parse("content://media/external/file");

	@Before
	public void mountStorage() {
		// Storage is marked mounted before each test, so the screen goes on to scan.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** 把一个文件放到设备上（媒体库登记它），返回它的路径 */
	private String onDevice(String name, byte[] content) throws Exception {
		ContentValues values = new ContentValues();
		values.put("_display_name", name);
		values.put("relative_path", "Documents/books");
		// Registers the file by name and relative path; the store then gives a _data path, which
		// is what the app records.
		Uri file = context.getContentResolver().insert(FILES, values);
		try (OutputStream out = context.getContentResolver().openOutputStream(file);
				Cursor row = context.getContentResolver().query(file, new String[] { "_data" }, null, null, null)) {
			out.write(content);
			row.moveToFirst();
			return row.getString(0);
		}
	}

	/** 扫描一种格式，等结果列出 */
	private static ListView scan(Activity screen, int format, String found) throws Exception {
		// rightbutton opens the format choice, and the format button starts the scan; the count
		// text changes when the scan is done.
		screen.findViewById(R.id.rightbutton).performClick();
		screen.findViewById(format).performClick();
		waitFor(() -> found.equals(text(screen, R.id.countbook)));
		return screen.findViewById(R.id.booklist);
	}

	/** 勾选找到的唯一一本书并导入，导入后打开书架 */
	private static Activity importFound(Activity screen, int format, String found) throws Exception {
		ListView list = scan(screen, format, found);
		// Clicking the only row selects it for import.
		shadowOf(list).performItemClick(0);
		screen.findViewById(R.id.impot).performClick();
		// Waits until the import has started the next activity, which is the shelf.
		waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return next(screen);
	}

	@Test
	public void aPdfAndAnEpubOnTheDeviceAreImportedWithTheirCoversOntoTheShelf() throws Exception {
		String pdf = onDevice("期刊.pdf", Files.readAllBytes(dataFile("books/1001/book.pdf").toPath()));
		// The EPUB is built by zipping the unpacked book directory.
		String epub = onDevice("花园.epub", UsFile.zip(dataFile("books/1002/epub")));
		Activity screen = touch(tab111(), R.id.mystudy_import);

		importFound(screen, R.id.pdf, "共搜到1本PDF书籍");
		Activity shelf = importFound(screen, R.id.epub, "共搜到1本EPUB书籍");
		assertEquals(ReaderSpaceTableActivity.class, shelf.getClass());
		// The like expression is false (0) for the PDF, so the PDF sorts first.
		List<Map<String, Object>> books = rows("select _BookPath,_Uuid from T_Import_Book_Shelf order by _BookPath like '%.epub'");
		assertEquals(2, books.size());
		assertEquals(pdf, books.get(0).get("_BOOKPATH"));
		assertEquals(epub, books.get(1).get("_BOOKPATH"));
		// PDF的封面是首页（150×200），EPUB的封面是书里的封面图
		Bitmap pdfCover = BitmapFactory.decodeFile(appFile("/img_cover/" + books.get(0).get("_UUID")).getPath());
		assertEquals(150, pdfCover.getWidth());
		assertEquals(200, pdfCover.getHeight());
		assertArrayEquals(Files.readAllBytes(dataFile("books/1002/epub/OEBPS/cover.png").toPath()),
				Files.readAllBytes(appFile("/img_cover/" + books.get(1).get("_UUID")).toPath()));

		// 已导入的书不再重复导入
		importFound(screen, R.id.pdf, "共搜到1本PDF书籍");
		// Rescanning and importing the same PDF leaves two rows, not three.
		assertEquals(2, rows("select _Uuid from T_Import_Book_Shelf").size());

		GridView grid = shelf.findViewById(R.id.bookgridView);
		assertEquals(2, grid.getCount());
		// 导入的书以文件名为书名
		int position = 0;
		// Steps through the grid until a book's name plus .pdf ends the PDF path; if none matches,
		// getView goes past the last position.
		while (!pdf.endsWith("/" + ((TextView) grid.getAdapter().getView(position, null, grid)
				.findViewById(R.id.bookName)).getText() + ".pdf")) {
			position++;
		}
		shadowOf(grid).performItemClick(position);
		Intent reader = shadowOf(shelf).getNextStartedActivity();
		assertEquals(PDFViewActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(pdf, reader.getStringExtra("uri"));
		// The study tab shows the imported count.
		assertEquals("已导入2本书", text(tab111(), R.id.mystudy_import_txt));
	}

	@Test
	public void withNothingOnTheDeviceNothingIsImported() throws Exception {
		Activity screen = touch(tab111(), R.id.mystudy_import);
		assertEquals(0, scan(screen, R.id.pdf, "共搜到0本PDF书籍").getCount());
		screen.findViewById(R.id.impot).performClick();
		assertEquals("请选择要导入的书籍！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertEquals(0, rows("select _Uuid from T_Import_Book_Shelf").size());
	}
}
