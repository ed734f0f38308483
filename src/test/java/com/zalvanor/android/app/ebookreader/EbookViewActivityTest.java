/*
 * Drives EbookViewActivity under Robolectric with native graphics on a 480x800 dp screen. Most
 * tests get page book 1003 by pressing the detail screen's try-read button, running one pass of
 * EbookDownloadService.doDownloadTask, and tapping the shelf's first book; they then swipe, press
 * menu, set bookmarks or run past the free pages. Other tests write a hand-built .US file as
 * /downloads/77.US, using the little-endian writer Le and usBook, and open it by ebook id to check
 * element widgets, background music and orientation. The controller field holds the last opened
 * reader, so a test can finish its lifecycle before opening the book again.
 */
package com.zalvanor.android.app.ebookreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalvanor.android.adc32.EbookDownloadService;
import com.zalvanor.android.alipay.AlipayActivity;
import com.zalvanor.android.ebook55.ABSGallery;
import com.zalvanor.android.ebook55.EbookMenuView;
import com.zalvanor.android.ebook55.Locus;
import com.zalvanor.android.ebook55.PageView;
import com.zalvanor.android.ebook55.TimeLineAnimation;
import com.zalvanor.android.ebook55.WindowWidget;
import com.zalvanor.android.epubreader.BuyBookDialog;
import com.zalvanor.android.epubreader.MenuTopBar;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * 页书阅读器：书城的页书（1003，三页，第1～2页免费）试读下载后从书架打开；元素类型与横竖屏用手工做的.US文件
 */
