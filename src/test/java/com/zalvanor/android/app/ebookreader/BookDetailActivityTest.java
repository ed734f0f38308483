/*
 * Drives BookDetailActivity through its screens. It checks the details, previews and comment count
 * the server supplies, and the format and size of each book's download. It also checks putting a
 * free book on the shelf, which downloads it and stores it encrypted. The rest covers the paid
 * path: a login prompt, an unpaid or paid Alipay order, and server confirmation through one pass
 * of BookBuyStateQueryService.
 */
package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.mivizo.android.common.DESUtil;
import com.mivizo.android.common.FileUtil;
import com.zalvanor.android.adc32.BookBuyStateQueryService;
import com.zalvanor.android.adc32.EbookDownloadService;
import com.zalvanor.android.alipay.AlipayActivity;
import com.zalvanor.android.view.AccountUIActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BookDetailActivityTest extends BookScreenTest {

	/**
	 * payForTest is static and would outlast this test, so it is reset so each test starts with
	 * payments that fail.
	 */
	@After
	public void leavePaymentsUnpaid() {
		AlipayActivity.payForTest = false;
	}

	/**
	 * Clicks a button on the most recent dialog, then idles the main looper so the click's posted
	 * work has run before the next assertion.
	 */
	private static void clickDialog(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aBookFromItsClassListShowsTheServersDetailsPreviewsAndCommentCount() throws Exception {
		BookDetailActivity detail = openFromClassList("101", "文学", 1);
		assertEquals("小熊的一天", text(detail, R.id.booknme));
		// The note text is shown with three leading tabs.
		assertEquals("\t\t\t小熊从早到晚的一天。", text(detail, R.id.note_view));
		assertEquals("出版社: 星河出版社", text(detail, R.id.detail_publish));
		assertEquals("1", text(detail, R.id.comment_count_txt));
		assertEquals(2, ((Gallery) detail.findViewById(R.id.cover_Gallery)).getAdapter().getCount());
		// The second preview is saved as 1.jpg, so preview files are named from a zero-based
		// index.
		assertArrayEquals(Files.readAllBytes(dataFile("books/1003/preview2.png").toPath()),
				Files.readAllBytes(appFile("/img_preview/1003/1.jpg").toPath()));

		// 书单里有而服务端已没有的书：仍显示书单的数据，预览为默认图
		execute("update T_Book_Data set _ID=9999 where _ID=1003");
		// Builds the same extras the class list sends: the calling activity and the book's row as
		// a map.
		Intent gone = new Intent(context, BookDetailActivity.class).putExtra("activityName", ClassBookActivity.class)
				.putExtra("map", (HashMap<String, Object>) rows("select * from T_Book_Data where _ID=9999").get(0));
		detail = openDetail(gone);
		assertEquals("小熊的一天", text(detail, R.id.booknme));
		assertEquals("0", text(detail, R.id.comment_count_txt));
		assertEquals(1, ((Gallery) detail.findViewById(R.id.cover_Gallery)).getAdapter().getCount());
		// No preview row is written for a book the server lacks.
		assertEquals(0, rows("select _ID from T_Preview where _ID=9999").size());
	}

	@Test
	public void theDetailShowsEachFormatAndTheSizeOfItsDownload() throws Exception {
		// Each entry is class id, class name, list position, book id, and the format label
		// expected.
		String[][] books = { { "101", "文学", "0", "1001", "pdf" }, { "103", "生活", "0", "1002", "epub" },
				{ "101", "文学", "1", "1003", "富媒体" } };
		for (String[] book : books) {
			BookDetailActivity detail = openFromClassList(book[0], book[1], Integer.parseInt(book[2]));
			download(Integer.parseInt(book[3]));
			Object length = rows("select _FileLength from T_Reader_Space_Download where _ID=" + book[3]).get(0)
					.get("_FILELENGTH");
			// 详情界面把格式、大小两栏的id改为117、118
			assertEquals("格式: " + book[4], text(detail, 117));
			// The size comes from the length recorded with the download task, formatted by
			// FileUtil, so the check does not depend on the file's byte count.
			assertEquals("大小: " + new FileUtil().getFileSizeStr(length.toString()), text(detail, 118));
		}
	}

	@Test
	public void aFreeBookPutOnTheShelfDownloadsOnceTheServerAnswersAndLiesEncrypted() throws Exception {
		BookDetailActivity detail = openFromClassList("103", "生活", 0);
		assertEquals("春天的花园", text(detail, R.id.booknme));
		// A free book shows no buy button.
		assertEquals(View.GONE, detail.findViewById(R.id.by).getVisibility());
		detail.findViewById(R.id.rad).performClick();
		assertEquals("已添加到书架中", ShadowToast.getTextOfLatestToast());
		assertEquals("春天的花园", rows("select _Name from T_Reader_Space_Shelf where _ID=1002").get(0).get("_NAME"));
		// Gets the download service from the intent the shelf action started; its loop does not
		// run, so each pass below is explicit.
		EbookDownloadService downloads = service(startedService(EbookDownloadService.class));
		String task = "select _Status from T_Reader_Space_Download where _ID=1002";

		serverDown();
		onePass(downloads, "doDownloadTask");
		// With the server unreachable, the task is left at status 1.
		assertEquals("1", rows(task).get(0).get("_STATUS"));

		serverUp();
		onePass(downloads, "doDownloadTask");
		assertEquals("2", rows(task).get(0).get("_STATUS"));
		assertEquals("2", rows("select _ExtendNameType from T_Reader_Space_Shelf where _ID=1002").get(0).get("_EXTENDNAMETYPE"));
		File epub = appFile("/downloads/EPUB/1002.epub");
		byte[] stored = Files.readAllBytes(epub.toPath());
		// The stored file does not start with the zip signature PK, so it is encrypted; decrypting
		// it in place yields a valid EPUB zip.
		assertFalse(stored[0] == 'P' && stored[1] == 'K');
		new DESUtil().decryptionFile(epub.getPath());
		try (ZipFile zip = new ZipFile(epub)) {
			assertNotNull(zip.getEntry("OEBPS/chapter1.xhtml"));
		}
	}

	/**
	 * Presses buy and checks the order's book id and price of 3.0, then opens the Alipay screen
	 * from that intent and presses its pay button.
	 */
	private static AlipayActivity pay(BookDetailActivity detail) {
		detail.findViewById(R.id.by).performClick();
		Intent order = shadowOf(detail).getNextStartedActivity();
		assertEquals("100003", order.getStringExtra("originBookId"));
		assertEquals(3.0f, order.getFloatExtra("price", 0), 0);
		AlipayActivity alipay = Robolectric.buildActivity(AlipayActivity.class, order).setup().get();
		assertTrue(text(alipay, android.R.id.text1).contains("小熊的一天"));
		alipay.findViewById(android.R.id.button1).performClick();
		return alipay;
	}

	@Test
	public void anUnpaidOrderLeavesTheBookUnboughtAndAReportedPaymentIsConfirmedByTheServer() throws Exception {
		assertEquals(0, login(READER, PASSWORD).returnCode);
		BookBuyStateQueryService orders = service(startedService(BookBuyStateQueryService.class));
		BookDetailActivity detail = openFromClassList("101", "文学", 1);

		AlipayActivity alipay = pay(detail);
		assertTrue(alipay.isFinishing());
		// An unpaid order finishes the payment screen without returning to the detail screen, and
		// writes no cash row.
		assertNull(shadowOf(alipay).getNextStartedActivity());
		assertEquals(0, rows("select _ID from T_Reader_Space_Cash").size());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.by).getVisibility());

		AlipayActivity.payForTest = true;
		// With payForTest set, the payment screen goes back to BookDetailActivity, whose dialog
		// must be accepted before the rows exist.
		Intent paid = shadowOf(pay(detail)).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), paid.getComponent().getClassName());
		openDetail(paid);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		String cash = "select _BuyState from T_Reader_Space_Cash where _OriginalBookId='100003' and _ReaderId='" + READER + "'";
		String task = "select _Status from T_Reader_Space_Download where _ID=1003";
		assertEquals("0", rows(cash).get(0).get("_BUYSTATE"));
		// After the client records the payment, the buy state is still 0 and the download is held
		// at -1.
		assertEquals("-1", rows(task).get(0).get("_STATUS"));

		// 服务端未收到付款：仍未购买
		onePass(orders, "doFliterAction");
		assertEquals("0", rows(cash).get(0).get("_BUYSTATE"));
		assertEquals("-1", rows(task).get(0).get("_STATUS"));

		server.pay(READER, 1003);
		// The query service's pass confirms only once the server has the payment: state 1 and
		// download status 0.
		onePass(orders, "doFliterAction");
		assertEquals("1", rows(cash).get(0).get("_BUYSTATE"));
		assertEquals("0", rows(task).get(0).get("_STATUS"));
		detail = openFromClassList("101", "文学", 1);
		// A bought book hides buy and shows the shelf button.
		assertEquals(View.GONE, detail.findViewById(R.id.by).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.rad).getVisibility());
	}

	@Test
	public void buyingNeedsALoginAndOpensNoPaymentForABoughtBookOrWithoutTheServer() throws Exception {
		BookDetailActivity detail = openFromClassList("101", "文学", 1);
		detail.findViewById(R.id.by).performClick();
		// Without a login, buying shows a dialog whose positive button opens AccountUIActivity
		// with the book id.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent account = shadowOf(detail).getNextStartedActivity();
		assertEquals(AccountUIActivity.class.getName(), account.getComponent().getClassName());
		assertEquals("1003", account.getStringExtra("_BOOKID"));

		assertEquals(0, login(READER, PASSWORD).returnCode);
		detail = openFromClassList("101", "文学", 1);
		// 在别处已买下
		server.pay(READER, 1003);
		detail.findViewById(R.id.by).performClick();
		assertEquals("您已购买过该书", ShadowToast.getTextOfLatestToast());
		// A book already bought only shows a toast and starts nothing.
		assertNull(shadowOf(detail).getNextStartedActivity());

		detail = openFromClassList("101", "文学", 0);
		assertEquals("星空下的旅程", text(detail, R.id.booknme));
		serverDown();
		detail.findViewById(R.id.by).performClick();
		// Position 0 in class 101 is book 1001; with the server unreachable, no payment screen
		// opens.
		assertNull(shadowOf(detail).getNextStartedActivity());
	}
}
