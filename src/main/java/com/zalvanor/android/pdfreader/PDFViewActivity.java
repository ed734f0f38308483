/*
 * Shows a PDF book page by page with MuPDFCore and a ReaderView fed by PDFPageAdapter, and wraps
 * that viewer with bookmarks, reading progress, pay-gated page access, sharing and screen-on
 * handling. onCreate resolves the book from the intent: either an ebookId from the shelf, or a
 * file path that is a downloaded book in the app folder or an imported one. It then reads the
 * book's row from the ebook2.data database (reader shelf first, import shelf second), opens the
 * core, builds the UI in createUI and jumps to the saved page. Fields such as price, cashStatus
 * and the free-read range are shared between onCreate, canLookBook and the menus, and decide
 * whether a page may be shown or a buy dialog appears. Downloaded files are decrypted in place on
 * open and encrypted again in onBackPressed, tracked by the _isDes flag. Progress is written back
 * in onStop, and foreground reading time is accumulated in SharedPreferences by onResume and
 * onPause.
 */
package com.zalvanor.android.pdfreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.artifex.mupdf.MuPDFCore;
import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaAuthorization;
import com.baidu.frontia.api.FrontiaSocialShare;
import com.baidu.frontia.api.FrontiaSocialShareContent;
import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DESUtil;
import com.mivizo.android.common.DateUtil;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.view.SeekBarDialog;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.app.ebookreader.BrightnessSetPdfDialog;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.EbookMenuViewListener;
import com.zalvanor.android.app.ebookreader.OnMenuKeyListener;
import com.zalvanor.android.app.ebookreader.PDF_Or_Epub_H_EbookMenuView;
import com.zalvanor.android.app.ebookreader.PDF_Or_Epub_P_EbookMenuView;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.ReaderSpaceTableActivity;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.ebook55.Ebook2;
import com.zalvanor.android.epubreader.BuyBookDialog;
import com.zalvanor.android.epubreader.MenuTopBar;
import com.zalvanor.android.epubreader.SendReviewDialog;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.ShareListener;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDFViewActivity extends EbookActivity {

	/**
	 * Created only in createUI and only when the core opened; the same instance is moved into each
	 * new layout that onConfigurationChanged builds.
	 */
	private ReaderView mDocView;
	private FrameLayout mainLayout;
	/**
	 * Set inside openFile as a side effect and again by assigning its return value; null means the
	 * PDF could not be opened and createUI shows only an alert.
	 */
	private MuPDFCore core;
	private PDFPageAdapter adapter;
	/**
	 * Null when the book is addressed only by id; otherwise the local file from the uri extra,
	 * which onBackPressed encrypts again.
	 */
	private File file;
	/**
	 * The book's metadata row, from T_Reader_Space_Shelf or else T_Import_Book_Shelf, or null when
	 * neither has it. Column keys come back upper-cased (e.g. _NAME), and the map is handed to
	 * every PDFPageAdapter built here.
	 */
	private Map<String, Object> map;
	private ImageView markImg;

	private Reader reader = null;
	private Ebook2 ebook2 = null;
	private String ebookId = "";
	private SeekBarDialog seekBarDialog = null;
	private String bookName = "PDF电子书";
	private PDF_Or_Epub_P_EbookMenuView pwf_Or_Epub_P_EbookMenuView = null;
	private PDF_Or_Epub_H_EbookMenuView pwf_Or_Epub_H_EbookMenuView = null;
	private PdfMarkDialog pdfMarkDialog = null;
	private BrightnessSetPdfDialog setPdfDialog = null;
	private SendReviewDialog sendDialog = null;
	private BuyBookDialog buyDialog = null;
	private int screenWidth = 480;
	private int screenHeight = 800;
	private String uri = null;
	/**
	 * price, isFree and cashStatus mirror the shelf row and are refreshed by canLookBook. isFree
	 * and cashStatus are string flags where "1" lifts the page limit.
	 */
	private int price = 0;
	private String isFree = "0";
	private String cashStatus = "0";
	/**
	 * Together with freeReadCount, this gives the inclusive range of 1-based pages an unpaid book
	 * may show.
	 */
	private int freeReadCountBefore = 0;
	private int freeReadCount = 0;
	private int referencePrice = 0;
	private DBFactory sysFactory = null;
	public MenuTopBar menuTopBar;
	private ImageView mCatalog_EbookMenuView;
	public static int analyticalType = 1;
	/**
	 * The view width is split into this many strips. A tap in the first or last strip turns the
	 * page, and any other tap toggles the menus.
	 */
	private final int TAP_PAGE_MARGIN = 5;
	public static final String KEY_EBOOK_ID = "ebookId";

	/**
	 * wakeLock功能运行去激活设备 WakeLock应用于需要点亮屏幕的应用.
	 */
	private static PowerManager.WakeLock wakeLock = null;

	/**
	 * false:持有wakeLock保持屏幕常亮 true:不持有wakeLock
	 */
	private boolean isAutoLock = true;

	/**
	 * The displayed index, saved before the page area is rebuilt in onConfigurationChanged and
	 * restored after it.
	 */
	private int page;

	/**
	 * Also read from _ReferencePrice. This copy goes to MenuTopBar and the menu's buy dialog,
	 * while referencePrice is what canLookBook passes.
	 */
	private int peferencePrice = 0;
	private String originalBookId = "";
	/**
	 * Whether the current page shows the bookmark ribbon. It changes together with markImg in
	 * setShowMark and setHiddenMark and is handed to MenuTopBar.
	 */
	private boolean isMark;
	private FrontiaSocialShare mSocialShare;
	private FrontiaSocialShareContent mImageContent = new FrontiaSocialShareContent();
	/**
	 * Bookmarked pages of this book: the key is the page number as a string and the value is the
	 * Integer page. onMoveToChild searches the values, so they must stay Integers.
	 */
	private Map<String, Object> markMap;

	/**
	 * 1 when the metadata came from T_Import_Book_Shelf. onStop then updates that table by book
	 * name instead of the reader shelf by id.
	 */
	private int booktype;
	/**
	 * True for files outside the app folder and for the help file. Such books never get the
	 * purchase variant of MenuTopBar.
	 */
	private boolean mIsImport;
	
	/**
	 * The optional from extra. When it is non-empty, leaving the reader goes to MyTabController
	 * instead of ReaderSpaceTableActivity.
	 */
	private String mFrom;
	/**
	 * Wall-clock start of the current foreground span, set in onResume and used up in onPause.
	 */
	private long mTotleTime;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//取消状态栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		try {
			
			// 分享sdk初始化
			mSocialShare = Frontia.getSocialShare();
			mSocialShare.setContext(this);
			
			reader = new SDCardUtil().getLatestLoginReader();

			// Every layout size below is derived from these pixel values, so they are read before
			// any view is built.
			screenWidth = getResources().getDisplayMetrics().widthPixels;
			screenHeight = getResources().getDisplayMetrics().heightPixels;

			mainLayout = new FrameLayout(this);
			mainLayout.setBackgroundResource(R.drawable.bg_pdfxml);
			globalContainer.addView(mainLayout, new FrameLayout.LayoutParams(
					screenWidth, screenHeight));

			PowerManager powerManager = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			// The lock is created here but acquired only when the isLock setting asks to keep the
			// screen on (see openFile and onResume). It is not reference-counted, so a single
			// release drops it however many acquires happened.
			wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
					"My Lock");
			wakeLock.setReferenceCounted(false);

			uri = getIntent().getExtras().getString("uri");
			
			mFrom = getIntent().getExtras().getString("from");

			// Without a uri the book is addressed only by the ebookId extra. A missing id shows an
			// alert and stops the setup here.
			if (uri == null) {	//通过书架
				file = null;
				Bundle bundle = getIntent().getExtras();
				// 取出bundle中的数据
				if (bundle.containsKey(KEY_EBOOK_ID)){
					this.ebookId = bundle.getString(KEY_EBOOK_ID);
				} else {
					alert("非法访问！");
					return;
				}
				if (core == null) {
					core = openFile(Uri.decode(uri));
				}
				ebook2 = new Ebook2();
			} else {
				file = new File(uri);
				// A missing file throws here. The outer catch only prints the exception, so no
				// reader view is built.
				if (!file.exists()) {
					throw new Exception("文件不存在");
				}
				// A path strictly longer than the app folder path and starting with it is a
				// downloaded book. Any other path, including one equal to the folder itself,
				// counts as imported and uses the full path as ebookId.
				if (file.getAbsolutePath().length() > SDCardUtil.APP_FORDER_PATH
						.length()) {
					mIsImport = false;
					if (SDCardUtil.APP_FORDER_PATH.equals(file
							.getAbsolutePath().substring(0,
									SDCardUtil.APP_FORDER_PATH.length()))) {
						mIsImport = false;
						// The id is the file name up to its first dot (e.g. 123.pdf gives 123),
						// which is the _ID key in the shelf and bookmark tables.
						String[] infoArr = file.getName().split("\\.");
						ebookId = infoArr[0];

						// 对文件进行解密
						DBFactory dbFactory = null;
						try {
							
							dbFactory = new DBFactory(
									SDCardUtil.APP_FORDER_PATH+ "/data/ebook2.data");
							String isDesSql = "select _isDes from T_Reader_Space_Shelf where _ID="
									+ DatabaseUtils.sqlEscapeString(ebookId);
							Map<String, Object> map = dbFactory.queryMap(isDesSql);
							// _isDes 0 means the file on disk is still encrypted. It is decrypted
							// in place and the flag is set to 1, so that onBackPressed knows to
							// encrypt it again. This has to happen before openFile reads the file.
							if (map != null
									&& !map.get("_ISDES").toString().equals("")) {
								if ("0".equals(map.get("_ISDES").toString())) {
									MyLog.d("pdf", "开始阅读 解密" + ebookId);
									DESUtil desUtil = new DESUtil();
									desUtil.decryptionFile(uri);
									String sql3 = "update T_Reader_Space_Shelf set _isDes=1 where _ID="
											+ DatabaseUtils.sqlEscapeString(ebookId);
									dbFactory.executeUpdate(sql3);
								}
							}
							dbFactory.close();
						}
						catch (Exception e) {
							e.printStackTrace();
							if (dbFactory != null) {
								dbFactory.close();
							}

						}
						if (core == null) {
							core = openFile(Uri.decode(uri));
						}
						ebook2 = new Ebook2();
						bookName = ebookId;
						MyLog.d("show", "bookName = ebookId  bookName="
								+ bookName);
					} else {
						mIsImport = true;
						ebookId = uri;
						if (core == null) {
							core = openFile(Uri.decode(uri));
						}
						ebook2 = new Ebook2();
					}
				} else {
					mIsImport = true;
					ebookId = uri;
					if (core == null) {
						core = openFile(Uri.decode(uri));
					}
					ebook2 = new Ebook2();
				}
			}
			/*
			 * 查询书架中该书的信息，查不到时再查导入书架
			 */
			DBFactory factory = new DBFactory(
					SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
			String sql = "select _ID,_OriginalBookId,_CurrentPageNo,_CashStatus,_IsFree,_OriginalBookId,_Name,_Price," +
					"_ReferencePrice,_FreeReadCountBefore,_FreeReadCount from T_Reader_Space_Shelf where _ID="
					+ DatabaseUtils.sqlEscapeString(ebookId);
			MyLog.i("sql = ", sql);
			map = factory.queryMap(sql);
			MyLog.d("show", "T_Reader_Space_Shelf map =" + map);
			if (map != null) {
				bookName = (String) map.get("_NAME");
				MyLog.d("show", "T_Reader_Space_Shelf map!=null  bookName="
						+ bookName);
				price = Integer.parseInt(map.get("_PRICE").toString());
				MyLog.d("show", "price =" + price);
				peferencePrice = Integer.parseInt(map.get("_REFERENCEPRICE")
						.toString());
				// Prices above 9999998 are replaced by the reference price before the zero check,
				// so a zero reference price also marks the book free.
				if (price > 9999998) {
					price = peferencePrice;
				}
				if (price == 0) {
					isFree = "1";
				}
				MyLog.d("show", "price =" + price);
				cashStatus = (String) map.get("_CASHSTATUS");
				freeReadCountBefore = Integer.parseInt(map.get(
						"_FREEREADCOUNTBEFORE").toString());
				freeReadCount = Integer.parseInt(map.get("_FREEREADCOUNT")
						.toString());
				referencePrice = Integer.parseInt(""
						+ map.get("_REFERENCEPRICE"));
				originalBookId = (String) map.get("_ORIGINALBOOKID");
			} else {
				MyLog.i("bookName ", "ebookId-=" + ebookId);
				// The special id help is swapped for a fixed path on external storage and treated
				// as an imported book.
				if ("help".equals(ebookId)) {
					ebookId = Environment.getExternalStorageDirectory().getPath()
							+ "dajiareader/help.pdf";
					mIsImport = true;
				}
				String sql1 = "select * from T_Import_Book_Shelf where _BookPath="
						+ DatabaseUtils.sqlEscapeString(ebookId);
				this.map = factory.queryMap(sql1);
				if (this.map != null) {
					MyLog.i("show ", "map!=null");
					bookName = (String) this.map.get("_IMPORTBOOKNAME");
					// Marks the row as an import so that onStop writes progress to
					// T_Import_Book_Shelf.
					this.booktype = 1;

					// Adds the path under the key bookName, because this map is what
					// PDFPageAdapter receives.
					this.map.put("bookName", ebookId);
					MyLog.i("bookName ",
							"BOOKNAME-="
									+ (String) this.map.get("_ImportBookName"));
				}
			}
			factory.close();
			// createUI must run before anything touches mDocView. updatePdfValue then jumps to the
			// stored page, and the block below may override that jump.
			createUI(savedInstanceState);
			updatePdfValue();

			saveLastReadTime();

			/*
			 * 只有书城下载的书籍才会在移动设备里留存记录，以便回复至原来页
			 */
			int page = 0;
			// _CURRENTPAGENO is 1-based. It is turned into a 0-based view index, and an empty or
			// missing value gives 0.
			if (map != null) {
				String no = (String) map.get("_CURRENTPAGENO");
				MyLog.d("show", "no = " + no);
				if (!"".equals(no) && no != null) {
					page = Integer.parseInt(no);
					MyLog.d("show", "下载的书籍才能够记录页数 page = " + page);
				}
			}
			if (page > 0) {
				page--;
			} else {
				page = 0;
			}
			// For an unpaid book with a free range, the stored page is used only when it lies
			// inside that range; otherwise the view opens at the range start. Example: range 3..10
			// with stored page 15 opens index 2 (page 3), and a range starting at 0 or 1 opens
			// index 0.
			if (!isFree.equals("1") && !cashStatus.equals("1")
					&& freeReadCount > 0) {
				if (page + 1 <= freeReadCount && page + 1 >= freeReadCountBefore) {
					mDocView.setDisplayedViewIndex(page);
				} else {
					if (freeReadCountBefore == 1 || freeReadCountBefore == 0) {
						mDocView.setDisplayedViewIndex(0);
					} else {
						mDocView.setDisplayedViewIndex(freeReadCountBefore - 1);
					}
				}
			} else {
				mDocView.setDisplayedViewIndex(page);
			}
			// The hardware menu key toggles the same menu bars as a tap in the middle of the page.
			setOnMenuKeyListener(new OnMenuKeyListener() {
				@Override
				public void onClick() {
					MyLog.d("show", "setOnMenuKeyListener()");
					onClickEvent();
				}
			});
			int brightnessTemp = getBrightNess();
			// A result of -1 leaves the brightness untouched.
			if (brightnessTemp != -1) {
				setBrightness(this, brightnessTemp);
			}
									
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reloads the name and the 1-based _CURRENTPAGENO from the reader shelf and moves the view to
	 * that page minus one. No row or an empty value goes to index 0. A value that fails to parse
	 * ends in the catch and leaves the view where it was.
	 */
	public void updatePdfValue() {
		DBFactory factory = new DBFactory(
				SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		try {
			String sql = "select _Name,_CurrentPageNo from T_Reader_Space_Shelf where _ID="
					+ DatabaseUtils.sqlEscapeString(ebookId);
			Map<String, Object> map = factory.queryMap(sql);
			factory.close();
			if (map == null) {
				mDocView.setDisplayedViewIndex(1-1);
			} else {
				String tempValue = (String) map.get("_CURRENTPAGENO");
				bookName = (String) map.get("_NAME");
				if ("".equals(tempValue)) {
					mDocView.setDisplayedViewIndex(1-1);
				} else {
					mDocView.setDisplayedViewIndex(Integer.parseInt(tempValue)-1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			factory.close();
		}

	}

	/**
	 * Builds or removes the menu bars. Bottom-bar buttons 0, 1 and 3 open progress, brightness and
	 * sharing; buttons 2 and 4 do nothing. The top bar handles return, buy and bookmark.
	 */
	public void onClickEvent() {
		showPDFOrEpubMenuView(new EbookMenuViewListener() {

			@Override
			public void onMenu4Click() {
			}

			@Override
			public void onMenu3Click() {
				// 评论
				menuComment();
			}

			@Override
			public void onMenu2Click() {
			}

			@Override
			public void onMenu1Click() {
				// 亮度
				menuBright();
			}

			@Override
			public void onMenu0Click() {
				// 进度
				menuProgress();
			}
		}, new MenuTopBar.MenuTopBarListener() {

			@Override
			public void onReturn() {
				removePDFOrEpubMenuView();
				// Same rule for where to return as in onBackPressed.
				if (mFrom != null && !"".equals(mFrom)) {
					Bundle b = new Bundle();
					b.putInt("TAB", 111);
					startActivityProcess(MyTabController.class, b);
				} else {
					startActivityProcess(ReaderSpaceTableActivity.class, null);
				}
				overridePendingTransition(R.anim.stay_here,
						R.anim.push_down_out);				
			}

			@Override
			public void onBuyBook() {
				// The buy dialog is created once and reused. Setting dimAmount to 0 after show
				// keeps the page visible behind it, as with the other dialogs here.
				if (buyDialog == null) {
					buyDialog = new BuyBookDialog(PDFViewActivity.this,
							ebookId, originalBookId, bookName, price,
							peferencePrice);
				}
				if (!buyDialog.isShowing()) {
					buyDialog.show();

					Window window = buyDialog.getWindow();
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.dimAmount = 0.0f;
					window.setAttributes(lp);
				}
			}

			@Override
			public void onMark() {
				removePDFOrEpubMenuView();
				// The ribbon's visibility decides the action: a visible ribbon removes the mark of
				// the current page, a hidden one adds it. Stored page numbers are 1-based.
				if (markImg.getVisibility() == View.VISIBLE) {
					// 清除
					deleteMark(mDocView.getDisplayedViewIndex() + 1);
					setHiddenMark();
				} else {
					// 添加
					addMark(mDocView.getDisplayedViewIndex() + 1);
					setShowMark();
					// 更新一下hashMap
					markMap = null;
					// Reloaded so that onMoveToChild sees the newly marked page.
					markMap = doDefaultQuery();
				}
			}
		});
	}

	private void menuBright() {
		setPdfDialog = new BrightnessSetPdfDialog(PDFViewActivity.this,
				PDFViewActivity.this);
		setPdfDialog.show();

		Window window = setPdfDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = 0.0f;
		window.setAttributes(lp);
	}

	/**
	 * Toggles the page slider. The dialog works with 1-based pages while the view uses 0-based
	 * indexes, and a chosen page is applied only when canLookBook allows it.
	 */
	private void menuProgress() {
		if (seekBarDialog != null && seekBarDialog.isShowing()) {
			seekBarDialog.dismiss();
			seekBarDialog = null;
		} else {
			seekBarDialog = new SeekBarDialog(PDFViewActivity.this,
					mDocView.getDisplayedViewIndex() + 1, core.countPages());
			MyLog.d("seekBarDialog",
					"mDocView.getDisplayedViewIndex()+1="
							+ (mDocView.getDisplayedViewIndex() + 1));
			MyLog.d("seekBarDialog", "adapter.getCount()=" + adapter.getCount());
			seekBarDialog
					.setSeekBarDialogListener(new SeekBarDialog.SeekBarDialogListener() {

						@Override
						public void onPageSelected(int progress) {
							if (canLookBook(progress + 1)) {
								MyLog.d("seekBarDialog", "progress=" + progress);
								mDocView.setDisplayedViewIndex(progress);
							}
						}

						@Override
						public void updateProgress(int currentItem) {
							seekBarDialog.updateProgress(currentItem, core.countPages());
						}
					});
			seekBarDialog.show();
		}

		Window window = seekBarDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = 0.0f;
		window.setAttributes(lp);
	}
	
	/**
	 * Opens the bookmark list for this book. Picking an entry turns its 1-based page into an
	 * index, moves only when that differs from the current one, and closes the list.
	 */
	private void menuBookMark() {
		removePDFOrEpubMenuView();
		pdfMarkDialog = new PdfMarkDialog(PDFViewActivity.this, 1, ebookId,
				mDocView.getDisplayedViewIndex() + 1, bookName);
		pdfMarkDialog.show();
		pdfMarkDialog
				.setBookMarkDialogListener(new PdfMarkDialog.BookMarkDialogListener() {

					@Override
					public void onPageSelected(int pageNo) {
						if (mDocView.getDisplayedViewIndex() != pageNo - 1) {
							mDocView.setDisplayedViewIndex(pageNo - 1);
						}
						pdfMarkDialog.dismiss();
					}
				});

		Window window = pdfMarkDialog.getWindow();
		window.setWindowAnimations(R.style.leftdialogWindowAnim);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.dimAmount = 0.0f;
		window.setAttributes(lp);
	}

	/**
	 * Shares the book through the social share SDK: a text with the book name, plus the cached
	 * cover at img_cover/<ebookId> when that file exists, or else a default image.
	 */
	private void menuComment() {

		mSocialShare.setClientId(FrontiaAuthorization.MediaType.WEIXIN.toString(),
				"YOUR_WEIXIN_APP_ID");

		// 分享的内容
		mImageContent.setContent("#用示例书苑阅读《" + bookName + "》#");
		mImageContent.setLinkUrl("http://developer.baidu.com/");
		File fileImgCover = new File(SDCardUtil.APP_FORDER_PATH + "/img_cover/"
				+ ebookId);
		String imgPath;
		if (ebookId != null && !"".equals(ebookId) && fileImgCover.isFile()) {
			imgPath = SDCardUtil.APP_FORDER_PATH + "/img_cover/" + ebookId;
		} else {
			imgPath = SDCardUtil.APP_FORDER_PATH + "/sina_weibo_default.png";
		}
		// 分享的图片：有封面用封面，否则用默认图
		mImageContent.setImageUri(Uri.parse(imgPath));

		final ShareListener mListener = new ShareListener(
				getApplicationContext());

		mSocialShare.share(mImageContent, FrontiaAuthorization.MediaType.BATCHSHARE.toString(), mListener,
				true);
	}

	/**
	 * Deletes every bookmark row of this book at the given 1-based page, whatever its stored
	 * percent.
	 */
	public void deleteMark(int selectPageNO) {
		DBFactory dbFactory = null;
		try {
			dbFactory = new DBFactory(
					SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
			String sql = "delete from T_PDF_BookMark where _ebookId="
					+ DatabaseUtils.sqlEscapeString(ebookId) + " and _PageNo=" + selectPageNO;
			dbFactory.executeUpdate(sql);
			dbFactory.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts a bookmark row only when none exists for the same page, percent and book. The
	 * percent is the truncated share of pages: page 10 of 40 gives 25%, and page 3 of 40 gives 7%
	 * because 7.5 is cut down by the int cast.
	 */
	public void addMark(int pageNo) {
		// 先查询在添加

		DateUtil du = new DateUtil();
		DBFactory dbFactory = new DBFactory(
				SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		int sumCount = core.countPages();
		float pen = (float) pageNo / sumCount;
		int penValue = (int) (pen * 100);
		try {
			String percent = penValue + "%";
			if (dbFactory.getCount("T_PDF_BookMark", "_PageNo", "_PageNo="
					+ pageNo + " and _Percent='" + percent
					+ "' and _ebookId=" + DatabaseUtils.sqlEscapeString(ebookId)) == 0) {
				String sql = "insert into T_PDF_BookMark (_ebookId,_PageNo,_Percent,_Name,_Time) values ";
				sql += "(" + DatabaseUtils.sqlEscapeString(ebookId) + "," + pageNo + ",'" + percent
						+ "','" + "第" + pageNo + "页" + "','"
						+ du.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss)
						+ "')";
				dbFactory.executeUpdate(sql);				
			}
			dbFactory.close();
		} catch (Exception e) {
			e.printStackTrace();
			dbFactory.close();
		}

	}

	/**
	 * Works as a toggle: if a bottom bar or the top bar is attached, it removes the bars and the
	 * catalog icon; otherwise it builds them for the current orientation. All of them go into
	 * globalContainer above the page, not into mainLayout.
	 */
	public void showPDFOrEpubMenuView(EbookMenuViewListener listener,
			MenuTopBar.MenuTopBarListener menuTopListener) {
		
		MyLog.d("show", "showPDFOrEpubMenuView()");
		
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (pwf_Or_Epub_H_EbookMenuView != null
					&& globalContainer
							.indexOfChild(pwf_Or_Epub_H_EbookMenuView) > -1
					|| menuTopBar != null
					&& globalContainer.indexOfChild(menuTopBar) > -1) {

				globalContainer.removeView(pwf_Or_Epub_H_EbookMenuView);
				pwf_Or_Epub_H_EbookMenuView = null;

				globalContainer.removeView(menuTopBar);
				menuTopBar = null;

				globalContainer.removeView(mCatalog_EbookMenuView);
				mCatalog_EbookMenuView = null;
			} else {
				// In landscape the bars are built only when the width is above 480 px; on narrower
				// screens a tap shows nothing.
				if (screenWidth > 480) {
					pwf_Or_Epub_H_EbookMenuView = new PDF_Or_Epub_H_EbookMenuView(
							this, 1);
					RelativeLayout.LayoutParams ebookMenuPram = new RelativeLayout.LayoutParams(
							screenWidth, (int) (screenHeight * 0.083f));
					ebookMenuPram.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

					globalContainer.addView(pwf_Or_Epub_H_EbookMenuView,
							ebookMenuPram);
					pwf_Or_Epub_H_EbookMenuView
							.setEbookMenuViewListener(listener);

					// 目录-----
					MyLog.d("show", "bookName()=" + bookName);
					mCatalog_EbookMenuView = new ImageView(this);
					mCatalog_EbookMenuView
							.setBackgroundResource(R.drawable.catalog_pop_check);
					RelativeLayout.LayoutParams menuCatalogPram = new RelativeLayout.LayoutParams(
							(int) ((double) screenHeight * 0.1),
							(int) ((double) screenHeight * 0.1));
					menuCatalogPram
							.addRule(RelativeLayout.CENTER_VERTICAL);
					menuCatalogPram.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					globalContainer
							.addView(mCatalog_EbookMenuView, menuCatalogPram);
					mCatalog_EbookMenuView
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {

									menuBookMark();
								}
							});
					// Only an unpaid book that is not imported gets the top bar variant that
					// carries the purchase details.
					if (!isFree.equals("1") && !cashStatus.equals("1")
							&& !mIsImport) {
						menuTopBar = new MenuTopBar(
								PDFViewActivity.this, bookName,
								isMark, ebookId, originalBookId, bookName,
								price, peferencePrice);
					} else {
						menuTopBar = new MenuTopBar(
								PDFViewActivity.this, bookName, isMark);
					}
					RelativeLayout.LayoutParams menuTopBarPram = new RelativeLayout.LayoutParams(
							screenWidth, (int) (screenHeight * 0.083f));
					menuTopBarPram.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					globalContainer.addView(menuTopBar, menuTopBarPram);
					menuTopBar
							.setMenuTopBarListener(menuTopListener);
				}
			}

		}

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (pwf_Or_Epub_P_EbookMenuView != null
					&& globalContainer
							.indexOfChild(pwf_Or_Epub_P_EbookMenuView) > -1
					|| menuTopBar != null
					&& globalContainer.indexOfChild(menuTopBar) > -1) {

				globalContainer.removeView(pwf_Or_Epub_P_EbookMenuView);
				pwf_Or_Epub_P_EbookMenuView = null;

				globalContainer.removeView(menuTopBar);
				menuTopBar = null;

				globalContainer.removeView(mCatalog_EbookMenuView);
				mCatalog_EbookMenuView = null;

			} else {

				pwf_Or_Epub_P_EbookMenuView = new PDF_Or_Epub_P_EbookMenuView(
						this, true);
				RelativeLayout.LayoutParams ebookMenuPram = new RelativeLayout.LayoutParams(
						screenWidth, (int) (screenHeight * 0.083f));
				ebookMenuPram.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				globalContainer.addView(pwf_Or_Epub_P_EbookMenuView,
						ebookMenuPram);
				pwf_Or_Epub_P_EbookMenuView
						.setEbookMenuViewListener(listener);
				pwf_Or_Epub_P_EbookMenuView.setTypePdfOrEpub(2);

				// 目录-----

				mCatalog_EbookMenuView = new ImageView(this);
				mCatalog_EbookMenuView
						.setBackgroundResource(R.drawable.catalog_pop_check);
				// 18.75% of the width on each side, e.g. 90 px at a 480 px width.
				RelativeLayout.LayoutParams menuCatalogPram = new RelativeLayout.LayoutParams(
						(int) (screenWidth * 0.1875),
						(int) (screenWidth * 0.1875));
				menuCatalogPram
						.addRule(RelativeLayout.CENTER_VERTICAL);
				menuCatalogPram.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				globalContainer
						.addView(mCatalog_EbookMenuView, menuCatalogPram);
				mCatalog_EbookMenuView
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {

								menuBookMark();
							}
						});
				MyLog.d("show", "bookName()=" + bookName);
				if (!isFree.equals("1") && !cashStatus.equals("1")
						&& !mIsImport) {
					menuTopBar = new MenuTopBar(
							PDFViewActivity.this, bookName,
							this.isMark, ebookId, originalBookId, bookName,
							price, peferencePrice);
				} else {
					menuTopBar = new MenuTopBar(
							PDFViewActivity.this, bookName,
							this.isMark);
				}
				// The portrait top bar uses 7.5% of the screen height, e.g. 60 px at 800 px.
				globalContainer
						.addView(
								menuTopBar,
                                new RelativeLayout.LayoutParams(
                                        screenWidth,
                                        (int) (screenHeight * 0.075f)));

				menuTopBar.setMenuTopBarListener(menuTopListener);
			}

		}

		showAble = true;

	}

	/**
	 * Removes whichever bars are attached, in either orientation, and reports whether anything was
	 * removed. onBackPressed uses the result so that one back press only closes the menu.
	 */
	public boolean removePDFOrEpubMenuView() {
		boolean ok = false;
		if (pwf_Or_Epub_P_EbookMenuView != null
				&& globalContainer.indexOfChild(pwf_Or_Epub_P_EbookMenuView) > -1
				|| menuTopBar != null
				&& globalContainer.indexOfChild(menuTopBar) > -1) {

			globalContainer.removeView(pwf_Or_Epub_P_EbookMenuView);
			pwf_Or_Epub_P_EbookMenuView = null;

			globalContainer.removeView(menuTopBar);
			menuTopBar = null;

			globalContainer.removeView(mCatalog_EbookMenuView);
			mCatalog_EbookMenuView = null;
			ok = true;
		}
		if (pwf_Or_Epub_H_EbookMenuView != null
				&& globalContainer.indexOfChild(pwf_Or_Epub_H_EbookMenuView) > -1
				|| menuTopBar != null
				&& globalContainer.indexOfChild(menuTopBar) > -1) {
			globalContainer.removeView(pwf_Or_Epub_H_EbookMenuView);
			pwf_Or_Epub_H_EbookMenuView = null;

			globalContainer.removeView(menuTopBar);
			menuTopBar = null;

			globalContainer.removeView(mCatalog_EbookMenuView);
			mCatalog_EbookMenuView = null;
			ok = true;
		}
		return ok;
	}

	/*
	 * 屏幕方向或键盘状态变化时，重建对话框并按新尺寸重新布局页面
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Open dialogs are closed because their sizes belong to the old orientation.
		if (seekBarDialog != null) {
			seekBarDialog.dismiss();
		}
		if (setPdfDialog != null) {
			setPdfDialog.dismiss();
		}
		// An open review dialog is rebuilt with its text carried over, but only for a logged-in
		// reader that is not tempUser; otherwise a toast is shown instead.
		if (sendDialog != null && sendDialog.isShowing()) {
			sendDialog.dismiss();
			sendDialog = null;

			if (reader.userId != null && !"".equals(reader.userId)
					&& !"tempUser".equals(reader.userId)) {
				sendDialog = new SendReviewDialog(this, ebookId, bookName);
				sendDialog.setReviewContext(sendDialog.getReviewContext());

				sendDialog.show();
				Window window = sendDialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.dimAmount = 0.0f;
				window.setAttributes(lp);
			} else {
				Toast.makeText(this, "您还未登录，无法参与评论！", Toast.LENGTH_LONG)
						.show();
			}

		}

		// An open bookmark list is recreated so that it lays out at the new size.
		if (pdfMarkDialog != null && pdfMarkDialog.isShowing()) {
			pdfMarkDialog.dismiss();
			pdfMarkDialog = null;

			pdfMarkDialog = new PdfMarkDialog(PDFViewActivity.this, 1,
					ebookId, mDocView.getDisplayedViewIndex() + 1, bookName);
			pdfMarkDialog.show();
			pdfMarkDialog
					.setBookMarkDialogListener(new PdfMarkDialog.BookMarkDialogListener() {

						@Override
						public void onPageSelected(int pageNo) {
							if (mDocView.getDisplayedViewIndex() != pageNo - 1) {
								mDocView.setDisplayedViewIndex(pageNo - 1);
							}
							pdfMarkDialog.dismiss();
						}
					});

			Window window = pdfMarkDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.dimAmount = 0.0f;
			window.setAttributes(lp);
		}

		// The page area is rebuilt: the same ReaderView and ribbon go into a fresh mainLayout with
		// an adapter sized to the new metrics, and the saved index is restored. removeAllViews on
		// globalContainer also drops any menu bars. The keyboard branch below can run in the same
		// call and repeats the rebuild.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏

			try {
				page = mDocView.getDisplayedViewIndex();
				
				screenWidth = getResources().getDisplayMetrics().widthPixels;
				screenHeight = getResources().getDisplayMetrics().heightPixels;
				mainLayout.removeAllViews();
				globalContainer.removeAllViews();

				mainLayout = new FrameLayout(this);
				mainLayout.setBackgroundResource(R.drawable.bg_pdfxml);
				mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
						screenWidth, screenHeight));
				
				globalContainer.addView(mainLayout);
				
				mDocView.setAdapter(new PDFPageAdapter(PDFViewActivity.this, core, screenWidth, screenHeight,
						file, map, mDocView));
				
				mainLayout.addView(mDocView);
				
				mainLayout.addView(markImg);
				
				mDocView.setDisplayedViewIndex(page);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			try {
				page = mDocView.getDisplayedViewIndex();
				
				screenWidth = getResources().getDisplayMetrics().widthPixels;
				screenHeight = getResources().getDisplayMetrics().heightPixels;
				mainLayout.removeAllViews();
				globalContainer.removeAllViews();

				mainLayout = new FrameLayout(this);
				mainLayout.setBackgroundResource(R.drawable.bg_pdfxml);
				mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
						screenWidth, screenHeight));
				
				globalContainer.addView(mainLayout);
				
				mDocView.setAdapter(new PDFPageAdapter(PDFViewActivity.this, core, screenWidth, screenHeight,
						file, map, mDocView));
				
				mainLayout.addView(mDocView);
				
				mainLayout.addView(markImg);

				mDocView.setDisplayedViewIndex(page);
				
			} catch (Exception e) {
			}
		}

		// Opening or closing a hardware keyboard triggers the same rebuild as a rotation.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) { // 实体键盘展开

			try {
				page = mDocView.getDisplayedViewIndex();
				
				screenWidth = getResources().getDisplayMetrics().widthPixels;
				screenHeight = getResources().getDisplayMetrics().heightPixels;
				mainLayout.removeAllViews();
				globalContainer.removeAllViews();

				mainLayout = new FrameLayout(this);
				mainLayout.setBackgroundResource(R.drawable.bg_pdfxml);
				mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
						screenWidth, screenHeight));
				globalContainer.addView(mainLayout);
				mDocView.setAdapter(new PDFPageAdapter(PDFViewActivity.this, core, screenWidth, screenHeight,
						file, map, mDocView));
				mainLayout.addView(mDocView);
				mainLayout.addView(markImg);
				mDocView.setDisplayedViewIndex(page);
			} catch (Exception e) {
			}
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) { // 实体键盘收起

			try {
				page = mDocView.getDisplayedViewIndex();
				screenWidth = getResources().getDisplayMetrics().widthPixels;
				screenHeight = getResources().getDisplayMetrics().heightPixels;
				mainLayout.removeAllViews();
				globalContainer.removeAllViews();
				mainLayout = new FrameLayout(this);
				mainLayout.setBackgroundResource(R.drawable.bg_pdfxml);
				mainLayout.setLayoutParams(new FrameLayout.LayoutParams(
						screenWidth, screenHeight));
				globalContainer.addView(mainLayout);
				mDocView.setAdapter(new PDFPageAdapter(PDFViewActivity.this, core, screenWidth, screenHeight,
						file, map, mDocView));
				mainLayout.addView(mDocView);
				mainLayout.addView(markImg);
				mDocView.setDisplayedViewIndex(page);
			} catch (Exception e) {
			}
		}

	}

	// 返回上一页
	@Override
	public void onBackPressed() {
		// A first press that closes the menu does nothing else.
		if (removePDFOrEpubMenuView()) {
			return;
		}
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		
		DBFactory dbFactory = null;
		try {
			
			//加密文件
			dbFactory = new DBFactory(
					SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
			String isDesSql = "select _isDes from T_Reader_Space_Shelf where _ID="
					+ DatabaseUtils.sqlEscapeString(ebookId);
			Map<String, Object> map = dbFactory.queryMap(isDesSql);
			MyLog.d("pdf", "加密+map="+map);
			// _isDes 1 means onCreate left the file decrypted. It is encrypted again and the flag
			// is reset to 0, which pairs with the decrypt step in onCreate.
			if (map != null && !map.get("_ISDES").toString().equals("")) {
				MyLog.d("pdf", "加密1");
				if ("1".equals(map.get("_ISDES").toString())) {
					MyLog.d("pdf", "加密2");
					DESUtil desUtil = new DESUtil();
					desUtil.encryptionFile(file.getAbsolutePath());
					String sql4 = "update T_Reader_Space_Shelf set _isDes=0 where _ID="
							+ DatabaseUtils.sqlEscapeString(ebookId);
					dbFactory.executeUpdate(sql4);
				}
			}
			dbFactory.close();
			dbFactory = null;
			
			// This check runs again after the encryption step and, if a menu is still attached,
			// ends the method before any navigation.
			if (removePDFOrEpubMenuView()) {
				return;
			}

			if (mFrom != null && !"".equals(mFrom)) {
				Bundle b = new Bundle();
				b.putInt("TAB", 111);
				startActivityProcess(MyTabController.class, b);
			} else {
				startActivityProcess(ReaderSpaceTableActivity.class, null);
			}

			overridePendingTransition(R.anim.stay_here, R.anim.push_down_out);
			
			// Adapter resources are freed once navigation has started. onDestroy calls this again
			// if adapter is still set.
			if (adapter != null) {
				adapter.adapterDestory();
			}			
		} catch (Exception e) {
			if (dbFactory != null) {
				dbFactory.close();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		// Saves progress: the 1-based current page, the page count and a percent with one decimal.
		// DecimalFormat ###.0 drops the leading zero below 1, so a 0 is put in front: page 1 of
		// 300 gives .3, which becomes 0.3%, while page 150 of 300 gives 50.0%.
		DBFactory factory = new DBFactory(SDCardUtil.APP_FORDER_PATH
				+ "/data/ebook2.data");
		try {
			float percent = (float) (mDocView.getDisplayedViewIndex() + 1)
					/ adapter.getCount() * 100;
			MyLog.i("123", percent + "");
			DecimalFormat df = new DecimalFormat("###.0");
			String per;
			if (df.format(percent).substring(0, 1).equals(".")) {
				per = 0 + df.format(percent) + "%";
			} else {
				per = df.format(percent) + "%";
			}
			MyLog.i("show ", "booktype="+booktype);
			String sql;
			// Imported rows are matched by book name, reader shelf rows by id.
			if (booktype == 1) {
				MyLog.i("show ", "booktype == 1");
				sql = "update T_Import_Book_Shelf set " + "_CurrentPageNo="
						+ (mDocView.getDisplayedViewIndex() + 1)
						+ ",_PageCount=" + core.countPages() + ",_Percent='"
						+ per + "' where _IMPORTBOOKNAME=" + DatabaseUtils.sqlEscapeString(bookName);
			} else {
				sql = "update T_Reader_Space_Shelf set " + "_CurrentPageNo="
						+ (mDocView.getDisplayedViewIndex() + 1)
						+ ",_PageCount=" + core.countPages() + ",_Percent='"
						+ per + "' where _ID=" + DatabaseUtils.sqlEscapeString(ebookId);
			}
			factory.executeUpdate(sql);
			factory.close();
		} catch (Exception e) {
			factory.close();
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Restores the default brightness, then frees the page adapter and the native core
			// before dropping the view references.
			setDefaultBrightNess();
			if (adapter != null) {
				adapter.adapterDestory();
			}
			if (core != null) {
				core.onDestroy();
				core = null;
			}

			if (globalContainer.indexOfChild(mainLayout) > -1) {
				MyLog.d("globalContainer", "globalContainer");
				mainLayout.setBackgroundDrawable(null);
				globalContainer.removeView(mainLayout);
				globalContainer = null;
			}
			mainLayout = null;
			adapter = null;
			mDocView = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Re-reads the pricing row on each call, so any change to it since opening is seen. Books
	 * opened without a uri are always readable. Otherwise a free book, a paid one or one with no
	 * free range passes. An unpaid one passes only for 1-based pages from freeReadCountBefore to
	 * freeReadCount, and any other page shows a buy dialog and returns false (e.g. range 1..10
	 * with page 11).
	 */
	public boolean canLookBook(int currPage) {
		DBFactory factory = new DBFactory(
				SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		try {
			String sql = "select _Name,_CashStatus,_Price,_referenceprice,_FreeReadCountBefore,_FreeReadCount from T_Reader_Space_Shelf where _ID="
					+ DatabaseUtils.sqlEscapeString(ebookId);
			Map<String, Object> map = factory.queryMap(sql);
			if (map != null) {
				bookName = (String) map.get("_NAME");
				price = Integer.parseInt(map.get("_PRICE").toString());
				if (price > 9999998) {
					price = Integer.parseInt(map.get("_REFERENCEPRICE").toString());
				}
				if (price == 0) {
					isFree = "1";
				}
				cashStatus = (String) map.get("_CASHSTATUS");
				freeReadCountBefore = Integer.parseInt(map.get(
						"_FREEREADCOUNTBEFORE").toString());
				freeReadCount = Integer
						.parseInt(map.get("_FREEREADCOUNT").toString());
				referencePrice = Integer.parseInt(""
						+ map.get("_REFERENCEPRICE"));
			}
			factory.close();
		} catch (Exception e) {
			if (factory != null && !factory.isClosed()) {
				factory.close();
			}
			e.printStackTrace();
		}
		boolean isLook = false;
		if (uri != null) {
			if (isFree.equals("1") || cashStatus.equals("1")
					|| freeReadCount <= 0) {
				isLook = true;
			} else {
				if (currPage <= freeReadCount && currPage >= freeReadCountBefore) {
					isLook = true;
				} else {
					BuyBookDialog buyDialog = new BuyBookDialog(
							PDFViewActivity.this, ebookId + "",
							ebook2.originalBookId, bookName, price,
							referencePrice);
					buyDialog.show();
					buyDialog.setCanceledOnTouchOutside(true);
					Window window = buyDialog.getWindow();
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.dimAmount = 0.0f;
					window.setAttributes(lp);
				}
			}
		} else {
			isLook = true;
		}
		return isLook;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results go to the review dialog, which handles its own authorization callback.
		if (sendDialog != null) {
			sendDialog.authorizeCallBack(requestCode, resultCode, data);
		}

	}

	/**
	 * Opens the PDF into the core field and, on success, applies the isLock setting from the
	 * system database: 0 keeps the screen on by acquiring the wake lock, 1 does not. With no
	 * setting stored, a 0 row is inserted, but isAutoLock keeps its current value for this run.
	 */
	private MuPDFCore openFile(String path) {
		MuPDFCore core = null;
		System.out.println("Trying to open " + path);

		try {
			this.core = new MuPDFCore(path);
			
			sysFactory = new DBFactory(SDCardUtil.SYSTEM_DATA);
			String lockSql = "select _Value from Basic_Params where _ID='isLock'";
			Map<String, Object> lockMap = sysFactory.queryMap(lockSql);
			if (lockMap != null && lockMap.get("_VALUE") != null) {
				if (lockMap.get("_VALUE").equals("0")) {
					isAutoLock = false;
				} else if (lockMap.get("_VALUE").equals("1")) {
					isAutoLock = true;
				}
			} else {
				String lockInsert = "insert into Basic_Params(_ID,_Value) values ('isLock','0')";
				sysFactory.executeUpdate(lockInsert);
			}
			if (wakeLock != null && !isAutoLock){
				wakeLock.acquire();
			} else {
				wakeLock.release();
			}
			
			sysFactory.close();
			sysFactory = null;
		} catch (Exception e) {
			// 打开失败（如加密文件）时返回 null，由 createUI 提示
			if (sysFactory != null) {
				sysFactory.close();
			}
			sysFactory = null;
			System.out.println(e);
			return core;
		}
		// Returns the field, so the caller's assignment changes nothing on success.
		core = this.core;
		return core;
	}

	public void createUI(Bundle savedInstanceState) {
		// With no core, only an alert is shown and its button finishes the activity; mDocView and
		// markImg stay null.
		if (core == null) {
			Log.i("pdf", "5");
			AlertDialog.Builder ff = new AlertDialog.Builder(this);
			AlertDialog alert = ff.create();
			alert.setTitle("core == null");
			alert.setButton(DialogInterface.BUTTON_POSITIVE, "加密文件",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			alert.show();
		} else if (core != null) {
			
			mDocView = new ReaderView(PDFViewActivity.this, screenWidth, screenHeight) {
				private boolean showButtonsDisabled;
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					// Taps in the left fifth go back, taps in the right fifth go forward, and taps
					// in the middle toggle the menus. At a 480 px width, x below 96 goes to the
					// previous page and x above 384 to the next.
					if (e.getX() < super.getWidth() / TAP_PAGE_MARGIN) {
						super.moveToPrevious();
					} else if (e.getX() > super.getWidth() * (TAP_PAGE_MARGIN - 1) / TAP_PAGE_MARGIN) {
						super.moveToNext();
					} else if (!showButtonsDisabled) {
						int linkPage = -1;
						
						if (linkPage!= -1) {
							mDocView.setDisplayedViewIndex(linkPage);
						} else {
							// 点击中间屏幕各菜单出现与消失
							onClickEvent();
						}
					}
					return super.onSingleTapUp(e);
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					return super.onScroll(e1, e2, distanceX, distanceY);
				}

				@Override
				public boolean onScaleBegin(ScaleGestureDetector d) {
					return super.onScaleBegin(d);
				}

				@Override
				public boolean onTouchEvent(MotionEvent event) {
					return super.onTouchEvent(event);
				}

				@Override
				protected void onChildSetup(int i, View v) {
				}

				@Override
				protected void onMoveToChild(int i) {
					MyLog.d("PDFPageView.java", "onMoveToChild()--当前页=" + i);
					// markMap stores Integer pages as values, so the 1-based page is looked up
					// with containsValue.
					if (markMap.containsValue(i+1)) {
						setShowMark();
					} else {
						if (markImg.getVisibility() != View.GONE) {
							setHiddenMark();
						}
						if (PDFViewActivity.this.core == null)
							return;
					}
				}

				// A page that comes to rest gets its high-quality render; it loses that render
				// when moved again and frees its resources once it is out of use.
				@Override
				protected void onSettle(View v) {
					((PageView) v).addHq();
				}

				@Override
				protected void onUnsettle(View v) {
					((PageView) v).removeHq();
				}

				@Override
				protected void onNotInUse(View v) {
					((PageView) v).releaseResources();
				}
			};
			// Built from the same core, sizes, file and metadata map that each rebuild in
			// onConfigurationChanged passes again.
			adapter = new PDFPageAdapter(PDFViewActivity.this, core, screenWidth, screenHeight, file,
					map, mDocView);
			mDocView.setAdapter(adapter);
			mainLayout.addView(mDocView);

			// 书签图片
			FrameLayout.LayoutParams markParams = new FrameLayout.LayoutParams(
					(int) (screenWidth*0.0875f),(int) (screenHeight*0.07625f));// 对书签图片的缩放
			// The ribbon is sized from the screen, about 42 by 61 px on 480x800, and pinned to the
			// right with a right margin of 6% of the width.
			markParams.setMargins(0, -2, (int) (screenWidth*0.06f), 0);
			markParams.gravity = Gravity.RIGHT;
			markImg = new ImageView(this);
			markImg.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.book_mark_img));
			markImg.setLayoutParams(markParams);
			// Added after mDocView so that it draws above the page, and hidden until a bookmarked
			// page is shown or added.
			mainLayout.addView(markImg);
			setHiddenMark();

			// Loaded here so that the first onMoveToChild can already check for marks.
			markMap = doDefaultQuery();

		}
	}

	/**
	 * isMark and the ribbon's visibility always change together here and in setShowMark.
	 */
	private void setHiddenMark() {
		isMark = false;
		markImg.setVisibility(View.GONE);
	}

	private void setShowMark() {
		markImg.setVisibility(View.VISIBLE);
		isMark = true;
	}

	/**
	 * The map is created before any database access, so it is never null: it is empty when the
	 * book has no marks or the query fails, and partial if parsing fails midway. Rows are read in
	 * page order.
	 */
	private Map<String, Object> doDefaultQuery() {
		Map<String, Object> map = null;
		try {
			map = new HashMap<String, Object>();
			DBFactory dbFactory = new DBFactory(
					SDCardUtil.APP_FORDER_PATH
							+ "/data/ebook2.data");

			String sql = "select _PageNo,_Percent,_Name from T_PDF_BookMark where _ebookId="
					+ DatabaseUtils.sqlEscapeString(ebookId) + " order by _PageNo";
			List<Map<String, Object>> list = dbFactory.queryList(sql);
			for (int i = 0; i < list.size(); i++) {
				int pageNo = Integer.parseInt(String.valueOf(list.get(i).get(
						"_PAGENO")));
				map.put(pageNo + "", pageNo);
			}
			dbFactory.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	
	private void saveLastReadTime() {
		// Only ids without a slash, that is ids that are not file paths, get a last-read time in
		// T_Reader_Space_Download. The time is written as an unquoted yyyyMMddHHmmss number.
		if(!ebookId.contains("/")){
			DBFactory factory = null;
			try {
				factory = new DBFactory(SDCardUtil.APP_FORDER_PATH+ "/data/ebook2.data");
				DateUtil du = new DateUtil();
				String readTime = du.getYMDHMSTime(DateUtil.Format_EN_yyyyMMddHHmmss);
				String sql = "update T_Reader_Space_Download set _LastReadTime="+readTime+" where _ID="+DatabaseUtils.sqlEscapeString(ebookId);
				factory.executeUpdate(sql);
				factory.close();
			} catch (Exception e) {
				e.printStackTrace();
				if(factory!=null){
				factory.close();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Marks the start of the timed span. When the setting keeps the screen on, the lock is
		// created again if onPause nulled it, and then acquired.
		mTotleTime = System.currentTimeMillis();		
		if (!isAutoLock) {
			if (wakeLock == null) {
				PowerManager powerManager = (PowerManager) this
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
						"My Lock");
				wakeLock.setReferenceCounted(false);
			}
			wakeLock.acquire();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Adds this span to the stored running total in milliseconds, e.g. a five-minute session
		// adds 300000.
		SharedPreferences sp = getSharedPreferences("totleTime",
				Context.MODE_APPEND);
		Long time = sp.getLong("totletime", 0);
		SharedPreferences.Editor edit = sp.edit();
		edit.putLong("totletime", System.currentTimeMillis() - mTotleTime + time);
		edit.commit();
		
		// The lock is static and is nulled here; onResume creates and acquires it again when the
		// screen should stay on.
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

}
