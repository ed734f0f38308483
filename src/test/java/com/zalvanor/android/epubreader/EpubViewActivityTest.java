/*
 * Drives the EPUB reader end to end under Robolectric. Each test logs in, downloads a store book
 * into the shelf table, clicks it on a freshly built shelf grid and builds the reader from the
 * intent the shelf started. It then acts only through synthetic touch events on the page gallery
 * and through menu buttons found by their drawables. Every gesture ends with settle, so assertions
 * see the state after page-turn animations and posted work. The reader and gallery fields are the
 * shared state: read sets both, and every other helper uses them. Checks read the page builder's
 * text, link and rule elements, the shelf and bookmark tables, dialogs, toasts and started
 * intents.
 */
package com.zalvanor.android.epubreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvanor.android.adc32.ActionService;
import com.zalvanor.android.adc32.StoreServerTest;
import com.zalvanor.android.alipay.AlipayActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.ReaderSpaceTableActivity;
import com.zalvanor.android.epubreader.getword.myTextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * EPUB 阅读页：书城的书下载后从书架打开（文字宽度要真的量出来，所以用 NATIVE 绘图）
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EpubViewActivityTest extends StoreServerTest {

	/**
	 * Set by each read(); screen(), background() and page() all follow the latest one.
	 */
	private EpubViewActivity reader;
	/**
	 * The first EpubGallery in the reader's view tree; every gesture helper needs read() to have
	 * set it.
	 */
	private EpubGallery gallery;

	/** 登录并下载书城的书 */
	private void download(int ebookId, String name) throws Exception {
		assertEquals(0, login(READER, PASSWORD).returnCode);
		download(ebookId);
		// Gives the shelf row a fixed title, so later assertions, such as the quoted review text,
		// can name it.
		execute("update T_Reader_Space_Shelf set _Name='" + name + "' where _ID=" + ebookId);
	}

	/** 在书架上点这本书，按书架启动的 Intent 打开阅读页 */
	private void read() {
		// A new shelf screen reads the shelf table, so the book just downloaded is in its grid;
		// each test downloads one book, so that book is at position 0.
		ReaderSpaceTableActivity shelf = Robolectric.buildActivity(ReaderSpaceTableActivity.class).setup().get();
		shadowOf((GridView) shelf.findViewById(R.id.bookgridView)).performItemClick(0);
		// Because the reader is opened with the shelf's own intent, it gets the same extras as in
		// the app, such as the "uri" path the first test reads.
		reader = Robolectric.buildActivity(EpubViewActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
		settle();
		gallery = find(reader.getWindow().getDecorView(), EpubGallery.class, 0);
	}

	private void readFreeBook() throws Exception {
		download(1002, "春天的花园");
		read();
	}

	/** 一帧一帧推进时钟（翻页动画每帧再 post 自己，一次跑完会停不下来） */
	private static void settle() {
		ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
		// The loop ends when nothing more is scheduled (next task time zero) or after 300 frames,
		// which is 4.8 s of fake time at 16 ms a frame.
		for (int i = 0; i < 300 && !looper.getNextScheduledTaskTime().isZero(); i++) {
			// Moving the clock first lets a task posted with a delay become due before it is run.
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			looper.runOneTask();
		}
	}

	private static void touch(View v, long downTime, long time, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
	}

	/** 手指从 fromX 划到 toX */
	private void swipe(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = gallery.getHeight() / 2f;
		touch(gallery, t, t, MotionEvent.ACTION_DOWN, fromX, y);
		// Five moves, 10 ms apart; swipe(250, 50) sends x = 210, 170, 130, 90, 50, so the drag
		// covers 200 px in 60 ms.
		for (int i = 1; i <= 5; i++) {
			touch(gallery, t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y);
		}
		touch(gallery, t, t + 60, MotionEvent.ACTION_UP, toX, y);
		settle();
	}

	private void nextPage() {
		// A leftward drag turns to the following page; swipe(50, 250) goes back one page.
		swipe(250, 50);
	}

	private void tap(float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(gallery, t, t, MotionEvent.ACTION_DOWN, x, y);
		// Up is sent before settle runs, so no clock time passes between the two events and a
		// long-press callback has no chance to fire.
		touch(gallery, t, t + 50, MotionEvent.ACTION_UP, x, y);
		settle();
	}

	/** 点页面中间，出现菜单 */
	private void menu() {
		// x 160 is the middle of the 320-pixel width that the drawing test and pinch also use.
		tap(160, 400);
	}

	/** 当前页（文字页） */
	private myTextView page() {
		// The cast fails on an image page, so this may only be called while a text page is
		// selected.
		return (myTextView) gallery.getSelectedView().findViewById(12);
	}

	private String pageText() {
		PageFontBuilder page = page().page;
		// The builder's own pageStr is used only when it has no font elements; otherwise the text
		// is each element's pageStr in order, so a page split into coloured runs still reads as
		// one string.
		StringBuilder text = new StringBuilder(page.listFontElem.isEmpty() ? page.pageStr : "");
		for (FontElem fontElem : page.listFontElem) {
			text.append(fontElem.pageStr);
		}
		return text.toString();
	}

	/** 第 n 个 type 类的视图（深度优先） */
	private static <T> T find(View view, Class<T> type, int n) {
		List<T> found = new ArrayList<T>();
		collect(view, type, found);
		// get(n) throws when fewer than n + 1 views match, which fails the test.
		return found.get(n);
	}

	private static <T> void collect(View view, Class<T> type, List<T> found) {
		// The root itself counts, and children are visited in pre-order, so index 0 is the
		// outermost match.
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), type, found);
		}
	}

	/** 图片或背景是 drawable 的按钮 */
	private static ImageView button(View root, int drawable) {
		List<ImageView> images = new ArrayList<ImageView>();
		collect(root, ImageView.class, images);
		for (ImageView image : images) {
			// Menu buttons are found by the resource their image or background was created from;
			// the first match in depth-first order wins.
			if ((image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == drawable)
					|| (image.getBackground() != null && shadowOf(image.getBackground()).getCreatedFromResId() == drawable)) {
				return image;
			}
		}
		throw new AssertionError("no button " + drawable);
	}

	private View screen() {
		return reader.getWindow().getDecorView();
	}

	private static View dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails if the latest dialog has already been dismissed.
		assertTrue(dialog.isShowing());
		return dialog.getWindow().getDecorView();
	}

	/** 菜单上的目录按钮打开目录和书签 */
	private ListView contents() {
		menu();
		button(screen(), R.drawable.catalog_pop_check).performClick();
		settle();
		// The first ListView in the dialog is the chapter list.
		return find(dialog(), ListView.class, 0);
	}

	/** 对话框列表各行 id 为 textId 的文字 */
	private static List<String> texts(ListView list, int textId) {
		List<String> rows = new ArrayList<String>();
		// Only rows attached as children are read, not every adapter item, so rows outside the
		// list's height are left out.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		}
		return rows;
	}

	@Test
	public void theDownloadedEpubOpensFromTheShelfDecryptedInPagesAndIsEncryptedAgainOnLeaving() throws Exception {
		readFreeBook();
		assertEquals("1", rows("select _isDes from T_Reader_Space_Shelf where _ID=1002").get(0).get("_ISDES"));
		// Chapter one lays out as two pages: a text page and then the image page the next test
		// checks.
		assertEquals(2, gallery.getCount());
		assertEquals("第一章 播种三月的早晨，小雨在院子里种下了第一颗种子。", pageText());

		reader.onBackPressed();
		assertEquals(ReaderSpaceTableActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		// Leaving the reader sets the shelf flag back from "1" to "0".
		assertEquals("0", rows("select _isDes from T_Reader_Space_Shelf where _ID=1002").get(0).get("_ISDES"));
		byte[] stored = Files.readAllBytes(new File(reader.getIntent().getStringExtra("uri")).toPath());
		// An EPUB is a ZIP archive, and ZIP files begin with the bytes "PK"; their absence shows
		// the stored file is no longer the plain archive.
		assertFalse(stored[0] == 'P' && stored[1] == 'K');
	}

	@Test
	public void aSwipeTurnsThePageAndPastTheChapterEndTheChapterAndTheImagePageFitsTheScreen() throws Exception {
		readFreeBook();
		nextPage();
		EpubImageView image = (EpubImageView) gallery.getSelectedView();
		// The expected fitted scale is 320 / 60, about 5.33, and getScaleRate must equal the scale
		// on first display.
		assertEquals(320f / 60, image.getScale(), 0.01f);
		assertEquals(image.getScaleRate(), image.getScale(), 0);

		nextPage();
		// Passing the end of chapter one swaps the gallery to chapter two's four pages.
		assertEquals(4, gallery.getCount());
		assertTrue(pageText().startsWith("第二章 开花四月底，花园里开满了花。"));

		// Going back from chapter two's first page reloads chapter one and selects its last page,
		// the image.
		swipe(50, 250);
		assertEquals(2, gallery.getCount());
		assertTrue(gallery.getSelectedView() instanceof EpubImageView);
	}

	@Test
	public void theFootnoteOpensItsNoteTheRuleIsDrawnAndTheLastPageOfTheLastChapterStays() throws Exception {
		readFreeBook();
		nextPage();
		nextPage();
		// After the image page and chapter two's first page, the third swipe lands on the page
		// holding the footnote link.
		nextPage();
		HrefElem note = page().page.listHrefElem.get(0);
		// Taps 1 px inside the link's top-left corner, using the coordinates its HrefElem
		// recorded.
		tap(note.fromX + 1, note.fromY + 1);
		assertEquals("月季：一种四季都能开花的植物，花色很多。", find(dialog(), TextView.class, 0).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		nextPage();
		nextPage();
		// Two more swipes reach index 3, the last of chapter two's four pages.
		assertEquals(3, gallery.getSelectedItemPosition());
		assertEquals(1, page().page.listHrElem.size());
		assertTrue(pageText().endsWith("月季：一种四季都能开花的植物，花色很多。"));
		// Cleared so the toast checked next can only come from the following swipe.
		ShadowToast.reset();
		nextPage();
		assertEquals(3, gallery.getSelectedItemPosition());
		assertEquals(4, gallery.getCount());
		assertEquals("已经是最后一页", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theContentsListTheChaptersAndJumpToOne() throws Exception {
		readFreeBook();
		ListView contents = contents();
		assertEquals(List.of("第一章 播种", "第二章 开花"), texts(contents, R.id.content));
		shadowOf(contents).performItemClick(1);
		settle();
		assertTrue(pageText().startsWith("第二章 开花"));
	}

	@Test
	public void aBookmarkIsKeptListedAndLeadsBackToItsPage() throws Exception {
		readFreeBook();
		nextPage();
		nextPage();
		nextPage();
		menu();
		button(screen(), R.drawable.setbookmarksbt_check).performClick();
		// Three swipes put the reader in chapter two, so the stored chapter column is "2".
		assertEquals("2", rows("select _CurrentZj,_PageNo from T_EPUB_BookMark where _ebookId='1002'").get(0).get("_CURRENTZJ"));
		assertEquals(View.VISIBLE, button(screen(), R.drawable.book_mark_img).getVisibility());

		swipe(50, 250);
		// Two swipes back move off the marked page, so the jump back can be seen.
		swipe(50, 250);
		contents();
		button(dialog(), R.drawable.reader_mark).performClick();
		settle();
		ListView marks = find(dialog(), ListView.class, 0);
		assertEquals(1, marks.getChildCount());
		// A bookmark row is a "1." prefix followed by the marked page's opening text.
		assertTrue(texts(marks, R.id.mark).get(0).startsWith("1.蜂。她种下的那颗种子"));
		shadowOf(marks).performItemClick(0);
		settle();
		assertTrue(pageText().startsWith("蜂。她种下的那颗种子"));
	}

	@Test
	public void aLargerOrSmallerFontChangesTheNumberOfPages() throws Exception {
		readFreeBook();
		nextPage();
		nextPage();
		assertEquals(4, gallery.getCount());
		menu();
		button(screen(), R.drawable.schedulebt_check).performClick();
		dialog().findViewById(R.id.big).performClick();
		// In chapter two, the larger font turns 4 pages into 6 and sets the label to 34; two steps
		// smaller then give 3 pages.
		assertEquals(6, gallery.getCount());
		assertEquals("34", ((TextView) dialog().findViewById(R.id.fontSizeType)).getText().toString());
		dialog().findViewById(R.id.small).performClick();
		dialog().findViewById(R.id.small).performClick();
		assertEquals(3, gallery.getCount());
	}

	@Test
	public void nightTurnsTheColoursIsKeptForTheNextOpeningAndDayTurnsThemBack() throws Exception {
		readFreeBook();
		menu();
		button(screen(), R.drawable.settingsbt).performClick();
		settle();
		assertEquals("夜间模式", ShadowToast.getTextOfLatestToast());
		assertEquals(Color.BLACK, background());
		assertEquals(Color.parseColor("#9E9E9F"), page().paint.getColor());

		// A fresh shelf and reader still open in night colours, so the mode outlives the reader
		// instance.
		read();
		assertEquals(Color.BLACK, background());
		menu();
		button(screen(), R.drawable.selectesettingsbt).performClick();
		settle();
		assertEquals(Color.WHITE, background());
		assertEquals(Color.parseColor("#333333"), page().paint.getColor());
	}

	@Test
	public void aLongPressSelectsTheWordsItIsDraggedOverAndCopyPutsThemOnTheClipboard() throws Exception {
		readFreeBook();
		// 选字按画出的文字定位
		screen().draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));
		// wordXY holds one x, y pair per character, so [0],[1] is the first character and [6],[7]
		// the fourth; dragging from the first to the fourth selects the four characters expected
		// on the clipboard.
		float[] xy = page().page.listFontElem.get(1).wordXY;
		long t = SystemClock.uptimeMillis();
		touch(gallery, t, t, MotionEvent.ACTION_DOWN, xy[0] + 5, xy[1] - 10);
		// Settling while the finger is down advances the clock, which lets the long press take
		// effect before the move.
		settle();
		long now = SystemClock.uptimeMillis();
		touch(gallery, t, now, MotionEvent.ACTION_MOVE, xy[6] + 5, xy[7] - 10);
		touch(gallery, t, now + 10, MotionEvent.ACTION_UP, xy[6] + 5, xy[7] - 10);
		settle();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		text(popup, "复制").performClick();
		assertEquals("三月的早", ((ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		assertEquals("复制成功！", ShadowToast.getTextOfLatestToast());
	}

	/** 文字为 text 的视图 */
	private static TextView text(View root, String text) {
		List<TextView> views = new ArrayList<TextView>();
		collect(root, TextView.class, views);
		for (TextView view : views) {
			if (text.equals(view.getText().toString())) {
				return view;
			}
		}
		throw new AssertionError("no " + text);
	}

	@Test
	public void aPinchZoomsTheImageAndLessThanTheScreenSpringsBack() throws Exception {
		readFreeBook();
		nextPage();
		float fit = image().getScale();
		// Going from 50 px apart to 100 px apart doubles the distance, so the scale doubles.
		pinch(50, 100);
		assertEquals(2 * fit, image().getScale(), 0.01f);
		// From 100 to 25 px quarters the distance, which would put the scale at half the fitted
		// one; the image springs back to the fitted scale instead.
		pinch(100, 25);
		assertEquals(fit, image().getScale(), 0.01f);
		// Pinching on the image page must neither turn the page nor change the chapter.
		assertEquals(2, gallery.getCount());
	}

	private EpubImageView image() {
		return (EpubImageView) gallery.getSelectedView();
	}

	/** 两指在页面中间从相距 from 分开（或合拢）到相距 to */
	private void pinch(float from, float to) {
		long t = SystemClock.uptimeMillis();
		// The centre of the 320×470 area the tests draw at.
		float cx = 160, cy = 235;
		touch(gallery, t, t, MotionEvent.ACTION_DOWN, cx - from / 2, cy);
		// The pointer index bits mark the second finger, index 1, as the one going down.
		fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, from);
		for (int i = 0; i <= 4; i++) {
			// Five moves, i from 0 to 4, step a quarter of the way; 50 to 100 goes 50, 62.5, 75,
			// 87.5, 100.
			fingers(t, MotionEvent.ACTION_MOVE, cx, cy, from + (to - from) * i / 4);
		}
		fingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to);
		touch(gallery, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cx - to / 2, cy);
		settle();
	}

	private void fingers(long downTime, int action, float cx, float cy, float apart) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			// The two fingers sit apart/2 on either side of the centre, so finger 0 matches the
			// single-finger down sent at cx - from/2.
			at[i].x = cx + (i == 0 ? -apart : apart) / 2;
			at[i].y = cy;
		}
		gallery.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void aPaidEpubStopsAtItsFreePagesWithTheBuyDialog() throws Exception {
		download(1060, "种花的日子（珍藏版）");
		// 书架上的收费书（书籍详情加到书架时记下价格和未购买）
		execute("update T_Reader_Space_Shelf set _OriginalBookId='100060',_Price=300,_ReferencePrice=300,_CashStatus=0"
				+ " where _ID=1060");
		read();
		nextPage();
		nextPage();
		// The free part ends at chapter one's image page: the count stays 2 and the buy dialog
		// appears.
		assertEquals(2, gallery.getCount());
		assertTrue(gallery.getSelectedView() instanceof EpubImageView);
		// text() throws when no view shows the string, so this asserts the prompt; the price of
		// 300 is shown as ￥3.00.
		text(dialog(), "您是否用￥3.00元购买《种花的日子（珍藏版）》？");
		text(dialog(), "购买").performClick();
		Intent order = shadowOf(reader).getNextStartedActivity();
		assertEquals(AlipayActivity.class.getName(), order.getComponent().getClassName());
		// The order carries the shelf id 1060, not the original book id 100060.
		assertEquals(1060, order.getIntExtra("ebookId", 0));
	}

	@Test
	public void aReviewGoesToTheServerThroughAnActionService() throws Exception {
		readFreeBook();
		menu();
		button(screen(), R.drawable.commentsbt_check).performClick();
		((EditText) dialog().findViewById(R.id.editText)).append("种花真好。");
		dialog().findViewById(R.id.detail_comment).performClick();
		Intent request = startedService(ActionService.class);
		assertEquals("#用中版书城阅读《春天的花园》#种花真好。", request.getStringExtra("reviewContext"));
		Class<? extends Service> service = Class.forName(request.getComponent().getClassName()).asSubclass(Service.class);
		// Runs the service the reader started, so the review actually goes to the server before
		// the toast is checked.
		Robolectric.buildService(service, request).create().startCommand(0, 1);
		settle();
		assertEquals("点评成功", ShadowToast.getTextOfLatestToast());
		// 绑定新浪微博的授权回调交给 SinaWeiBo
		shadowOf(reader).callOnActivityResult(32973, Activity.RESULT_OK, new Intent());
	}

	private int background() {
		// Day and night are read from the colour behind the gallery, its parent's background.
		return ((ColorDrawable) ((View) gallery.getParent()).getBackground()).getColor();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aNoteLinkAfterColouredTextStaysAndColourMarksPointAtTheirText() {
		// The result map holds the text under "str", link targets under "hrefList" and colour runs
		// under "fontColorList"; each run has an "index" into str.
		Map<String, Object> text = new HtmlUtil().toTextBySax(
				"<body><p>一</p>\n\n\n<p style=\"color:#ff0000\">红字</p><a href=\"#n1\">[1]</a></body>", false);
		String str = (String) text.get("str");
		assertEquals(Arrays.asList("n1"), text.get("hrefList"));
		assertTrue(str.indexOf('\uFFFE') > 0);
		int index = (Integer) ((List<Map<String, Object>>) text.get("fontColorList")).get(0).get("index");
		assertEquals('\uFFFD', str.charAt(index));
	}
}
