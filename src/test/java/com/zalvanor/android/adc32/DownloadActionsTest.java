/*
 * Checks that books downloaded from the local BookStoreServer end up readable in the app folder
 * and are recorded in the database. Each test logs in through the base class, then calls
 * download() to shelve a book, add its task and run it. The PDF and EPUB results are compared
 * after DESUtil decrypts them, and the page book is parsed with Ebook2. An ebook id the server
 * does not know leaves no rows, and the last test reads the user id from the first request a
 * download sends.
 */
package com.zalvanor.android.adc32;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivizo.android.common.DESUtil;
import com.zalvanor.android.ebook55.Ebook2;
import com.zalvanor.android.ebook55.ResData;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Test;

public class DownloadActionsTest extends StoreServerTest {

	/**
	 * Runs DESUtil.decryptionFile on the file's path and then reads that same path back, so the
	 * result is whatever the call leaves on disk at that path.
	 */
	private static byte[] decrypted(String path) throws Exception {
		new DESUtil().decryptionFile(appFile(path).getPath());
		return Files.readAllBytes(appFile(path).toPath());
	}

	@Test
	public void pdfAndEpubBooksAreTakenOutOfTheirWrappers() throws Exception {
		assertEquals(0, login(READER, PASSWORD).returnCode);
		download(1001);
		// After decryption, book 1001 must match the server's book.pdf byte for byte, and no
		// 1001.US file may remain directly under /downloads.
		assertArrayEquals(Files.readAllBytes(dataFile("books/1001/book.pdf").toPath()), decrypted("/downloads/PDF/1001.pdf"));
		assertFalse(appFile("/downloads/1001.US").exists());
		// rows() returns values as strings under upper-cased column names, so "_ExtendNameType" is
		// read back as _EXTENDNAMETYPE. After this download the free read count has gone from 1 to
		// 2.
		Map<String, Object> shelf = rows("select _ExtendNameType,_FreeReadCountBefore,_FreeReadCount from T_Reader_Space_Shelf").get(0);
		assertEquals("1", shelf.get("_EXTENDNAMETYPE"));
		assertEquals("1", shelf.get("_FREEREADCOUNTBEFORE"));
		assertEquals("2", shelf.get("_FREEREADCOUNT"));
		// The finished task carries status "2" and the id of the reader who was logged in when
		// download() ran.
		Map<String, Object> task = rows("select _Status,_ReaderId from T_Reader_Space_Download").get(0);
		assertEquals("2", task.get("_STATUS"));
		assertEquals(READER, task.get("_READERID"));

		download(1002);
		File epub = appFile("/downloads/EPUB/1002.epub");
		// The decrypted bytes are written back over the same file so that ZipFile opens a plain
		// archive. An EPUB container must have "mimetype" as its first entry, which is what the
		// next assertion checks.
		Files.write(epub.toPath(), decrypted("/downloads/EPUB/1002.epub"));
		try (ZipFile zip = new ZipFile(epub)) {
			assertEquals("mimetype", zip.entries().nextElement().getName());
			assertTrue(zip.getEntry("OEBPS/chapter1.xhtml") != null);
		}
	}

	@Test
	public void thePageBookOpensInTheReaderAndAnUnknownBookDropsItsTask() throws Exception {
		assertEquals(0, login(READER, PASSWORD).returnCode);
		download(1003);
		Ebook2 book = new Ebook2();
		book.open(appFile("/downloads/US/1003/1.US").getPath());
		book.createElemsTable();
		assertEquals(0, book.type);
		assertEquals(3, book.pageCount);
		assertEquals(3, book.vPageTable.getCount());
		assertEquals("<p>早上，小熊醒来了。</p>", book.elemsTable.getElem(2).get("context"));
		ResData image = book.resImageTable.getResData(4);
		assertEquals("png", image.extName);
		assertEquals(dataFile("books/1003/page1.png").length(), image.length);
		book.close();

		// Book 9999 is unknown to the server. Even though download() inserted a shelf row and
		// adding the task returned 0, both rows must be gone afterwards.
		download(9999);
		assertEquals(0, rows("select _ID from T_Reader_Space_Download where _ID=9999").size());
		assertEquals(0, rows("select _ID from T_Reader_Space_Shelf where _ID=9999").size());
	}

	@Test
	public void aDownloadAsksUnderTheLoggedInReader() throws Exception {
		assertEquals(0, login(READER, PASSWORD).returnCode);
		// Inside userSentBy the request goes to a capture socket that never answers, so this
		// download gets no reply. Only the login id in its first request is checked.
		assertEquals(READER, userSentBy(() -> {
			download(1002);
			return null;
		}));
	}
}
