/*
 * Drives PDFViewActivity from end to end. A book is put on the shelf from its detail screen, one
 * download pass runs, and the reader is opened from ReaderSpaceTableActivity or the study tab.
 * Touches go as MotionEvents to the ReaderView found in globalContainer's first child, and settle
 * advances the main looper one second after each action so posted work finishes. The checks cover
 * the file on disk, which is plain PDF only while the reader is open, and the shelf row's _isDes
 * and page number. They also cover bookmarks, brightness, sharing, locked pages with the buy
 * dialog, and a non-PDF import.
 */
package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.frontia.api.FrontiaSocialShare;
import com.mivizo.android.common.DBFactory;
import com.mivizo.android.view.SeekBarDialog;
import com.zalvanor.android.adc32.EbookDownloadService;
import com.zalvanor.android.alipay.AlipayActivity;
import com.zalvanor.android.epubreader.BuyBookDialog;
import com.zalvanor.android.pdfreader.PDFViewActivity;
import com.zalvanor.android.pdfreader.PdfMarkDialog;
import com.zalvanor.android.pdfreader.ReaderView;
import com.zalvanor.android.view.MyTabController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * PDF 阅读器：书城的书经详情界面放上书架、由下载服务下载后，从书架（或书房）打开
 */
public class PdfReaderTest extends BookScreenTest {

	private static final String PDF = "/downloads/PDF/";

	@After
	public void signOutOfShare() {
		// The share account is static state, so it is reset after each test and one test's sign-in
		// does not reach the next.
		FrontiaSocialShare.setAccount(null);
	}

	/** 分类书单上第 position 本书放上书架（免费书“阅读”，付费书“试读”），下载服务下载一轮 */
	private void download(String classId, String className, int position) throws Exception {
		BookDetailActivity detail = openFromClassList(classId, className, position);
		View read = detail.findViewById(R.id.rad);
		(read.getVisibility() == View.VISIBLE ? read : detail.findViewById(R.id.tryrad)).performClick();
		onePass(service(startedService(EbookDownloadService.class)), "doDownloadTask");
	}

	/** 免费的期刊（用 1001 的 PDF，3 页）下载后从书架打开 */
	private PDFViewActivity openFreeBook() throws Exception {
		download("102", "科技", 0);
		// A null Intent builds the shelf with Robolectric's default Intent.
		return openFromShelf(null).get();
	}

	/** 书架上点第一本书，打开它的阅读器 */
	private static ActivityController<PDFViewActivity> openFromShelf(Intent shelfIntent) throws Exception {
		ReaderSpaceTableActivity shelf = Robolectric.buildActivity(ReaderSpaceTableActivity.class, shelfIntent).setup().get();
		shadowOf((GridView) shelf.findViewById(R.id.bookgridView)).performItemClick(0);
		return open(shadowOf(shelf).getNextStartedActivity());
	}

