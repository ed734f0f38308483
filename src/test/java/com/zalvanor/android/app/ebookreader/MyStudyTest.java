/*
 * Exercises the study tab ("111") and the shelf screen reached from it. Shelf rows come either
 * from the detail screen's add button plus a download pass, or from inserts into
 * T_Reader_Space_Shelf and T_Reader_Space_Download. Shelf state is read from each grid item's
 * progress button status and from the database, and taps are answered by either a recorded Intent
 * or the latest dialog. Inherited helpers (tab111, touch, onePass, service, appFile, rows,
 * execute) supply the screens, service runs and queries.
 */
package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvanor.android.adc32.EbookDownloadService;
import com.zalvanor.android.epubreader.EpubViewActivity;
import com.zalvanor.android.pdfreader.PDFViewActivity;
import com.zalvanor.android.view.MyTabController;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * 书房（111）：最近读的书、书架（下载状态、暂停/继续/删除、按类型打开阅读器）、阅历
 */
public class MyStudyTest extends BookScreenTest {

	/** 在分类书单里打开一本免费书的详情，加入书架；返回书架下载服务 */
	private EbookDownloadService putOnShelf(String classId, String className) throws Exception {
		// Position 0 of the class list is pressed via its rad button; the service returned is
		// built from the Intent that this press started.
		openFromClassList(classId, className, 0).findViewById(R.id.rad).performClick();
		return service(startedService(EbookDownloadService.class));
	}

	private static GridView openShelf(Activity study) {
		Activity shelf = touch(study, R.id.mystudy_bookcase);
		// Switching to the grid style fills bookgridView, which the helpers below read.
		shelf.findViewById(R.id.changestyle_grid).performClick();
		return shelf.findViewById(R.id.bookgridView);
	}