@Config(qualifiers = "w480dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EbookViewActivityTest extends BookScreenTest {

	/**
	 * Replaced on every open(). Tests call pause().stop().destroy() on it so that whatever the
	 * reader stores on leaving is in the database before the next open.
	 */
	private ActivityController<EbookViewActivity> controller;

	/** 详情界面“试读”把书放上书架，下载服务下载一轮，从书架打开 */
	private EbookViewActivity tryRead() throws Exception {
		// The EbookDownloadService that the tap started is taken from the started-service queue,
		// and doDownloadTask runs once, so the book file exists before the shelf opens it.
		openFromClassList("101", "文学", 1).findViewById(R.id.tryrad).performClick();
		onePass(service(startedService(EbookDownloadService.class)), "doDownloadTask");
		return openFromShelf();
	}

	/** 书架上点第一本书，按书架启动的Intent打开阅读器 */
	private EbookViewActivity openFromShelf() throws Exception {
		// A new shelf activity each time lists the current shelf rows. The Intent that its grid
		// tap starts is then used unchanged to build the reader.
		ReaderSpaceTableActivity shelf = Robolectric.buildActivity(ReaderSpaceTableActivity.class).setup().get();
		shadowOf((GridView) shelf.findViewById(R.id.bookgridView)).performItemClick(0);
		return open(shadowOf(shelf).getNextStartedActivity());
	}

	private EbookViewActivity open(Intent intent) {
		// setup() takes the reader through create, start and resume before it is returned.
		controller = Robolectric.buildActivity(EbookViewActivity.class, intent).setup();
		return controller.get();
	}

	private static PageView page(EbookViewActivity reader) {
		// The tests read the page on screen from the gallery's oldPageView.
		return reader.ebookWidget.gallery.oldPageView;
	}

	/** 页上第i个元素的视图 */
	private static ViewGroup elem(EbookViewActivity reader, int i) {
		// Children follow the order of the page's child list; in book 1003, child 0 is the text
		// element and child 1 the picture.
		return (ViewGroup) page(reader).getChildAt(i);
	}

	private static String text(EbookViewActivity reader) {
		// The text element's first child is a WebView, and the HTML checked is the data of its
		// last loadDataWithBaseURL call.
		return shadowOf((WebView) elem(reader, 0).getChildAt(0)).getLastLoadDataWithBaseURL().data;
	}

	private static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// A down at fromX and an up at toX 100 ms later, with no move events in between and y
		// fixed at 5. Going from 300 to 100 turns to the next page, and going from 100 to 300
		// turns back.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 5, 0));
		// Idling the main looper runs the work posted by the swipe, so the page change is visible
		// to the assertions that follow.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void menuKey(EbookViewActivity reader) {
		// Only the down event is sent. Each press toggles the menu, as the open-then-close test
		// shows.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
	}

	/** root之下（含root）第一个合条件的视图 */
	private static View find(View root, Predicate<View> wanted) {
		// Searches depth first, checking the root before its children, and returns null when
		// nothing matches. Views that are not ViewGroups have no children to search.
		if (wanted.test(root)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), wanted);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static <T extends View> T first(View root, Class<T> type) {
		// Returns null when no view of the type exists, because casting null succeeds.
		return type.cast(find(root, type::isInstance));
	}

	/** 书签标记：画廊里页面之后的图片 */
	private static View bookmark(ABSGallery gallery) {
		// The bookmark image is the gallery's last child, after its pages.
		return gallery.getChildAt(gallery.getChildCount() - 1);
	}

	private static void assertAt(View view, int x, int y, int width, int height) {
		// Comparing one combined string makes a failure show all four numbers at once. The view
		// must have AbsoluteLayout params, otherwise the cast throws.
		AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
		assertEquals(x + "," + y + " " + width + "x" + height, p.x + "," + p.y + " " + p.width + "x" + p.height);
	}

	@Test
	public void theShelfOpensThePageBookOnItsFirstPageWithTextAndPictureWhereTheFileSays() throws Exception {
		EbookViewActivity reader = tryRead();
		assertEquals(0, reader.ebookWidget.gallery.getSelectedItemPosition());
		assertEquals("<p>早上，小熊醒来了。</p>", text(reader));
		// 屏幕与书同为480x800：元素就在文件给的位置（文字20,20；图片居中，在页的下半）
		assertAt(elem(reader, 0), 20, 20, 440, 360);
		assertAt(elem(reader, 1), 140, 400, 200, 150);
		ImageView picture = (ImageView) elem(reader, 1).getChildAt(0);
		// Pixel (100, 75) is the centre of the 200x150 picture.
		assertEquals(0xfff2c94c, ((BitmapDrawable) picture.getBackground()).getBitmap().getPixel(100, 75));
	}

	@Test
	public void aSwipeTurnsThePageAndASwipeBackReturns() throws Exception {
		EbookViewActivity reader = tryRead();
		ABSGallery gallery = reader.ebookWidget.gallery;
		swipe(gallery, 300, 100);
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals("<p>中午，小熊在河边吃饭。</p>", text(reader));
		// 在图片上横划也翻页
		swipe(elem(reader, 1).getChildAt(0), 20, 180);
		assertEquals(0, gallery.getSelectedItemPosition());
		assertEquals("<p>早上，小熊醒来了。</p>", text(reader));
	}

	@Test
	public void theMenuKeyOpensTheMenuAndTheTopBarAndClosesThem() throws Exception {
		EbookViewActivity reader = tryRead();
		menuKey(reader);
		assertNotNull(first(reader.globalContainer, EbookMenuView.class));
		assertNotNull(first(reader.globalContainer, MenuTopBar.class));
		menuKey(reader);
		assertNull(first(reader.globalContainer, EbookMenuView.class));
		assertNull(first(reader.globalContainer, MenuTopBar.class));
	}

	@Test
	public void aBookmarkSetFromTheTopBarIsKeptListedAndOpensItsPage() throws Exception {
		EbookViewActivity reader = tryRead();
		ABSGallery gallery = reader.ebookWidget.gallery;
		swipe(gallery, 300, 100);
		// Gallery position 1 is page 2, which has no bookmark yet.
		assertEquals(View.GONE, bookmark(gallery).getVisibility());
		menuKey(reader);
		MenuTopBar topBar = first(reader.globalContainer, MenuTopBar.class);
		((ViewGroup) topBar.getChildAt(0)).getChildAt(1).performClick();
		assertEquals("第2页", rows("select _Name from T_US_BookMark where _ebookId=1003 and _PageNo=2").get(0).get("_NAME"));
		assertEquals(View.VISIBLE, bookmark(gallery).getVisibility());

		swipe(gallery, 100, 300);
		assertEquals(View.GONE, bookmark(gallery).getVisibility());
		menuKey(reader);
		// The menu's first child opens the bookmark dialog. The looper is idled so the list has
		// laid out its rows before getChildAt(0) is called.
		first(reader.globalContainer, EbookMenuView.class).getChildAt(0).performClick();
		Dialog marks = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = first(marks.getWindow().getDecorView(), ListView.class);
		assertEquals("第2页", ((TextView) list.getChildAt(0).findViewById(R.id.mark)).getText().toString());
		// Tapping the saved entry goes back to position 1, where the bookmark shows again.
		shadowOf(list).performItemClick(0);
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(View.VISIBLE, bookmark(gallery).getVisibility());
	}

	@Test
	public void thePageReadIsSavedOnLeavingAndTheShelfReopensTheBookThere() throws Exception {
		EbookViewActivity reader = tryRead();
		swipe(reader.ebookWidget.gallery, 300, 100);
		reader.onBackPressed();
		assertEquals(ReaderSpaceTableActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		// Ending the lifecycle writes the current page to the shelf. Position 1 is stored as "2"
		// because the page number counts from 1.
		controller.pause().stop().destroy();
		assertEquals("2", rows("select _CurrentPageNo from T_Reader_Space_Shelf where _ID=1003").get(0).get("_CURRENTPAGENO"));

		reader = openFromShelf();
		assertEquals(1, reader.ebookWidget.gallery.getSelectedItemPosition());
		assertEquals("<p>中午，小熊在河边吃饭。</p>", text(reader));
	}

	@Test
	public void pastTheFreePagesTheBuyDialogShowsAndThePageStaysLocked() throws Exception {
		// With the reader logged in, the pages past the free ones lead to the buy dialog, and its
		// order carries the book's original id.
		assertEquals(0, login(READER, PASSWORD).returnCode);
		EbookViewActivity reader = tryRead();
		ABSGallery gallery = reader.ebookWidget.gallery;
		swipe(gallery, 300, 100);
		// This second swipe would reach page 3, past the free pages 1 and 2. The buy dialog opens
		// and the gallery stays at position 1.
		swipe(gallery, 300, 100);
		Dialog buy = ShadowDialog.getLatestDialog();
		assertTrue(buy instanceof BuyBookDialog);
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals("<p>中午，小熊在河边吃饭。</p>", text(reader));
		// The button is found by its text, not by its position in the dialog.
		find(buy.getWindow().getDecorView(), v -> v instanceof TextView && "购买".contentEquals(((TextView) v).getText())).performClick();
		Intent order = shadowOf(reader).getNextStartedActivity();
		assertEquals(AlipayActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("100003", order.getStringExtra("originBookId"));

		// 未付款：仍停在第2页；存下的锁定页再打开时回到第一个免费页
		swipe(gallery, 300, 100);
		// Each attempt to go past the free pages shows a new buy dialog rather than the first one
		// again.
		assertTrue(ShadowDialog.getLatestDialog() != buy && ShadowDialog.getLatestDialog() instanceof BuyBookDialog);
		assertEquals(1, gallery.getSelectedItemPosition());
		controller.pause().stop().destroy();
		execute("update T_Reader_Space_Shelf set _CurrentPageNo=3 where _ID=1003");
		reader = openFromShelf();
		assertEquals(0, reader.ebookWidget.gallery.getSelectedItemPosition());
	}

	/** 小端整数 */
	private static final class Le extends ByteArrayOutputStream {
		/**
		 * Writes the low `bytes` bytes of value, least significant first; i(0x1234, 2) gives 34
		 * 12. write(int) keeps only the low 8 bits. Java masks int shift distances to 0–31, so for
		 * more than 4 bytes a non-zero value repeats itself, and callers pass more than 4 only
		 * with 0.
		 */
		Le i(int value, int bytes) {
			for (int k = 0; k < bytes; k++) {
				write(value >> (8 * k));
			}
			return this;
		}

		Le s(String text, int bytes) {
			// Non-ASCII characters become '?' under US_ASCII. The text is padded with zeros to
			// `bytes`, so s("mp4", 11) gives 3 letters and 8 zeros. Text longer than `bytes` gets
			// a negative pad count, writes no padding and overflows its field.
			byte[] b = text.getBytes(StandardCharsets.US_ASCII);
			write(b, 0, b.length);
			return i(0, bytes - b.length);
		}
	}

	/** 元素的共同开头：类型、id、不跟随、可见、位置与100x100、无进出场 */
	private static Le elem(int type, int id, int x, int y) {
		// The shared header is 20 bytes: 2+2+1+1+2+2+2+2, plus 6 zero bytes. Callers append the
		// fields of each type after it.
		return new Le().i(type, 2).i(id, 2).i(0, 1).i(1, 1).i(x, 2).i(y, 2).i(100, 2).i(100, 2).i(0, 6);
	}

	/** 一页的类型0书（480x800、全部免费），页id 1的子元素为children，背景音乐为资源9；horizontal时只有横屏页 */
	private static byte[] usBook(int ebookId, boolean horizontal, int[] children, Le... records) {
		// The page record is 22 bytes plus 2 per child id, so three children make 28 bytes.
		Le page = new Le().i(11, 2).i(1, 2).i(1, 2).i(0, 1).i(0xffffffff, 4).i(0, 2).i(9, 2).i(0, 4).i(horizontal ? 1 : 0, 1)
				.i(children.length, 2);
		for (int child : children) {
			page.i(child, 2);
		}
		// After 8 zero bytes, each table entry holds a 4-byte offset and a 4-byte size into the
		// data area. The page sits at offset 0, and each record starts where the data written so
		// far ends; after a 28-byte page, the first record sits at offset 28.
		Le table = new Le().i(0, 8).i(0, 4).i(page.size(), 4);
		Le data = new Le();
		data.write(page.toByteArray(), 0, page.size());
		for (Le r : records) {
			table.i(data.size(), 4).i(r.size(), 4);
			data.write(r.toByteArray(), 0, r.size());
		}
		// The fields written next add up to exactly 128 bytes, so the 10-byte block at detail
		// starts right after them. The 4-byte index at 138 holds 1, and the table starts at 142,
		// right after the index. Changing any header field's size would shift these offsets out of
		// step with what is written.
		int detail = 128, index = detail + 10, elems = index + 4;
		Le file = new Le().i(ebookId, 4).s("", 65).i(1, 2).i(0, 2).i(480, 2).i(800, 2).i(0, 15).i(10, 4).i(detail, 4)
				.i(horizontal ? 0 : 4, 4).i(horizontal ? 4 : 0, 4).i(index, 4).i(table.size(), 4).i(elems, 4).i(0, 8)
				.i(0, 10).i(1, 2).i(0, 2);
		file.write(table.toByteArray(), 0, table.size());
		file.write(data.toByteArray(), 0, data.size());
		return file.toByteArray();
	}

	private EbookViewActivity openOwnBook(byte[] book) throws Exception {
		// The file is written directly under /downloads, and the reader is opened with the ebook
		// id as the string "77".
		Files.write(appFile("/downloads/77.US").toPath(), book);
		return open(new Intent(context, EbookViewActivity.class).putExtra(EbookViewActivity.KEY_EBOOK_ID, "77"));
	}

	private static Le resource(int type, int id, String extension, String data) {
		// The length is data.length() in characters, which equals the byte count only for ASCII
		// data.
		return new Le().i(type, 2).i(id, 2).s(extension, 11).i(data.length(), 4).s(data, data.length());
	}

	@Test
	public void videoUrlReviewElementsAndTheBackgroundMusicGetTheirWidgetsAndPlayers() throws Exception {
		String url = "http://127.0.0.1/page.html";
		String music = appFile("/temp/res/77/audio/9").getPath();
		// Registering media info for the music path lets the shadow player accept that data
		// source, with a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer created is recorded; players.get(0) is the one started for the page's
		// background music.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// Page children 2, 3 and 4 are elements of types 15, 19 and 20, placed at y 0, 200 and
		// 400. Element 2 uses resource 5 (mp4), and the page's music is resource 9 (mp3).
		EbookViewActivity reader = openOwnBook(usBook(77, false, new int[] { 2, 3, 4 },
				elem(15, 2, 0, 0).i(5, 2).i(0, 2).i(0, 1),
				elem(19, 3, 0, 200).i(0xff3366cc, 4).i(0, 2).i(url.length(), 2).s(url, url.length()),
				elem(20, 4, 0, 400).i(0, 3).i(0xffcc6633, 4).i(0, 4),
				resource(3, 5, "mp4", "movie"), resource(1, 9, "mp3", "music")));
		assertEquals(3, page(reader).getChildCount());
		// 背景音乐取出为audio/9，按此路径播放
		assertEquals(DataSource.toDataSource(music), shadowOf(players.get(0)).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

		// 视频资源取出为5.mp4，扩展名记下，VideoWidget据此内嵌播放
		VideoView video = (VideoView) elem(reader, 0).getChildAt(0);
		assertEquals("file://" + appFile("/temp/res/77/video/5.mp4").getPath(), shadowOf(video).getVideoURIString());

		long t = SystemClock.uptimeMillis();
		// A single down event on the element's child opens the dialog with the WebView.
		elem(reader, 1).getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		WebView web = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.widget);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The 0xff3366cc colour written into element 3 becomes its background.
		assertEquals(Color.rgb(0x33, 0x66, 0xcc), ((ColorDrawable) elem(reader, 1).getBackground()).getColor());

		elem(reader, 2).getChildAt(0).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.submit));
	}

	private static Le textElem(String html) {
		// A text element at 20,20: five zero bytes, a 2-byte length, then the HTML in ASCII.
		return elem(13, 2, 20, 20).i(0, 5).i(html.length(), 2).s(html, html.length());
	}

	@Test
	public void aBookForOneOrientationAsksForItAndShowsThatOrientationsPages() throws Exception {
		// 只有横屏页的书在竖屏打开：要求横屏，显示横屏页表里的页
		EbookViewActivity reader = openOwnBook(usBook(77, true, new int[] { 2 }, textElem("<p>wide</p>")));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
		assertEquals("<p>wide</p>", text(reader));
		controller.pause().stop().destroy();

		// 只有竖屏页的书在横屏打开：要求竖屏；书的宽高对调，页占满横屏
		RuntimeEnvironment.setQualifiers("w800dp-h480dp-land");
		reader = openOwnBook(usBook(77, false, new int[] { 2 }, textElem("<p>tall</p>")));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
		assertEquals("<p>tall</p>", text(reader));
		// With width and height swapped, the page fills the 800x480 landscape screen from 0,0.
		assertAt(page(reader), 0, 0, 800, 480);
	}

	@Test
	public void aWindowChildWithoutFollowersStillStartsItsStageEffect() {
		// Built without setup(), so no lifecycle runs; the instance only serves as the widgets'
		// context.
		EbookActivity activity = Robolectric.buildActivity(EbookActivity.class).get();
		WindowWidget window = new WindowWidget(activity);
		WindowWidget child = new WindowWidget(activity);
		// Stage-in type 3 with an empty locus list, and no followers on the window. After
		// onEnterAnimationComplete, the child's timeline animation must have a thread.
		child.stageInAnimType = 3;
		child.timeLineAnimation = new TimeLineAnimation(new ArrayList<Locus>(), false);
		window.onEnterAnimationComplete(child);
		assertNotNull(child.timeLineAnimation.thread);
	}
}