	private static ActivityController<PDFViewActivity> open(Intent intent) throws Exception {
		assertEquals(PDFViewActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<PDFViewActivity> reader = Robolectric.buildActivity(PDFViewActivity.class, intent).setup();
		// Settling after setup lets the first page render before anything reads the ReaderView.
		settle();
		return reader;
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static ReaderView pages(PDFViewActivity reader) {
		// globalContainer's first child holds the ReaderView at index 0 and the bookmark image at
		// index 1.
		return (ReaderView) ((ViewGroup) reader.globalContainer.getChildAt(0)).getChildAt(0);
	}

	private static void tap(PDFViewActivity reader, float x) {
		ReaderView pages = pages(reader);
		long t = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		// Down and up 50 ms apart at the same point make a tap, not a swipe; y 200 is within the
		// page.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 200, 0));
		settle();
	}

	private static void tapRight(PDFViewActivity reader) {
		// 5 px from the right edge turns forward, tap(reader, 5) turns back, and the middle opens
		// the menu.
		tap(reader, pages(reader).getWidth() - 5);
	}

	/** 点屏幕中间打开菜单 */
	private static void menu(PDFViewActivity reader) {
		tap(reader, pages(reader).getWidth() / 2);
	}

	/** 底部菜单的第 i 个按钮：0 进度，1 亮度，3 分享 */
	private static void bottomMenu(PDFViewActivity reader, int i) {
		// The menu view is found by its type among the container's children; if it is absent an
		// AssertionError is thrown.
		for (int c = 0; c < reader.globalContainer.getChildCount(); c++) {
			View v = reader.globalContainer.getChildAt(c);
			if (v instanceof PDF_Or_Epub_P_EbookMenuView) {
				((ViewGroup) v).getChildAt(i).performClick();
				settle();
				return;
			}
		}
		throw new AssertionError("no menu");
	}

	/** 手指从 fromX 一帧一段地划到 toX 后抬起 */
	private static void swipe(PDFViewActivity reader, float fromX, float toX) {
		ReaderView pages = pages(reader);
		long down = SystemClock.uptimeMillis();
		pages.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		// Four moves, 16 ms apart, each covering a quarter of the way: from 280 to 40 they land at
		// 220, 160, 100 and 40.
		for (int i = 1; i <= 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pages.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
					fromX + (toX - fromX) * i / 4, 200, 0));
		}
		pages.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, 200, 0));
		settle();
	}

	/** 用户把拖动条拖到 value */
	private static void drag(SeekBar seek, int value) {
		seek.setProgress(value);
		// setProgress reports fromUser false, so the listener is called by hand with true and then
		// told the touch ended, as a real drag would.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, value, true);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
	}

	/** 进度对话框里拖到第 page 页 */
	private static SeekBarDialog seekTo(PDFViewActivity reader, int page) {
		menu(reader);
		bottomMenu(reader, 0);
		SeekBarDialog dialog = (SeekBarDialog) ShadowDialog.getLatestDialog();
		SeekBar seek = dialog.findViewById(R.id.seek);
		drag(seek, page);
		settle();
		return dialog;
	}

	private static boolean isPdf(File file) throws Exception {
		// ISO-8859-1 maps each byte to one char, so the header check works on binary content.
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF-");
	}

	@Test
	public void aFreeBookOpensDecryptedGoesToAPageByProgressAndBackEncryptsItAndReopensThere() throws Exception {
		download("102", "科技", 0);
		File file = appFile(PDF + "1004.pdf");
		// After download the stored file is not plain PDF; opening it makes it byte-equal to the
		// source PDF and sets _isDes to 1.
		assertFalse(isPdf(file));
		ActivityController<PDFViewActivity> first = openFromShelf(null);
		PDFViewActivity reader = first.get();
		assertArrayEquals(Files.readAllBytes(dataFile("books/1001/book.pdf").toPath()), Files.readAllBytes(file.toPath()));
		assertEquals("1", rows("select _isDes from T_Reader_Space_Shelf where _ID=1004").get(0).get("_ISDES"));
		assertEquals(0, pages(reader).getDisplayedViewIndex());

		SeekBarDialog progress = seekTo(reader, 3);
		// Page 3 of 3 is view index 2, since indexes start at 0; 3/3 is shown as 100%.
		assertEquals(2, pages(reader).getDisplayedViewIndex());
		assertEquals("3/3页，位于本书的100%", ((TextView) progress.findViewById(R.id.percent)).getText().toString());
		progress.dismiss();

		// 返回先收起菜单，再回到书架
		reader.onBackPressed();
		assertNull(reader.menuTopBar);
		assertNull(shadowOf(reader).getNextStartedActivity());
		// The first back only closes the menu, and the file stays decrypted.
		assertTrue(isPdf(file));
		reader.onBackPressed();
		Intent back = shadowOf(reader).getNextStartedActivity();
		assertEquals(ReaderSpaceTableActivity.class.getName(), back.getComponent().getClassName());
		// The second back restores the stored form and sets _isDes to 0 before returning to the
		// shelf.
		assertFalse(isPdf(file));
		assertEquals("0", rows("select _isDes from T_Reader_Space_Shelf where _ID=1004").get(0).get("_ISDES"));
		first.pause().stop();
		// The page is saved on pause and stop as a 1-based number, 3, while the view index is 2.
		assertEquals("3", rows("select _CurrentPageNo from T_Reader_Space_Shelf where _ID=1004").get(0).get("_CURRENTPAGENO"));
		reader = openFromShelf(back).get();
		assertEquals(2, pages(reader).getDisplayedViewIndex());
		reader.onBackPressed();

		// 书房里最近读过的书从保存的页打开，返回书房
		MyTabController tabs = Robolectric.buildActivity(MyTabController.class).setup().get();
		Activity study = tabs.getLocalActivityManager().getActivity("111");
		study.findViewById(R.id.secondBook).performClick();
		reader = open(shadowOf(study).getNextStartedActivity()).get();
		assertEquals(2, pages(reader).getDisplayedViewIndex());
		reader.onBackPressed();
		Intent home = shadowOf(reader).getNextStartedActivity();
		assertEquals(MyTabController.class.getName(), home.getComponent().getClassName());
		assertEquals(111, home.getIntExtra("TAB", 0));
		assertFalse(isPdf(file));
	}

	@Test
	public void aSwipeOrATapAtTheEdgeTurnsPagesUpToTheFilesLastPage() throws Exception {
		PDFViewActivity reader = openFreeBook();
		assertEquals(3, pages(reader).getAdapter().getCount());
		// Swiping from 280 to 40 moves forward one page; tapRight on the last page stays at index
		// 2.
		swipe(reader, 280, 40);
		assertEquals(1, pages(reader).getDisplayedViewIndex());
		tapRight(reader);
		assertEquals(2, pages(reader).getDisplayedViewIndex());
		tapRight(reader);
		assertEquals(2, pages(reader).getDisplayedViewIndex());
		tap(reader, 5);
		assertEquals(1, pages(reader).getDisplayedViewIndex());
		swipe(reader, 40, 280);
		assertEquals(0, pages(reader).getDisplayedViewIndex());
		assertNull(reader.menuTopBar);
	}

	@Test
	public void aBookmarkAddedFromTheTopBarIsListedAndOpensItsPage() throws Exception {
		PDFViewActivity reader = openFreeBook();
		View markImg = ((ViewGroup) reader.globalContainer.getChildAt(0)).getChildAt(1);
		tapRight(reader);
		menu(reader);
		((ViewGroup) reader.menuTopBar.getChildAt(0)).getChildAt(1).performClick();
		assertEquals(View.VISIBLE, markImg.getVisibility());
		assertEquals("第2页", rows("select _Name from T_PDF_BookMark where _ebookId='1004' and _PageNo=2").get(0).get("_NAME"));

		tap(reader, 5);
		// Moving to another page hides the bookmark image.
		assertEquals(View.GONE, markImg.getVisibility());
		menu(reader);
		for (int c = 0; c < reader.globalContainer.getChildCount(); c++) {
			// Only views whose class is exactly ImageView are clicked, which opens the bookmark
			// dialog; subclasses are skipped.
			if (reader.globalContainer.getChildAt(c).getClass() == android.widget.ImageView.class) {
				reader.globalContainer.getChildAt(c).performClick();
			}
		}
		settle();
		PdfMarkDialog marks = (PdfMarkDialog) ShadowDialog.getLatestDialog();
		ListView list = findList((ViewGroup) marks.getWindow().getDecorView());
		assertEquals(1, list.getCount());
		assertEquals("第2页", ((TextView) list.getChildAt(0).findViewById(R.id.mark)).getText().toString());
		shadowOf(list).performItemClick(0);
		settle();
		// Choosing the mark jumps to index 1, shows the mark image again and closes the dialog.
		assertEquals(1, pages(reader).getDisplayedViewIndex());
		assertEquals(View.VISIBLE, markImg.getVisibility());
		assertFalse(marks.isShowing());
	}

	private static ListView findList(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			// The search is depth-first over the dialog's decor view and returns the first
			// ListView it meets.
			ListView list = v instanceof ListView ? (ListView) v : v instanceof ViewGroup ? findList((ViewGroup) v) : null;
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	@Test
	public void theBrightnessBarSetsTheWindowAndTheNextOpeningKeepsIt() throws Exception {
		PDFViewActivity reader = openFreeBook();
		menu(reader);
		bottomMenu(reader, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof BrightnessSetPdfDialog);
		drag(dialog.findViewById(R.id.seek), 51);
		// A bar value of 51 gives brightness 51 / 255 = 0.2, and the next opening of the book
		// keeps it.
		assertEquals(0.2f, reader.getWindow().getAttributes().screenBrightness, 0.001f);

		reader = openFromShelf(null).get();
		assertEquals(0.2f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void sharingReportsFailureWithoutASignedInAccountAndSuccessWithOne() throws Exception {
		PDFViewActivity reader = openFreeBook();
		menu(reader);
		bottomMenu(reader, 3);
		// With no share account the report is failure; after setAccount the same button reports
		// success.
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
		FrontiaSocialShare.setAccount("reader");
		bottomMenu(reader, 3);
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnboughtBookShowsItsFreePagesAndOnTheFirstLockedOneTheBuyDialogAndStaysLocked() throws Exception {
		assertEquals(0, login(READER, PASSWORD).returnCode);
		// Class 101's first book is paid, so download takes the try path; its order later names
		// ebook 1001 at 5.0.
		download("101", "文学", 0);
		PDFViewActivity reader = openFromShelf(null).get();
		tapRight(reader);
		assertEquals(1, pages(reader).getDisplayedViewIndex());
		assertNull(ShadowDialog.getLatestDialog());

		// Index 1 is the last free page: the next tap stays there and shows BuyBookDialog, and the
		// swipe and the seek to page 3 are blocked the same way.
		tapRight(reader);
		assertEquals(1, pages(reader).getDisplayedViewIndex());
		BuyBookDialog buy = (BuyBookDialog) ShadowDialog.getLatestDialog();
		assertTrue(buy.isShowing());
		buy.dismiss();
		swipe(reader, 280, 40);
		assertEquals(1, pages(reader).getDisplayedViewIndex());
		assertTrue(buy.isShowing());
		buy.dismiss();
		seekTo(reader, 3).dismiss();
		assertEquals(1, pages(reader).getDisplayedViewIndex());
		buy = (BuyBookDialog) ShadowDialog.getLatestDialog();
		assertTrue(buy.isShowing());

		// 购买：支付宝替身答未付款，书仍锁着
		ViewGroup content = (ViewGroup) ((ViewGroup) buy.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) content.getChildAt(0)).getChildAt(2).performClick();
		Intent order = shadowOf(reader).getNextStartedActivity();
		assertEquals(AlipayActivity.class.getName(), order.getComponent().getClassName());
		assertEquals(1001, order.getIntExtra("ebookId", 0));
		assertEquals(5.0f, order.getFloatExtra("price", 0), 0);
		AlipayActivity alipay = Robolectric.buildActivity(AlipayActivity.class, order).setup().get();
		alipay.findViewById(android.R.id.button1).performClick();
		// Button1 starts nothing, and the book stays locked afterwards.
		assertNull(shadowOf(alipay).getNextStartedActivity());
		buy.dismiss();
		tapRight(reader);
		assertEquals(1, pages(reader).getDisplayedViewIndex());
		assertTrue(((BuyBookDialog) ShadowDialog.getLatestDialog()).isShowing());
	}

	@Test
	public void anImportedFileThatIsNotAPdfShowsTheErrorDialogWhichClosesTheReader() throws Exception {
		File junk = folder.newFile("notes.pdf");
		Files.write(junk.toPath(), "not a pdf".getBytes("UTF-8"));
		// The row goes into the import shelf table of ebook2.data, so the shelf lists the non-PDF
		// file; the DBFactory is closed before the shelf reads it.
		DBFactory db = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		ContentValues row = new ContentValues();
		row.put("_BookPath", junk.getPath());
		row.put("_ImportBookName", "notes");
		row.put("_Uuid", "u1");
		db.insert("T_Import_Book_Shelf", null, row);
		db.close();

		PDFViewActivity reader = openFromShelf(null).get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("加密文件", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The container holds only the page group, with no menu open, while the error alert shows.
		assertEquals(1, reader.globalContainer.getChildCount());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// Pressing the alert's positive button finishes the reader.
		assertTrue(reader.isFinishing());
	}
}
