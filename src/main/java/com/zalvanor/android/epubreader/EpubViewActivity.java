/*
 * The EPUB reading screen. It opens the file from the "uri" extra, decrypts store books first,
 * lays out one chapter at a time into the gallery, and reopens at the saved page. Book-wide page
 * numbers come from zjPagesMap, which is read from a cache or counted now or on an AsyncTask;
 * until it exists, positions are chapter-local. Every page selection is checked against the trial
 * range. Bookmarks, progress, font size and day/night all act on the current chapter. onStop saves
 * the position and leave() re-encrypts. Each query opens and closes its own database connection.
 */
package com.zalvanor.android.epubreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivizo.android.common.DESUtil;
import com.mivizo.android.common.DateUtil;
import com.mivizo.android.common.MD5;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.app.ebookreader.BrightnessSetDialog;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.EbookMenuViewListener;
import com.zalvanor.android.app.ebookreader.OnMenuKeyListener;
import com.zalvanor.android.app.ebookreader.PDF_Or_Epub_H_EbookMenuView;
import com.zalvanor.android.app.ebookreader.PDF_Or_Epub_P_EbookMenuView;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.ReaderSpaceTableActivity;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.epubreader.getword.GetWord;
import com.zalvanor.android.epubreader.getword.myTextView;
import com.zalvanor.android.view.MyTabController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * EPUB 阅读页。EbookMyStudy 以 "uri"（文件路径）和 "from" 启动。书由 EpubBuilder 读出，
 * BookPageViewFactory 按章分页，在 EpubGallery 里一页页显示；菜单、顶部栏、书签、进度、亮度与
 * PDF 阅读页相同，另有字号、白天/夜间和评论（SendReviewDialog，可同步到新浪微博）。
 * 书城下载的书按书架表的 _isDes 在打开前解密，离开时再加密。
 * 全书页数在后台按章统计（各章累计页数，-1 为全书），书架记录的是全书页码。
 */
public class EpubViewActivity extends EbookActivity {

	/** 1：用 epublib 读目录，其他：直接读压缩包（EpubBuilder） */
	public static int analyticalType = 1;
	/** 阅读页在运行，后台统计页数的循环据此停下 */
	public static boolean isRunning = false;
	/** 白天模式 */
	public static boolean isDay = true;

	/**
	 * Day and night colours, chosen by isDay for the page background and the text on each page.
	 */
	private static final int DAY_BG = Color.WHITE;
	private static final int NIGHT_BG = Color.BLACK;
	private static final int DAY_TEXT = Color.parseColor("#333333");
	private static final int NIGHT_TEXT = Color.parseColor("#9E9E9F");

	private FrameLayout mainLayout;
	private EpubGallery gallery;
	private ImageView markImg;
	private final PageAdapter adapter = new PageAdapter();
	private BookPageViewFactory pageFactory;
	private EpubTable epubTable;
	private File file;
	/**
	 * The book path. Imported books also use it as their id, and openBook hashes it to name the
	 * unzip folder.
	 */
	private String uri = null;
	private String mFrom;
	/**
	 * For a store book, the file name up to its first dot, matching T_Reader_Space_Shelf._ID. For
	 * an imported book, the full path, matching T_Import_Book_Shelf._BookPath.
	 */
	private String ebookId = "";
	private String bookName = "EPUB电子书";
	private String originalBookId = "";
	/** 解压图片和页数缓存的目录 */
	private String unzipPath;
	/**
	 * Set when the file lies outside the app folder. Such a book is never decrypted, gets no buy
	 * button or review, and has no download record.
	 */
	private boolean mIsImport;
	/** 1：导入的书 */
	private int booktype;
	private int price = 0;
	private int referencePrice = 0;
	/**
	 * isFree and cashStatus hold the string "1" for a free book and for a bought book;
	 * readShelfInfo fills them.
	 */
	private String isFree = "0";
	private String cashStatus = "0";
	private int freeReadCountBefore = 0;
	private int freeReadCount = 0;
	private int screenWidth = 480;
	private int screenHeight = 800;
	/**
	 * The current font size. It is the key for the page-count cache, and it tells the background
	 * count whether its result is still wanted.
	 */
	private int fontSize;
	/** 当前章，从 1 起 */
	private int currentZj = 1;
	/** 最后一次允许阅读的章和章内位置，超出试读范围时回到这里 */
	private int oldZj = 1;
	private int oldPosition = 0;
	/** 各章累计页数，键 -1 为全书页数；统计完之前为 null */
	private HashMap<Integer, Integer> zjPagesMap;
	private boolean isMark;
	/**
	 * Timestamp taken in onResume; onPause adds the time elapsed since then to the stored reading
	 * total.
	 */
	private long mTotleTime;

	private EpubSeekBarDialog seekBarDialog = null;
	private BrightnessSetDialog brightnessDialog = null;
	private EpubMarkContentDialog markContentDialog = null;
	private BuyBookDialog buyDialog = null;
	private PDF_Or_Epub_P_EbookMenuView pMenuView = null;
	private PDF_Or_Epub_H_EbookMenuView hMenuView = null;
	private MenuTopBar menuTopBar = null;
	private ImageView mCatalog_EbookMenuView = null;
	private SendReviewDialog sendDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//取消状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Set before any counting starts, because countPages and the AsyncTask stop caching or
		// applying results once onDestroy clears it.
		isRunning = true;