	private static View item(GridView grid, int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	private static int status(GridView grid, int position) {
		return ((ShelfProgressButtonView) item(grid, position).findViewById(R.id.gridprogress)).getStatus();
	}

	private static Intent tap(GridView grid, int position) {
		// When a tap opens a dialog instead of a reader, this returns null.
		shadowOf(grid).performItemClick(position);
		return shadowOf((Activity) grid.getContext()).getNextStartedActivity();
	}

	private static void choose(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	@Test
	public void aDownloadedBookShowsItsStateOnTheShelfAndATapOpensItsReader() throws Exception {
		// Class 103's first book is the EPUB book 1002, as its download path shows; one
		// doDownloadTask pass completes it.
		onePass(putOnShelf("103", "生活"), "doDownloadTask");
		Activity study = tab111();
		assertEquals("已有1本书,已读完0本", text(study, R.id.mystudy_bookcase_txt));

		GridView grid = openShelf(study);
		assertEquals(1, grid.getCount());
		// Status 2 is what a successful pass leaves; the list style shows the same value on its
		// TableProgressButtonView and hides the progress bar.
		assertEquals(2, status(grid, 0));
		grid.getRootView().findViewById(R.id.changestyle_list).performClick();
		View row = item(grid, 0);
		assertEquals("林小雨", ((TextView) row.findViewById(R.id.bookAuthor)).getText().toString());
		assertEquals(2, ((TableProgressButtonView) row.findViewById(R.id.eventbtn)).getStatus());
		assertEquals(View.GONE, row.findViewById(R.id.download_progressBar).getVisibility());

		Intent reader = tap(grid, 0);
		assertEquals(EpubViewActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(appFile("/downloads/EPUB/1002.epub").getPath(), reader.getStringExtra("uri"));
		// 没有from：阅读器返回书架
		assertNull(reader.getStringExtra("from"));

		// 页面书（类型0）在EbookViewActivity中打开
		execute("insert into T_Reader_Space_Shelf (_ID,_Name,_ExtendNameType,_IsDeleted) values (1003,'小熊的一天',0,0)");
		execute("insert into T_Reader_Space_Download (_ID,_Status) values (1003,2)");
		grid = openShelf(tab111());
		// The test does not fix the grid order of the two books, so the page book is found by
		// name: if item 0 is 小熊的一天 it is at 0, otherwise at 1.
		int pageBook = "小熊的一天".equals(((TextView) item(grid, 0).findViewById(R.id.bookName)).getText().toString()) ? 0 : 1;
		reader = tap(grid, pageBook);
		assertEquals(EbookViewActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("1003", reader.getStringExtra(EbookViewActivity.KEY_EBOOK_ID));
	}

	@Test
	public void aDownloadIsPausedAndContinuedAndABookIsDeleted() throws Exception {
		// Class 102's first book is the PDF book 1004.
		EbookDownloadService downloads = putOnShelf("102", "科技");
		serverDown();
		// With the server down the pass leaves status 1.
		onePass(downloads, "doDownloadTask");
		GridView grid = openShelf(tab111());
		assertEquals(1, status(grid, 0));
		String task = "select _Status from T_Reader_Space_Download where _ID=1004";

		tap(grid, 0);
		// Choosing download writes 5 into the row, and the grid shows it at once.
		choose(R.id.bookcase_download);
		assertEquals("5", rows(task).get(0).get("_STATUS"));
		assertEquals(5, status(grid, 0));

		tap(grid, 0);
		choose(R.id.bookcase_pause);
		// Choosing pause writes 1 back, and a start of EbookDownloadService is recorded.
		assertEquals("1", rows(task).get(0).get("_STATUS"));
		assertEquals(EbookDownloadService.class.getName(), startedService(EbookDownloadService.class).getComponent().getClassName());

		serverUp();
		onePass(downloads, "doDownloadTask");
		// 有下载中的书时书架隔一会儿重读状态
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// With the server back, another pass finishes the book, and after the 3-second refresh the
		// grid shows 2.
		assertEquals(2, status(grid, 0));
		Intent reader = tap(grid, 0);
		assertEquals(PDFViewActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(appFile("/downloads/PDF/1004.pdf").getPath(), reader.getStringExtra("uri"));

		grid = openShelf(tab111());
		// The long-click listener is called directly, with a null view and position 0.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		assertEquals("确定从书架删除《科技月刊》？", alertText());
		confirmLatest();
		assertEquals(0, grid.getCount());
		// Deleting only flags the shelf row with _IsDeleted=1, while the download row and the PDF
		// file are removed.
		assertEquals("1", rows("select _IsDeleted from T_Reader_Space_Shelf where _ID=1004").get(0).get("_ISDELETED"));
		assertEquals(0, rows(task).size());
		assertFalse(appFile("/downloads/PDF/1004.pdf").exists());
		assertEquals("已有0本书,已读完0本", text(tab111(), R.id.mystudy_bookcase_txt));
	}

	@Test
	public void aBookAwaitingThePaymentsConfirmationCannotBeDownloadedFromTheShelf() throws Exception {
		execute("insert into T_Reader_Space_Shelf (_ID,_Name,_ExtendNameType,_IsDeleted) values (1003,'小熊的一天',0,0)");
		// A download row with status -1 makes the shelf show that value as the button status.
		execute("insert into T_Reader_Space_Download (_ID,_Status) values (1003,-1)");
		GridView grid = openShelf(tab111());
		assertEquals(-1, status(grid, 0));
		// The tap opens a dialog with pause hidden; choosing download only gives a toast, and the
		// status stays -1.
		assertNull(tap(grid, 0));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.bookcase_pause).getVisibility());
		choose(R.id.bookcase_download);
		assertEquals("不存在正在运行的电子书1003下载任务", ShadowToast.getTextOfLatestToast());
		assertEquals("-1", rows("select _Status from T_Reader_Space_Download where _ID=1003").get(0).get("_STATUS"));
	}

	@Test
	public void anEmptyShelfHasNoBooksAndGoesBackToTab111() throws Exception {
		Activity study = tab111();
		assertEquals("已有0本书,已读完0本", text(study, R.id.mystudy_bookcase_txt));
		assertEquals(View.VISIBLE, study.findViewById(R.id.mystudy_defaulttxt).getVisibility());
		GridView grid = openShelf(study);
		assertEquals(0, grid.getCount());

		Activity shelf = (Activity) grid.getContext();
		// shouye finishes the shelf and starts the launcher with TAB 111.
		shelf.findViewById(R.id.shouye).performClick();
		assertTrue(shelf.isFinishing());
		Intent back = shadowOf(shelf).getNextStartedActivity();
		assertEquals(MyTabController.class.getName(), back.getComponent().getClassName());
		assertEquals(111, back.getIntExtra("TAB", 0));
	}

	@Test
	public void whatWasReadIsOnTab111AndInTheHistoryWithRecommendations() throws Exception {
		onePass(putOnShelf("103", "生活"), "doDownloadTask");
		// 阅读器读完这本书后留下的记录
		execute("update T_Reader_Space_Shelf set _CurrentPageNo=9,_PageCount=9,_Percent='100.0%' where _ID=1002");
		execute("update T_Reader_Space_Download set _LastReadTime='20240501103000' where _ID=1002");
		// Reading time is kept in milliseconds: 90 × 60000 = 5,400,000, shown as 90 minutes.
		context.getSharedPreferences("totleTime", Context.MODE_PRIVATE).edit().putLong("totletime", 90 * 60000L).commit();

		Activity study = tab111();
		// The row set to 100.0% counts as one finished book.
		assertEquals("已有1本书,已读完1本", text(study, R.id.mystudy_bookcase_txt));
		assertEquals("已阅读90分钟", text(study, R.id.mystudy_history_txt));
		study.findViewById(R.id.secondBook).performClick();
		Intent reader = shadowOf(study).getNextStartedActivity();
		assertEquals(EpubViewActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(appFile("/downloads/EPUB/1002.epub").getPath(), reader.getStringExtra("uri"));
		// Opening from the study tab adds from=myStudy.
		assertEquals("myStudy", reader.getStringExtra("from"));

		Activity history = touch(study, R.id.mystudy_history);
		assertEquals("1本\n已读书籍", text(history, R.id.history_readed));
		assertEquals("1本\n已读完", text(history, R.id.history_readend));
		// 今天开始使用：日均即累计
		assertEquals("90分钟\n日均阅读", text(history, R.id.history_readminute));
		assertEquals("90分钟\n累计阅读", text(history, R.id.history_readtotle));

		// 四个气泡依次出现后取推荐书（分类-1）
		ListView list = history.findViewById(R.id.history_listView);
		// At most 100 rounds of 500 ms of looper time, about 50 simulated seconds, for the list to
		// reach its 6 rows.
		for (int i = 0; i < 100 && list.getCount() != 6; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(20);
		}
		assertEquals(6, list.getCount());
		assertEquals(View.VISIBLE, history.findViewById(R.id.history_readtotle).getVisibility());
		shadowOf(list).performItemClick(1);
		Intent detail = shadowOf(history).getNextStartedActivity();
		assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Position 1 must open the class -1 book with the largest _SortID.
		assertEquals(rows("select _ID from T_Book_Data where _BookBigType=-1 order by _SortID desc").get(0).get("_ID"),
				((java.util.Map<?, ?>) detail.getSerializableExtra("map")).get("_ID"));
	}
}