		try {
			screenWidth = getResources().getDisplayMetrics().widthPixels;
			screenHeight = getResources().getDisplayMetrics().heightPixels;

			// With no extras this throws. The catch at the end only prints it, and onCreate stops
			// there.
			uri = getIntent().getExtras().getString("uri");
			mFrom = getIntent().getExtras().getString("from");
			file = new File(uri);
			if (!file.exists()) {
				throw new Exception("文件不存在");
			}
			// 应用目录里的是书城下载的书，文件名第一个点之前是书架编号；别处的书是导入的，以路径为编号
			if (file.getAbsolutePath().startsWith(SDCardUtil.APP_FORDER_PATH + "/")) {
				// For example, "123.epub" gives the id "123".
				ebookId = file.getName().split("\\.")[0];
				// Must run before openBook, which reads the file as a zip.
				decryptFile();
			} else {
				mIsImport = true;
				ebookId = uri;
			}

			int savedPage = 0;
			int savedCount = 0;
			Map<String, String> map = readShelfInfo();
			// A book missing from the store shelf is looked up by path in the import shelf. Only a
			// row found there sets booktype 1, which onStop uses to pick the table to update.
			if (map == null) {
				map = queryRow(ebookData(), "select _ImportBookName,_CurrentPageNo,_PageCount from T_Import_Book_Shelf"
						+ " where _BookPath=?", ebookId);
				if (map != null) {
					bookName = map.get("_IMPORTBOOKNAME");
					booktype = 1;
				}
			}
			if (map != null) {
				savedPage = toInt(map.get("_CURRENTPAGENO"));
				savedCount = toInt(map.get("_PAGECOUNT"));
			}
			GetWord.getInstance().mBookName = bookName;
			GetWord.getInstance().mEbookId = ebookId;
			Map<String, String> dayMap = queryRow(SDCardUtil.SYSTEM_DATA,
					"select _Value from Basic_Params where _ID=?", "dayOrNight");
			// A missing row, or any value other than "0", means day mode.
			isDay = dayMap == null || !"0".equals(dayMap.get("_VALUE"));

			openBook();
			createUI();

			// 回到上次读到的页；试读的书只能停在试读范围内
			zjPagesMap = pageFactory.parAllPagesSer(unzipPath, fontSize);
			// Counting now blocks onCreate, so it is done only when the first page depends on it.
			// A trial book needs a global page for the range check, and a saved page above 1 needs
			// locate. Other books open at the first page and count in the background.
			if (zjPagesMap == null && (isLocked() || savedPage > 1)) {
				zjPagesMap = countPages(fontSize);
			}
			// 记下的页码按当时的全书页数折算（字号不同，页数也不同）
			if (zjPagesMap != null && savedCount > 0) {
				// Example: page 120 of 400 saved, and 300 pages now, gives page 90.
				savedPage = savedPage * totalPages() / savedCount;
			}
			// A saved page outside the trial range falls back to freeReadCountBefore, or to page 1
			// when that is 0.
			if (isLocked() && (savedPage > freeReadCount || savedPage < freeReadCountBefore)) {
				savedPage = Math.max(freeReadCountBefore, 1);
			}
			int[] place = zjPagesMap == null ? new int[] { 1, 0 } : locate(savedPage);
			// Seeds the last allowed place, which the selection listener returns to when a page is
			// refused.
			oldZj = place[0];
			oldPosition = place[1];
			// createUI must already have run, because showChapter sets the gallery's adapter and
			// selection.
			showChapter(place[0], place[1]);
			if (zjPagesMap == null) {
				countPagesInBackground();
			}

			setOnMenuKeyListener(new OnMenuKeyListener() {
				@Override
				public void onClick() {
					onClickEvent();
				}
			});
			// -1 leaves the brightness unchanged; any other value is applied to this screen.
			int brightnessTemp = getBrightNess();
			if (brightnessTemp != -1) {
				setBrightness(this, brightnessTemp);
			}
			saveLastReadTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String ebookData() {
		return SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data";
	}

	/**
	 * _isDes 0 表示文件是加密的：解密后记为 1，离开时再加密
	 */
	private void decryptFile() throws Exception {
		Map<String, String> map = queryRow(ebookData(), "select _isDes from T_Reader_Space_Shelf where _ID=?", ebookId);
		if (map != null && "0".equals(map.get("_ISDES"))) {
			new DESUtil().decryptionFile(uri);
			// The flag is written right after decrypting, so the next open skips decryption and
			// encryptFile knows to encrypt again.
			execute(ebookData(), "update T_Reader_Space_Shelf set _isDes=1 where _ID=?", ebookId);
		}
	}

	/**
	 * Only a shelf row with _isDes "1" triggers encryption; a book with no row is left as it is.
	 * Errors are printed, so leave() continues either way.
	 */
	private void encryptFile() {
		try {
			Map<String, String> map = queryRow(ebookData(), "select _isDes from T_Reader_Space_Shelf where _ID=?",
					ebookId);
			if (map != null && "1".equals(map.get("_ISDES"))) {
				new DESUtil().encryptionFile(file.getAbsolutePath());
				execute(ebookData(), "update T_Reader_Space_Shelf set _isDes=0 where _ID=?", ebookId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从书架表读书名、价格、购买状态和试读范围（购买后会变，所以每次判断都重读）；不在书架上时返回 null
	 */
	private Map<String, String> readShelfInfo() {
		Map<String, String> map = queryRow(ebookData(), "select _Name,_OriginalBookId,_CurrentPageNo,_PageCount,_CashStatus,_Price,"
				+ "_ReferencePrice,_FreeReadCountBefore,_FreeReadCount from T_Reader_Space_Shelf where _ID=?", ebookId);
		if (map != null) {
			bookName = map.get("_NAME");
			originalBookId = map.get("_ORIGINALBOOKID");
			price = toInt(map.get("_PRICE"));
			referencePrice = toInt(map.get("_REFERENCEPRICE"));
			if (price > 9999998) {
				price = referencePrice;
			}
			// isFree is only ever set to "1" here, never back to "0", while the screen is open.
			if (price == 0) {
				isFree = "1";
			}
			cashStatus = map.get("_CASHSTATUS");
			freeReadCountBefore = toInt(map.get("_FREEREADCOUNTBEFORE"));
			freeReadCount = toInt(map.get("_FREEREADCOUNT"));
		}
		return map;
	}

	/** 收费、未购买、有试读范围的书 */
	private boolean isLocked() {
		// A freeReadCount of 0 means no trial limit, so such a book is never locked.
		return !isFree.equals("1") && !cashStatus.equals("1") && freeReadCount > 0;
	}

	/**
	 * 全书第 currPage 页（从 1 起）能否阅读：试读范围（含两端）之外弹出购买对话框并返回 false
	 */
	public boolean canLookBook(int currPage) {
		readShelfInfo();
		// Example with a trial range of 3 to 20: page 20 is allowed, while page 21 or page 2 opens
		// the buy dialog and returns false.
		if (!isLocked() || (currPage <= freeReadCount && currPage >= freeReadCountBefore)) {
			return true;
		}
		// A new dialog is built for each refused page, separate from the top bar's buyDialog
		// field.
		BuyBookDialog buyDialog = new BuyBookDialog(this, ebookId, originalBookId, bookName, price, referencePrice);
		buyDialog.show();
		buyDialog.setCanceledOnTouchOutside(true);
		dimZero(buyDialog.getWindow());
		return false;
	}

	/** 读书、解压图片、按默认字号准备分页 */
	private void openBook() throws IOException {
		// The MD5 of the path gives each book its own folder. It is reused on reopening, so
		// extracted images and cached page counts stay there.
		unzipPath = SDCardUtil.APP_FORDER_PATH + "/temp/epub/" + MD5.getMD5Encode(uri);
		new File(unzipPath).mkdirs();
		EpubBuilder epubBuilder = new EpubBuilder();
		epubBuilder.openEpub(uri, unzipPath);
		epubTable = epubBuilder.getEpubTable();
		unzipImages();
		pageFactory = new BookPageViewFactory(epubTable, screenWidth, screenHeight);
		pageFactory.setEpubUnzipForderPath(unzipPath);
		// Every open starts at the base font size; a size chosen in an earlier session is not
		// restored.
		fontSize = BookPageViewFactory.BASE_FONT_SIZE;
		pageFactory.currentFontSize = fontSize;
	}

	/** 把书里的图片解压到 unzipPath，排版时按 unzipPath/图片路径 读取 */
	private void unzipImages() throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(uri));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				String name = entry.getName();
				File out = new File(unzipPath, name);
				// Entries not listed as images are skipped, as are names containing "..", and
				// files already extracted on an earlier open.
				if (!epubTable.listImgPath.contains(name) || name.indexOf("..") > -1 || out.exists()) {
					continue;
				}
				out.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(out);
				try {
					int n;
					// read returns -1 at the end of the current entry, so this loop copies exactly
					// one entry.
					while ((n = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, n);
					}
				} finally {
					fos.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	/** 按字号统计各章页数（另用一个分页器，可在后台运行），完整统计的结果存入缓存 */
	private HashMap<Integer, Integer> countPages(int size) {
		BookPageViewFactory counter = new BookPageViewFactory(epubTable, screenWidth, screenHeight);
		counter.setEpubUnzipForderPath(unzipPath);
		HashMap<Integer, Integer> map = counter.getallPage(size);
		// This is checked after counting. Once onDestroy has cleared isRunning, the map is still
		// returned but not written to the cache.
		if (isRunning) {
			counter.allPagesSer(unzipPath, size, map);
		}
		return map;
	}

	private void countPagesInBackground() {
		// The size is captured so onPostExecute can tell whether the font changed while counting
		// ran.
		final int size = fontSize;
		new AsyncTask<Void, Void, HashMap<Integer, Integer>>() {
			@Override
			protected HashMap<Integer, Integer> doInBackground(Void... params) {
				return countPages(size);
			}

			@Override
			protected void onPostExecute(HashMap<Integer, Integer> result) {
				// A result is dropped if the screen has closed or the font size has changed since
				// the count began. In that case recountPages has already started work for the new
				// size.
				if (isRunning && size == fontSize) {
					zjPagesMap = result;
					// 进度对话框开着时显示出页数
					if (seekBarDialog != null && seekBarDialog.isShowing()) {
						seekBarDialog.setMax(totalPages());
						seekBarDialog.updateProgress(globalPage(), totalPages(), chapterTitle(currentZj));
					}
				}
			}
		}.execute();
	}

	/** 换字号后的页数：有缓存用缓存，试读的书当场统计，其他在后台统计 */
	private void recountPages() {
		zjPagesMap = pageFactory.parAllPagesSer(unzipPath, fontSize);
		if (zjPagesMap == null && isLocked()) {
			zjPagesMap = countPages(fontSize);
		} else if (zjPagesMap == null) {
			countPagesInBackground();
		}
	}

	private int totalPages() {
		// Gives 0 while counts are unknown or have no -1 total; callers treat 0 as "no book-wide
		// numbering".
		return zjPagesMap == null || zjPagesMap.get(-1) == null ? 0 : zjPagesMap.get(-1);
	}

	/** 第 zj 章之前的页数 */
	private int pagesBefore(int zj) {
		if (zjPagesMap != null) {
			// 空章没有记录，往前找
			for (int i = zj - 1; i >= 1; i--) {
				if (zjPagesMap.get(i) != null) {
					return zjPagesMap.get(i);
				}
			}
		}
		return 0;
	}

	/** 当前页在全书的页码，从 1 起 */
	private int globalPage() {
		// The selected position is -1 when nothing is selected, so it is clamped to the first page
		// of the chapter.
		return pagesBefore(currentZj) + Math.max(gallery.getSelectedItemPosition(), 0) + 1;
	}

	/** 全书第 page 页（从 1 起）所在的章（从 1 起）和章内位置（从 0 起） */
	private int[] locate(int page) {
		// Stops at the first chapter whose cumulative count reaches page. If none does, zj ends at
		// the last chapter, and the position may then be past its end, which showChapter clamps.
		int zj = 1;
		for (; zj < epubTable.size(); zj++) {
			Integer count = zjPagesMap.get(zj);
			// Example: counts {1:10, 2:25, 3:40} and page 18 stop at chapter 2, and 18 - 10 - 1
			// gives position 7.
			if (count != null && page <= count) {
				break;
			}
		}
		return new int[] { zj, Math.max(page - pagesBefore(zj) - 1, 0) };
	}

	private String chapterTitle(int zj) {
		List<String> titles = epubTable.getListTitle();
		if (zj < 1 || zj > titles.size()) {
			return "";
		}
		String title = titles.get(zj - 1);
		// epublib 读出的标题前面是目录层级
		return analyticalType == 1 && title.length() > 0 ? title.substring(1) : title;
	}

	/** 排出第 zj 章并显示其中第 position 页（超出时取最后一页） */
	private void showChapter(int zj, int position) {
		currentZj = zj;
		// Rebuilds the factory's page list for this chapter; the adapter reads that list directly.
		pageFactory.createPageViews(fontSize, zj);
		int count = pageFactory.getListPageView().size();
		// Setting the adapter again makes the gallery throw away views of the previous chapter and
		// rebuild from the new list.
		gallery.setAdapter(adapter);
		// Integer.MAX_VALUE, as passed by turnLeft, lands on the last page. An empty chapter gives
		// position 0.
		gallery.setSelection(Math.max(Math.min(position, count - 1), 0));
	}

	/** 当前章重新排过（字号、白天夜间改变后），原来有 oldCount 页：停在同样比例的位置 */
	private void relayoutChapter(int oldCount) {
		int position = Math.max(gallery.getSelectedItemPosition(), 0);
		int count = pageFactory.getListPageView().size();
		// Keeps the same fraction through the chapter, e.g. page 6 of 12 becomes page 9 of 18. It
		// also counts as the last allowed place.
		oldPosition = oldCount > 0 ? position * count / oldCount : 0;
		gallery.setAdapter(adapter);
		gallery.setSelection(oldPosition);
	}

	public void createUI() {
		mainLayout = new FrameLayout(this);
		mainLayout.setBackgroundColor(isDay ? DAY_BG : NIGHT_BG);
		globalContainer.addView(mainLayout, new FrameLayout.LayoutParams(screenWidth, screenHeight));

		gallery = new EpubGallery(this, screenWidth, screenHeight);
		gallery.setSpacing(0);
		gallery.setUnselectedAlpha(1.0f);
		gallery.setTurnPageInterface(new EpubGallery.TurnPageInterface() {
			@Override
			public boolean isTurnPage() {
				// 每章在翻到时当场排好，随时可以翻到别的章
				return true;
			}

			@Override
			public void turnLeft() {
				if (currentZj > 1) {
					// Opens the previous chapter at its last page.
					showChapter(currentZj - 1, Integer.MAX_VALUE);
				} else {
					Toast.makeText(EpubViewActivity.this, "已经是第一页", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void turnRight() {
				if (currentZj < epubTable.size()) {
					showChapter(currentZj + 1, 0);
				} else {
					Toast.makeText(EpubViewActivity.this, "已经是最后一页", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void isOver(int a) {
				// 到了最后一章的最后一页
				if (currentZj >= epubTable.size()) {
					Toast.makeText(EpubViewActivity.this, "已经是最后一页", Toast.LENGTH_SHORT).show();
				}
			}
		});
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// setSelection calls from showChapter and relayoutChapter also arrive here, so
				// every jump goes through the trial check.
				if (!canLookBook(globalPage())) {
					// 超出试读范围：回到上次允许阅读的页；换字号后那一页也可能超出，就回到试读的第一页
					if (currentZj == oldZj && position == oldPosition) {
						int[] place = locate(Math.max(freeReadCountBefore, 1));
						oldZj = place[0];
						oldPosition = place[1];
					}
					// Returning to another chapter needs it laid out again; within the same
					// chapter, selecting the page is enough.
					if (currentZj != oldZj) {
						showChapter(oldZj, oldPosition);
					} else {
						gallery.setSelection(oldPosition);
					}
					return;
				}
				// Only an allowed page becomes the place to return to.
				oldZj = currentZj;
				oldPosition = position;
				updateMark();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 点击页面各菜单出现与消失
				onClickEvent();
			}
		});
		mainLayout.addView(gallery, new FrameLayout.LayoutParams(screenWidth, screenHeight));

		// 书签图片
		FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams((int) (screenWidth * 0.0875f),
				(int) (screenHeight * 0.07625f));
		markParams.setMargins(0, -2, (int) (screenWidth * 0.06f), 0);
		markParams.gravity = Gravity.RIGHT;
		markImg = new ImageView(this);
		markImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.book_mark_img));
		markImg.setVisibility(View.GONE);
		mainLayout.addView(markImg, markParams);
	}

	/**
	 * 本章各页：文字页是装着 myTextView（id 12，长按选字）的 RelativeLayout，只有一张图片的页是可缩放的 EpubImageView
	 */
	private class PageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count follows the factory's current list, which is why the adapter is set again
			// after each createPageViews.
			return pageFactory.getListPageView().size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PageFontBuilder page = pageFactory.getListPageView().get(position);
			View view;
			// A page becomes a zoomable image only when it holds exactly one image and its text is
			// blank; every other page is drawn as text.
			if (page.listPageImgPath.size() == 1 && pageText(page).trim().length() == 0) {
				EpubImageView imageView = new EpubImageView(EpubViewActivity.this);
				imageView.setImageBitmap(loadBitmap(page.listPageImgPath.get(0).img_url));
				view = imageView;
			} else {
				RelativeLayout layout = new RelativeLayout(EpubViewActivity.this);
				myTextView textView = new myTextView(EpubViewActivity.this, screenWidth, screenHeight);
				textView.setId(12);
				// Font size and colours are read when the view is built, so setting the adapter
				// again applies a new font size or mode.
				textView.setData(page, fontSize, isDay ? DAY_TEXT : NIGHT_TEXT, isDay);
				layout.addView(textView, new RelativeLayout.LayoutParams(screenWidth, screenHeight));
				view = layout;
			}
			view.setLayoutParams(new Gallery.LayoutParams(screenWidth, screenHeight));
			return view;
		}
	}

	/** 一页上的文字 */
	private String pageText(PageFontBuilder page) {
		if (page.listFontElem.isEmpty()) {
			// With no font elements the page's own pageStr is used; otherwise the elements' text
			// is joined in order.
			return page.pageStr.toString();
		}
		StringBuilder sb = new StringBuilder();
		for (FontElem fontElem : page.listFontElem) {
			sb.append(fontElem.pageStr);
		}
		return sb.toString();
	}

	private Bitmap loadBitmap(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size, so a sample size can be chosen before the full
		// decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = PageView.computeSampleSize(options, screenWidth);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * 菜单开关：显示着就去掉，否则按屏幕方向加上底部菜单、目录按钮和顶部栏
	 */
	public void onClickEvent() {
		// Acts as a toggle: if any menu piece was showing it is removed and nothing is added.
		if (removePDFOrEpubMenuView()) {
			return;
		}
		EbookMenuViewListener listener = new EbookMenuViewListener() {
			@Override
			public void onMenu0Click() {
				// 进度
				menuProgress();
			}

			@Override
			public void onMenu1Click() {
				// 亮度、字号
				menuBright();
			}

			@Override
			public void onMenu2Click() {
				// 白天、夜间
				turnDayOrNight(isDay ? '0' : '1');
			}

			@Override
			public void onMenu3Click() {
				// 评论
				menuReview();
			}

			@Override
			public void onMenu4Click() {
			}
		};
		RelativeLayout.LayoutParams ebookMenuPram = new RelativeLayout.LayoutParams(screenWidth,
				(int) (screenHeight * 0.083f));
		ebookMenuPram.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		int catalogSize;
		// Landscape gets the horizontal menu and a button sized from the screen height; portrait
		// gets the day/night-aware menu and a button sized from the width.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			hMenuView = new PDF_Or_Epub_H_EbookMenuView(this, 2);
			hMenuView.setEbookMenuViewListener(listener);
			globalContainer.addView(hMenuView, ebookMenuPram);
			catalogSize = (int) (screenHeight * 0.1);
		} else {
			pMenuView = new PDF_Or_Epub_P_EbookMenuView(this, isDay);
			pMenuView.setEbookMenuViewListener(listener);
			globalContainer.addView(pMenuView, ebookMenuPram);
			catalogSize = (int) (screenWidth * 0.1875);
		}

		// 目录
		mCatalog_EbookMenuView = new ImageView(this);
		mCatalog_EbookMenuView.setBackgroundResource(R.drawable.catalog_pop_check);
		RelativeLayout.LayoutParams menuCatalogPram = new RelativeLayout.LayoutParams(catalogSize, catalogSize);
		menuCatalogPram.addRule(RelativeLayout.CENTER_VERTICAL);
		menuCatalogPram.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		globalContainer.addView(mCatalog_EbookMenuView, menuCatalogPram);
		mCatalog_EbookMenuView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuBookMark();
			}
		});

		// 书城里收费未买的书，顶部栏带购买按钮
		if (!isFree.equals("1") && !cashStatus.equals("1") && !mIsImport) {
			menuTopBar = new MenuTopBar(this, bookName, isMark, ebookId, originalBookId, bookName, price,
					referencePrice);
		} else {
			menuTopBar = new MenuTopBar(this, bookName, isMark);
		}
		RelativeLayout.LayoutParams menuTopBarPram = new RelativeLayout.LayoutParams(screenWidth,
				(int) (screenHeight * 0.075f));
		menuTopBarPram.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		globalContainer.addView(menuTopBar, menuTopBarPram);
		menuTopBar.setMenuTopBarListener(new MenuTopBar.MenuTopBarListener() {
			@Override
			public void onReturn() {
				removePDFOrEpubMenuView();
				leave();
			}

			@Override
			public void onBuyBook() {
				if (buyDialog == null) {
					buyDialog = new BuyBookDialog(EpubViewActivity.this, ebookId, originalBookId, bookName, price,
							referencePrice);
				}
				if (!buyDialog.isShowing()) {
					buyDialog.show();
					dimZero(buyDialog.getWindow());
				}
			}

			@Override
			public void onMark() {
				removePDFOrEpubMenuView();
				if (isMark) {
					deleteMark();
				} else {
					addMark();
				}
				updateMark();
			}
		});
		showAble = true;
	}

	/**
	 * 去掉菜单；返回是否去掉了什么（第一次按返回键只关菜单）
	 */
	public boolean removePDFOrEpubMenuView() {
		boolean ok = false;
		// Each piece is removed only if it is attached. All four fields are then nulled, so
		// updateMark and turnDayOrNight skip menu pieces that are no longer shown.
		View[] views = { pMenuView, hMenuView, menuTopBar, mCatalog_EbookMenuView };
		for (View view : views) {
			if (view != null && globalContainer.indexOfChild(view) > -1) {
				globalContainer.removeView(view);
				ok = true;
			}
		}
		pMenuView = null;
		hMenuView = null;
		menuTopBar = null;
		mCatalog_EbookMenuView = null;
		return ok;
	}

	private void dimZero(Window window) {
		WindowManager.LayoutParams lp = window.getAttributes();
		// With no dim amount, the page stays fully visible behind each dialog.
		lp.dimAmount = 0.0f;
		window.setAttributes(lp);
	}

	private void menuProgress() {
		// A second tap on the progress item closes an open progress dialog instead of opening a
		// new one.
		if (seekBarDialog != null && seekBarDialog.isShowing()) {
			seekBarDialog.dismiss();
			seekBarDialog = null;
			return;
		}
		seekBarDialog = new EpubSeekBarDialog(this, globalPage(), totalPages(), chapterTitle(currentZj));
		seekBarDialog.setSeekBarDialogListener(new EpubSeekBarDialog.SeekBarDialogListener() {
			@Override
			public void updateProgress(int progress) {
				// Before the counts arrive the slider has no book-wide pages to map to, so moves
				// and selections are ignored.
				if (zjPagesMap != null) {
					seekBarDialog.updateProgress(progress, totalPages(), chapterTitle(locate(progress)[0]));
				}
			}

			@Override
			public void onPageSelected(int page) {
				if (zjPagesMap != null) {
					int[] place = locate(page);
					showChapter(place[0], place[1]);
				}
			}
		});
		seekBarDialog.show();
		dimZero(seekBarDialog.getWindow());
	}

	private void menuBright() {
		// '1' tells the dialog the current mode is day.
		brightnessDialog = new BrightnessSetDialog(this, this, isDay ? '1' : '0');
		brightnessDialog.setFontControlBarListener(new BrightnessSetDialog.FontControlBarListener() {
			@Override
			public void onUp() {
				// The page count is read before the factory lays the chapter out again, so
				// relayoutChapter can keep the same fraction.
				int oldCount = pageFactory.getListPageView().size();
				fontSize = pageFactory.fontLarger(currentZj);
				fontChanged(oldCount);
			}

			@Override
			public void onDown() {
				int oldCount = pageFactory.getListPageView().size();
				fontSize = pageFactory.fontSmaller(currentZj);
				fontChanged(oldCount);
			}

			@Override
			public void turnDayOrNight(char readBg) {
				EpubViewActivity.this.turnDayOrNight(readBg);
			}
		});
		brightnessDialog.show();
		brightnessDialog.setFontSizeTypeText(String.valueOf(fontSize));
		dimZero(brightnessDialog.getWindow());
	}

	private void fontChanged(int oldCount) {
		// Page counts for the new size are refreshed first, then the current chapter's position is
		// carried over.
		recountPages();
		relayoutChapter(oldCount);
		if (brightnessDialog != null) {
			brightnessDialog.setFontSizeTypeText(String.valueOf(fontSize));
		}
	}

	/** readBg '1' 白天，'0' 夜间；记入系统设置，重排当前章换文字颜色 */
	private void turnDayOrNight(char readBg) {
		isDay = readBg != '0';
		try {
			execute(SDCardUtil.SYSTEM_DATA, "update Basic_Params set _Value=? where _ID='dayOrNight'",
					String.valueOf(readBg));
		} catch (Exception e) {
			e.printStackTrace();
		}
		mainLayout.setBackgroundColor(isDay ? DAY_BG : NIGHT_BG);
		if (pMenuView != null) {
			pMenuView.setDayOrNight(isDay);
		}
		int oldCount = pageFactory.getListPageView().size();
		// The chapter is laid out again, and relayoutChapter resets the adapter so every text page
		// is rebuilt with the new colour.
		pageFactory.createPageViews(fontSize, currentZj);
		relayoutChapter(oldCount);
		Toast.makeText(this, isDay ? "白天模式" : "夜间模式", Toast.LENGTH_SHORT).show();
	}

	/** 目录和书签 */
	private void menuBookMark() {
		removePDFOrEpubMenuView();
		markContentDialog = new EpubMarkContentDialog(this, 2, ebookId, epubTable, bookName);
		markContentDialog.show();
		markContentDialog.setBookContentDialogListener(new EpubMarkContentDialog.BookContentDialogListener() {
			@Override
			public void onPageSelected(int page) {
				markContentDialog.dismiss();
				// The table of contents gives a 0-based index; it becomes a 1-based chapter,
				// capped at the last chapter.
				showChapter(Math.min(page + 1, epubTable.size()), 0);
			}
		});
		markContentDialog.setBookMarkDialogListener(new EpubMarkContentDialog.BookMarkDialogListener() {
			@Override
			public void onPageSelected(int chapterIndex, int pageNum) {
				markContentDialog.dismiss();
				// 书签记的页码从 1 起
				showChapter(chapterIndex, pageNum - 1);
			}
		});
		Window window = markContentDialog.getWindow();
		window.setWindowAnimations(R.style.leftdialogWindowAnim);
		dimZero(window);
	}

	/** 登录的读者评论书城的书（导入的书不在书城，没有评论） */
	private void menuReview() {
		Reader reader;
		try {
			// Any failure reading the reader aborts quietly, and no dialog appears.
			reader = new SDCardUtil().getLatestLoginReader();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		if (mIsImport) {
			Toast.makeText(this, "导入的书不能评论", Toast.LENGTH_LONG).show();
		} else if (reader.userId == null || "".equals(reader.userId) || "tempUser".equals(reader.userId)) {
			Toast.makeText(this, "您还未登录，无法参与评论！", Toast.LENGTH_LONG).show();
		} else {
			removePDFOrEpubMenuView();
			sendDialog = new SendReviewDialog(this, ebookId, bookName);
			sendDialog.setReviewContext("");
			sendDialog.show();
			dimZero(sendDialog.getWindow());
		}
	}

	/** 评论时绑定新浪微博的授权回调 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (sendDialog != null) {
			sendDialog.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/** 当前页在全书的位置（0 到 1） */
	private float percentOfBook() {
		if (totalPages() > 0) {
			return Math.min((float) globalPage() / totalPages(), 1.0f);
		}
		// Without page counts the chapter ratio is used instead, e.g. chapter 3 of 12 gives 0.25.
		return (float) currentZj / Math.max(epubTable.size(), 1);
	}

	/**
	 * 书签记章、章内页码（从 1 起）、本章页数、在全书的位置和本页开头的文字
	 */
	private void addMark() {
		try {
			List<PageFontBuilder> pages = pageFactory.getListPageView();
			int position = gallery.getSelectedItemPosition();
			// Named after the first 20 characters of the page's text, or after the chapter title
			// for a page with no text.
			String name = pageText(pages.get(position)).trim();
			if (name.length() == 0) {
				name = chapterTitle(currentZj);
			}
			execute(ebookData(), "insert into T_EPUB_BookMark (_ebookId,_PageNo,_Name,_Time,_Percent,_CurrentZj,"
					+ "_ZjPageCount) values (?,?,?,?,?,?,?)", ebookId, position + 1,
					name.substring(0, Math.min(name.length(), 20)),
					new DateUtil().getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss),
					String.valueOf(percentOfBook()), currentZj, pages.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void deleteMark() {
		try {
			// Bookmarks are keyed by chapter and 1-based page within the chapter, so they match
			// the page numbering at the font size used when they were made.
			execute(ebookData(), "delete from T_EPUB_BookMark where _ebookId=? and _CurrentZj=? and _PageNo=?",
					ebookId, currentZj, gallery.getSelectedItemPosition() + 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 当前页有书签时显示书签图片 */
	private void updateMark() {
		try {
			// The query is built with the same keys addMark writes, passed as strings.
			isMark = queryRow(ebookData(), "select _PageNo from T_EPUB_BookMark where _ebookId=? and _CurrentZj=?"
					+ " and _PageNo=?", ebookId, String.valueOf(currentZj),
					String.valueOf(gallery.getSelectedItemPosition() + 1)) != null;
		} catch (Exception e) {
			e.printStackTrace();
			isMark = false;
		}
		markImg.setVisibility(isMark ? View.VISIBLE : View.GONE);
		if (menuTopBar != null) {
			menuTopBar.turnMarkImage(isMark);
		}
	}

	/** 加密文件后回书房（从书房打开的）或书架 */
	private void leave() {
		encryptFile();
		// A non-empty "from" returns to the tab screen, with TAB set to 111; otherwise it returns
		// to the shelf screen.
		if (mFrom != null && !"".equals(mFrom)) {
			Bundle b = new Bundle();
			b.putInt("TAB", 111);
			startActivityProcess(MyTabController.class, b);
		} else {
			startActivityProcess(ReaderSpaceTableActivity.class, null);
		}
		overridePendingTransition(R.anim.stay_here, R.anim.push_down_out);
	}

	// 返回上一页
	@Override
	public void onBackPressed() {
		// The first back press only closes menus; a back press with no menus open leaves the
		// screen.
		if (removePDFOrEpubMenuView()) {
			return;
		}
		leave();
	}

	private void saveLastReadTime() {
		// 导入的书没有下载记录
		if (!mIsImport) {
			try {
				// The download row for this book gets a compact timestamp.
				String readTime = new DateUtil().getYMDHMSTime(DateUtil.Format_EN_yyyyMMddHHmmss);
				execute(ebookData(), "update T_Reader_Space_Download set _LastReadTime=? where _ID=?", readTime, ebookId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 记下读到的全书页码、页数和百分比（如 "33.3%"，不到 1 的如 "0.5%"）；最后一章最后一页记 100%
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// With no counts yet, the stored page, total and percentage are left as they were.
		if (gallery == null || totalPages() == 0) {
			return;
		}
		try {
			float percent = percentOfBook() * 100;
			// The last page of the last chapter always saves 100, whatever the page ratio gives.
			if (currentZj >= epubTable.size() && gallery.getSelectedItemPosition() == adapter.getCount() - 1) {
				percent = 100;
			}
			// Without the fix below, 0.04 formats as ".0"; the fix turns it into "0.0%".
			String per = new DecimalFormat("###.0").format(percent);
			if (per.startsWith(".")) {
				per = "0" + per;
			}
			per += "%";
			// Imported books (booktype 1) are updated by path in the import shelf; all others are
			// updated by id in the store shelf.
			if (booktype == 1) {
				execute(ebookData(), "update T_Import_Book_Shelf set _CurrentPageNo=?,_PageCount=?,_Percent=? where _BookPath=?",
						globalPage(), totalPages(), per, ebookId);
			} else {
				execute(ebookData(), "update T_Reader_Space_Shelf set _CurrentPageNo=?,_PageCount=?,_Percent=? where _ID=?",
						globalPage(), totalPages(), per, ebookId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTotleTime = System.currentTimeMillis();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 累计阅读时间
		SharedPreferences sp = getSharedPreferences("totleTime", Context.MODE_APPEND);
		long time = sp.getLong("totletime", 0);
		// The time since onResume is added to the running total kept in the "totleTime"
		// preferences.
		sp.edit().putLong("totletime", System.currentTimeMillis() - mTotleTime + time).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing this stops background page counts from being cached or applied after the screen
		// is gone.
		isRunning = false;
		setDefaultBrightNess();
	}

	private int toInt(String value) {
		// An empty or null value gives 0; a non-numeric value throws NumberFormatException.
		return value == null || "".equals(value) ? 0 : Integer.parseInt(value);
	}

	/** 带参数查询一行（列名大写，空值为空串）；没有结果时返回 null */
	private Map<String, String> queryRow(String dbPath, String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor cur = db.rawQuery(sql, args);
			try {
				if (!cur.moveToFirst()) {
					return null;
				}
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < cur.getColumnCount(); i++) {
					String value = cur.getString(i);
					// Column names are upper-cased, so callers read keys such as "_NAME" however
					// the SQL spells them.
					row.put(cur.getColumnName(i).toUpperCase(), value == null ? "" : value);
				}
				return row;
			} finally {
				cur.close();
			}
		} finally {
			db.close();
		}
	}

	/** 带参数执行一条更新语句 */
	private void execute(String dbPath, String sql, Object... args) {
		// Arguments are bound to the ? placeholders in order. SQL errors propagate to the caller
		// after the connection is closed.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		try {
			db.execSQL(sql, args);
		} finally {
			db.close();
		}
	}
}
