/*
 * Builds the "my study" home screen: it sizes every panel from the screen width, shows up to four
 * recently read books as clickable covers, and shows counts of shelved, finished and imported
 * books, the login name and total reading time. initView runs once from onCreate to size views and
 * attach listeners. Each onResume then reloads the background, fills the cover slots through
 * getLastReadBook, refreshes mReader and writes the summary texts through setData, which reads the
 * local ebook2.data database. Tile touches recolor a tile on press and open another screen on
 * release. Cover clicks pass the stored book ID to readBook, which picks a viewer by file type.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.AnimationUtil;
import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.bec.BecActivity;
import com.zalvanor.android.ebook55.ConfirmListener;
import com.zalvanor.android.epubreader.EpubViewActivity;
import com.zalvanor.android.pdfreader.PDFViewActivity;
import com.zalvanor.android.view.AccountUIActivity;
import com.zalvanor.android.view.ShowConstant;
import com.zalvanor.uCanReader.uCanReader;

import java.util.List;
import java.util.Map;

/**
 * Handles tiles through onTouch, for pressed colors and navigation, and cover images through
 * onClick, to open books.
 */
public class EbookMyStudy extends EbookActivity implements OnTouchListener, OnClickListener {

	/**
	 * Reloaded on every onResume so setData and the extraction-code tile see the current login; a
	 * userId of "tempUser" or "" is treated as not logged in.
	 */
	private Reader mReader = null;
	private Resources mResources;
	/**
	 * Time of the last back press that showed the exit toast; onBackPressed compares it against a
	 * 2000 ms window.
	 */
	private long mExitTime = 0;// 退出时间
	/**
	 * Rows from the recent-books query, holding one "_ID" per row; cleared once the covers are
	 * set.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Cover slots placed from left to right as first, second, third, forth by their right margins
	 * in initLastReadBook; each visible slot's tag holds its book ID as a String.
	 */
	private ImageView mFirstBook, mSecondBook, mThirdBook, mForthBook;

	/**
	 * Set by getBookData and read by setData right after it; it keeps its old value if the import
	 * query returns null or throws.
	 */
	private int mImportBookSize;

	/**
	 * Loading dialog shown by readBook before a viewer starts; onPause dismisses it and clears the
	 * field.
	 */
	private ProgressDialog mDialog = null;

	// 背景图片
	private Bitmap mBitmapBG = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_group_mystudy_activity);
		MyLog.e("activity", "EbookMyStudy   onCreate()");
		initView();

	}

	private void initView() {
		try {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// Screen height is derived from width at a 5:3 ratio rather than read from the
			// display, e.g. 720 px wide gives displayHeight 1200.
			float stand = 5f / 3f;
			ShowConstant.displayWidth = dm.widthPixels;
			ShowConstant.displayHeight = ShowConstant.displayWidth * stand;
			// 获取资源文件
			mResources = getResources();

			// 获取最近登录的用户
			mReader = SDCardUtil.getInstances().getLatestLoginReader();

			// 拿到相关UI对象
			RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.mystudy_titlelaout);
			// Title area is 28.6% of the derived height, e.g. 1200 * 0.286 = 343.2, truncated to
			// 343 px.
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					(int) (ShowConstant.displayHeight * 0.286));

			titleLayout.setLayoutParams(titleParams);

			// Only positions and hides the four cover slots; covers are filled later by
			// getLastReadBook in onResume.
			initLastReadBook();

			// Top-row tiles each take half the width and all tile icons take 5.8% of the derived
			// height, e.g. 360 px and 69 px for a 720 px screen.
			int width = (int) (ShowConstant.displayWidth * 0.5f);
			int height = (int) (ShowConstant.displayHeight * 0.058f);

			LinearLayout bookcaseLayout = (LinearLayout) findViewById(R.id.mystudy_bookcase);
			bookcaseLayout.getLayoutParams().width = width;
			bookcaseLayout.setOnTouchListener(this);

			ImageView bookcaseImg = (ImageView) findViewById(R.id.mystudy_bookcase_img);
			bookcaseImg.getLayoutParams().height = height;

			TextView bookcase_title = (TextView) findViewById(R.id.mystudy_bookcase_title);
			// mTextSizedp comes from EbookActivity; tile titles use it minus 2, and setData sets
			// detail texts at minus 4.
			bookcase_title.setTextSize(mTextSizedp - 2);

			LinearLayout accountLayout = (LinearLayout) findViewById(R.id.mystudy_account);
			accountLayout.getLayoutParams().width = width;
			accountLayout.setOnTouchListener(this);

			ImageView accountImg = (ImageView) findViewById(R.id.mystudy_account_img);
			accountImg.getLayoutParams().height = height;

			TextView account_title = (TextView) findViewById(R.id.mystudy_account_title);
			account_title.setTextSize(mTextSizedp - 2);

			// Lower rows split the width 41.25% / 58.75%, e.g. 297 and 423 px at 720 px; the
			// comment and setting tiles take the narrow part, history and import the wide part.
			width = (int) (ShowConstant.displayWidth * 0.4125f);
			int width2 = (int) (ShowConstant.displayWidth * 0.5875);

			LinearLayout commentLayout = (LinearLayout) findViewById(R.id.mystudy_comment);
			commentLayout.getLayoutParams().width = width;
			commentLayout.setOnTouchListener(this);

			ImageView commentImg = (ImageView) findViewById(R.id.mystudy_comment_img);
			commentImg.getLayoutParams().height = height;

			TextView tiquma_title = (TextView) findViewById(R.id.mystudy_tiquma_title);
			tiquma_title.setTextSize(mTextSizedp - 2);

			LinearLayout historyLayout = (LinearLayout) findViewById(R.id.mystudy_history);
			historyLayout.getLayoutParams().width = width2;
			historyLayout.setOnTouchListener(this);

			ImageView historyImg = (ImageView) findViewById(R.id.mystudy_history_img);
			historyImg.getLayoutParams().height = height;

			TextView history_title = (TextView) findViewById(R.id.mystudy_history_title);
			history_title.setTextSize(mTextSizedp - 2);

			LinearLayout importLayout = (LinearLayout) findViewById(R.id.mystudy_import);
			importLayout.getLayoutParams().width = width2;
			importLayout.setOnTouchListener(this);

			ImageView importImg = (ImageView) findViewById(R.id.mystudy_import_img);
			importImg.getLayoutParams().height = height;

			TextView import_title = (TextView) findViewById(R.id.mystudy_import_title);
			import_title.setTextSize(mTextSizedp - 2);

			LinearLayout settingLayout = (LinearLayout) findViewById(R.id.mystudy_setting);
			settingLayout.getLayoutParams().width = width;
			settingLayout.setOnTouchListener(this);

			TextView setting_title = (TextView) findViewById(R.id.mystudy_setting_title);
			setting_title.setTextSize(mTextSizedp - 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * All four slots are bottom-right aligned and spread out by right margin, alternating large
	 * and small. At 720 px: first is 213x289 at margin 477, second 186x246 at 328, third 213x289
	 * at 180, forth 186x246 at 32. Each starts hidden.
	 */
	private void initLastReadBook() {
		try {
			mForthBook = (ImageView) findViewById(R.id.forthBook);
			RelativeLayout.LayoutParams forthBtParams = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.2593),
					(int) (ShowConstant.displayWidth * 0.3421));
			forthBtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			forthBtParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			forthBtParams.rightMargin = (int) (ShowConstant.displayWidth * 0.0453);

			mForthBook.setScaleType(ScaleType.FIT_XY);
			mForthBook.setLayoutParams(forthBtParams);
			// Small slots pad only top and right by 2.4% of width, while large slots pad left, top
			// and right by 2.65%, so the background frame shows around the cover image.
			mForthBook.setPadding(0,
					(int) (ShowConstant.displayWidth * 0.024),
					(int) (ShowConstant.displayWidth * 0.024), 0);
			mForthBook.setOnClickListener(this);
			mForthBook
					.setBackgroundResource(R.drawable.mystudy_bookbutton_presss);
			mForthBook.setScaleType(ScaleType.FIT_XY);
			mForthBook.setVisibility(View.GONE);

			mThirdBook = (ImageView) findViewById(R.id.thirdBook);
			RelativeLayout.LayoutParams thirdBtParams = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.2968),
					(int) (ShowConstant.displayWidth * 0.4015));
			thirdBtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			thirdBtParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			thirdBtParams.rightMargin = (int) (ShowConstant.displayWidth * 0.2500);

			mThirdBook.setScaleType(ScaleType.FIT_XY);
			mThirdBook.setLayoutParams(thirdBtParams);
			mThirdBook.setPadding((int) (ShowConstant.displayWidth * 0.0265),
					(int) (ShowConstant.displayWidth * 0.0265),
					(int) (ShowConstant.displayWidth * 0.0265), 0);
			mThirdBook.setOnClickListener(this);
			mThirdBook.setBackgroundResource(R.drawable.mystudy_bookbutton_pressb);

			mThirdBook.setVisibility(View.GONE);

			mSecondBook = (ImageView) findViewById(R.id.secondBook);
			RelativeLayout.LayoutParams secondBtParams = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.2593),
					(int) (ShowConstant.displayWidth * 0.3421));
			secondBtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			secondBtParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			secondBtParams.rightMargin = (int) (ShowConstant.displayWidth * 0.45625);

			mSecondBook.setScaleType(ScaleType.FIT_XY);
			mSecondBook.setLayoutParams(secondBtParams);
			mSecondBook.setPadding(0,
					(int) (ShowConstant.displayWidth * 0.024),
					(int) (ShowConstant.displayWidth * 0.024), 0);
			mSecondBook.setOnClickListener(this);
			mSecondBook
					.setBackgroundResource(R.drawable.mystudy_bookbutton_presss);

			mSecondBook.setVisibility(View.GONE);

			mFirstBook = (ImageView) findViewById(R.id.firstBook);
			RelativeLayout.LayoutParams firstBtParams = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.2968),
					(int) (ShowConstant.displayWidth * 0.4015));
			firstBtParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			firstBtParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			firstBtParams.rightMargin = (int) (ShowConstant.displayWidth * 0.6625);

			mFirstBook.setScaleType(ScaleType.FIT_XY);
			mFirstBook.setLayoutParams(firstBtParams);
			mFirstBook.setPadding((int) (ShowConstant.displayWidth * 0.0265),
					(int) (ShowConstant.displayWidth * 0.0265),
					(int) (ShowConstant.displayWidth * 0.0265), 0);
			mFirstBook.setOnClickListener(this);
			mFirstBook.setBackgroundResource(R.drawable.mystudy_bookbutton_pressb);

			mFirstBook.setVisibility(View.GONE);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Lists up to four shelf books that are not deleted, have a download row and have a last read
	 * time, newest first, then shows their covers in the slots.
	 */
	private void getLastReadBook() {
		try {

			DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");

			String sqlTable = "Select a._ID _ID From T_Reader_Space_Shelf a,T_Reader_Space_Download c ";

			sqlTable += "where a._IsDeleted=0 and a._ID=c._ID and c._LastReadTime>1900/01/01";

			sqlTable += " order by c._LastReadTime desc limit 4";

			mData = dbFactory.queryList(sqlTable);
			dbFactory.close();
			MyLog.d("MyLog", "mData = " + mData);
			// With no rows, every slot is hidden and only the default text shows.
			if (mData == null || mData.size() == 0) {
				TextView txt = (TextView) findViewById(R.id.mystudy_defaulttxt);
				txt.setVisibility(View.VISIBLE);

				mFirstBook.setVisibility(View.GONE);
				mSecondBook.setVisibility(View.GONE);
				mThirdBook.setVisibility(View.GONE);
				mForthBook.setVisibility(View.GONE);
			} else {
				TextView txt = (TextView) findViewById(R.id.mystudy_defaulttxt);
				txt.setVisibility(View.GONE);

				// Hiding every slot first clears covers left over from an earlier resume that had
				// more books.
				ImageView[] view = { mFirstBook, mSecondBook, mThirdBook,
						mForthBook };
				for (ImageView slot : view) {
					slot.setVisibility(View.GONE);
				}

				// One book goes to the second slot alone; two books use the second and third
				// slots; three or four fill from the first slot in query order, so with three the
				// forth slot stays hidden.
				if (mData.size() == 1) {

					String _ID = "" + mData.get(0).get("_ID");

					mSecondBook
							.setImageBitmap(createBookCoverBitmap2(_ID));
					mSecondBook.setVisibility(View.VISIBLE);

					// onClick reads this tag back and passes it to readBook as the book ID.
					mSecondBook.setTag(_ID);

				} else {

					// 两本书时放在中间两个位置
					if (mData.size() == 2) {
						// Only the first two array entries are replaced, which is enough because
						// exactly two rows are read in this case.
						view[0] = mSecondBook;
						view[1] = mThirdBook;
					}
					for (int i = 0; i < mData.size(); i++) {

						String _ID = "" + mData.get(i).get("_ID");

						view[i].setImageBitmap(createBookCoverBitmap2(_ID));
						view[i].setVisibility(View.VISIBLE);

						view[i].setTag(_ID);
					}
				}

				// The rows are no longer needed once covers and tags are set.
				mData.clear();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取书籍的数据
	 */
	private int getBookData() {
		// Adds the count of non-deleted shelf books that have a download row to the count of all
		// imported books; as a side effect it stores the import count in mImportBookSize. A null
		// result from either query adds nothing.
		int bookSize = 0;
		DBFactory dbFactory = null;

		try {
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			String sqlTable = "Select a._ID _ID From T_Reader_Space_Shelf a,T_Reader_Space_Download c ";
			sqlTable += "where a._IsDeleted=0 and a._ID=c._ID";

			List<Map<String, Object>> data = dbFactory.queryList(sqlTable);
			if (data != null) {
				bookSize = data.size();
				data.clear();

			}

			String sqlImport = "Select _Uuid,_ImportBookName,_BookPath ";
			sqlImport += "From T_Import_Book_Shelf";
			data = dbFactory.queryList(sqlImport);
			dbFactory.close();

			if (data != null) {
				mImportBookSize = data.size();
				bookSize += data.size();
				data.clear();
			}
		} catch (Exception e) {
			// Closes the connection on failure too; the sum collected so far is still returned.
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
		}
		return bookSize;
	}

	/**
	 * Returning true consumes every event, which keeps this listener receiving the ACTION_UP of
	 * the same gesture after it handles ACTION_DOWN.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		MyLog.d("mystudy", "v.getId() = " + view.getId() + "  event.getAction()"
				+ event.getAction());
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchDown(view);

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			touchUp(view);
		}
		return true;
	}

	/**
	 * Restores the tile's normal color that touchDown replaced, then opens the tile's screen with
	 * a push-left animation.
	 */
	private void touchUp(View view) {
		switch (view.getId()) {

		case R.id.mystudy_bookcase:
			MyLog.d("mystudy", "R.id.mystudy_bookcase TouchUp");
			LinearLayout layout = (LinearLayout) findViewById(R.id.mystudy_bookcase);
			layout.setBackgroundColor(mResources
					.getColor(R.color.mystudy_bookcasebg));
			Intent intent = new Intent(this, ReaderSpaceTableActivity.class);

			startActivity(intent);
			AnimationUtil.setAnimation(R.anim.push_left_in, R.anim.stay_here);
			break;
		case R.id.mystudy_account:
			LinearLayout layout1 = (LinearLayout) findViewById(R.id.mystudy_account);
			layout1.setBackgroundColor(mResources
					.getColor(R.color.mystudy_accountbg));
			Intent intent1 = new Intent(this, AccountUIActivity.class);
			startActivity(intent1);
			AnimationUtil.setAnimation(R.anim.push_left_in, R.anim.stay_here);

			break;
		case R.id.mystudy_comment:

			LinearLayout layout2 = (LinearLayout) findViewById(R.id.mystudy_comment);
			layout2.setBackgroundColor(mResources
					.getColor(R.color.mystudy_commentbg));
			// Guests get a confirm dialog from EbookActivity and reach the account screen only if
			// they accept; logged-in users go straight to BecActivity.
			if ("tempUser".equals(mReader.userId) || "".equals(mReader.userId)) {

				confirm("使用提取码需要账户登陆", new ConfirmListener() {

					@Override
					public void onConfirmReault(boolean result) {
						if (result) {
							Intent intent1 = new Intent(EbookMyStudy.this,
									AccountUIActivity.class);
							startActivity(intent1);
							AnimationUtil.setAnimation(R.anim.push_left_in,
									R.anim.stay_here);
						}

					}
				});

			} else {
				Intent intent2 = new Intent(this, BecActivity.class);
				startActivity(intent2);
				AnimationUtil.setAnimation(R.anim.push_left_in, R.anim.stay_here);
			}

			break;
		case R.id.mystudy_history:
			LinearLayout layout3 = (LinearLayout) findViewById(R.id.mystudy_history);
			layout3.setBackgroundColor(mResources
					.getColor(R.color.mystudy_historybg));
			Intent intent3 = new Intent(this, StudyHistoryActivity.class);
			startActivity(intent3);
			AnimationUtil.setAnimation(R.anim.push_left_in, R.anim.stay_here);

			break;
		case R.id.mystudy_import:
			LinearLayout layout4 = (LinearLayout) findViewById(R.id.mystudy_import);
			layout4.setBackgroundColor(mResources
					.getColor(R.color.mystudy_importbg));
			Intent importIntent = new Intent(this, BookImportActivity.class);
			startActivity(importIntent);
			AnimationUtil.setAnimation(R.anim.push_left_in, R.anim.stay_here);

			break;
		case R.id.mystudy_setting:
			LinearLayout layout5 = (LinearLayout) findViewById(R.id.mystudy_setting);
			layout5.setBackgroundColor(mResources
					.getColor(R.color.mystudy_settingbg));
			Intent intent5 = new Intent(this, SettingActivity.class);
			startActivity(intent5);
			AnimationUtil.setAnimation(R.anim.push_left_in, R.anim.stay_here);
			break;

		}
	}

	/**
	 * Sets the "_down" pressed color for the touched tile; touchUp puts back the normal color.
	 */
	private void touchDown(View view) {
		switch (view.getId()) {

		case R.id.mystudy_bookcase:
			MyLog.d("mystudy", "R.id.mystudy_bookcase TouchDown");
			LinearLayout layout = (LinearLayout) findViewById(R.id.mystudy_bookcase);
			layout.setBackgroundColor(mResources
					.getColor(R.color.mystudy_bookcasebg_down));

			break;
		case R.id.mystudy_account:
			LinearLayout layout1 = (LinearLayout) findViewById(R.id.mystudy_account);
			layout1.setBackgroundColor(mResources
					.getColor(R.color.mystudy_accountbg_down));
			break;
		case R.id.mystudy_comment:

			LinearLayout layout2 = (LinearLayout) findViewById(R.id.mystudy_comment);
			layout2.setBackgroundColor(mResources
					.getColor(R.color.mystudy_commentbg_down));
			break;
		case R.id.mystudy_history:
			LinearLayout layout3 = (LinearLayout) findViewById(R.id.mystudy_history);
			layout3.setBackgroundColor(mResources
					.getColor(R.color.mystudy_historybg_down));

			break;
		case R.id.mystudy_import:
			LinearLayout layout4 = (LinearLayout) findViewById(R.id.mystudy_import);
			layout4.setBackgroundColor(mResources
					.getColor(R.color.mystudy_importbg_down));
			break;
		case R.id.mystudy_setting:
			LinearLayout layout5 = (LinearLayout) findViewById(R.id.mystudy_setting);
			layout5.setBackgroundColor(mResources
					.getColor(R.color.mystudy_settingbg_down));
			break;

		}
	}

	/**
	 * 阅读书籍
	 * 
	 * @param ebookId
	 */
	private void readBook(String ebookId) {
		// Reads the book's file type and saved page from the shelf table and starts the matching
		// viewer. Types 0 and 3 use uCanReader, 1 PDF and 2 EPUB; any other type opens nothing.
		// For ID "15" and type 1 the PDF viewer gets APP_FORDER_PATH/downloads/PDF/15.pdf.
		try {

			DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");

			// The ID is concatenated into the SQL unquoted, so it must be numeric; result keys are
			// read back in upper case, as in getReadendData.
			Map<String, Object> mapExtType = dbFactory
					.queryMap("select _ExtendNameType,_CurrentPageNo from T_Reader_Space_Shelf where _ID="
							+ ebookId);

			// A missing type makes parseInt throw NumberFormatException, which the catch below
			// logs, and no viewer starts.
			int extendNameType = Integer.parseInt((String) mapExtType.get(
					"_EXTENDNAMETYPE"));

			if (extendNameType == 0 || extendNameType == 3) {

				// Called from EbookActivity before each viewer launch.
				saveDefaultBrightNess();

				// 模式对话框显示
				mDialog = showProgressDialog("正在加载书籍...");

				// The saved page is parsed only for the uCanReader path; the PDF and EPUB viewers
				// get only a file URI and a "from" marker.
				int currentPage = Integer.parseInt((String) mapExtType.get(
						"_CURRENTPAGENO"));

				Bundle bundle = new Bundle();
				bundle.putString("dbpath", SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
				bundle.putString("uri", SDCardUtil.APP_FORDER_PATH
						+ "/downloads/" + "US/" + ebookId);
				// The reader also receives the ID as an int, so a non-numeric ID fails here before
				// any viewer starts.
				bundle.putInt("bookid", Integer.parseInt(ebookId));
				bundle.putInt("pagenum", currentPage);
				bundle.putString("from", "MyTabController.class");
				startActivityProcess(uCanReader.class, bundle);
				AnimationUtil.setAnimation(R.anim.push_up_in, R.anim.stay_here);
			}
			// PDF
			if (extendNameType == 1) {
				MyLog.d("show", "书籍 = ");

				saveDefaultBrightNess();

				// 模式对话框显示
				mDialog = showProgressDialog("正在加载书籍...");

				Bundle bundle = new Bundle();
				bundle.putString("uri", SDCardUtil.APP_FORDER_PATH + "/"
						+ "downloads" + "/" + "PDF" + "/" + ebookId + ".pdf");
				bundle.putString("from", "myStudy");
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, PDFViewActivity.class);
				startActivity(intent);
				AnimationUtil.setAnimation(R.anim.push_up_in, R.anim.stay_here);
			}
			// EPUB
			if (extendNameType == 2) {

				saveDefaultBrightNess();

				// 模式对话框显示
				mDialog = showProgressDialog("正在加载书籍...");
				Bundle bundle = new Bundle();
				bundle.putString("uri", SDCardUtil.APP_FORDER_PATH + "/"
						+ "downloads" + "/" + "EPUB" + "/" + ebookId + ".epub");
				bundle.putString("from", "myStudy");
				Intent intent = new Intent();
				intent.putExtras(bundle);
				intent.setClass(this, EpubViewActivity.class);
				startActivity(intent);
				AnimationUtil.setAnimation(R.anim.push_up_in, R.anim.stay_here);
			}

			// Closed only after the type branches have run without an exception.
			dbFactory.close();

		} catch (NumberFormatException e) {
			e.printStackTrace();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * The background is decoded again whenever onStop has recycled it; mResources must already be
	 * set by initView.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			if (mBitmapBG == null || mBitmapBG.isRecycled()) {
				mBitmapBG = BitmapFactory.decodeResource(mResources,
						R.drawable.mybookcasebg);
			}

			RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.mystudy_titlelaout);
			titleLayout.setBackgroundDrawable(new BitmapDrawable(mBitmapBG));
			// The covers are refreshed on every return, so a book just read moves to the front.
			getLastReadBook();
			// Reloaded before setData, which reads mReader.userId.
			mReader = SDCardUtil.getInstances().getLatestLoginReader();

			setData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 为各各控件设置数据源
	 */
	private void setData() {
		// Shows the total and finished counts, e.g. "已有12本书,已读完3本"; getBookData must run before
		// the import count is read below, since it sets mImportBookSize.
		TextView bookcase_txt = (TextView) findViewById(R.id.mystudy_bookcase_txt);
		bookcase_txt.setText("已有" + getBookData() + "本书,已读完"
				+ getReadendData() + "本");
		bookcase_txt.setTextSize(mTextSizedp - 4.0f);
		TextView account_txt = (TextView) findViewById(R.id.mystudy_account_txt);
		account_txt.setTextSize(mTextSizedp - 4.0f);
		// Same guest test as the extraction-code tile: guests see a not-logged-in message, others
		// their userId.
		if ("tempUser".equals(mReader.userId) || "".equals(mReader.userId)) {
			account_txt.setText("您还没有登录");

		} else {
			account_txt.setText(mReader.userId);
		}

		TextView mystudy_import_txt = (TextView) findViewById(R.id.mystudy_import_txt);
		mystudy_import_txt.setText("已导入" + mImportBookSize + "本书");
		mystudy_import_txt.setTextSize(mTextSizedp - 4.0f);
		TextView mystudy_comment_txt = (TextView) findViewById(R.id.mystudy_comment_txt);
		mystudy_comment_txt.setText("免费获得正版图书");
		mystudy_comment_txt.setTextSize(mTextSizedp - 4.0f);
		TextView mystudy_history_txt = (TextView) findViewById(R.id.mystudy_history_txt);
		initReadTotleTime(mystudy_history_txt);
		mystudy_history_txt.setTextSize(mTextSizedp - 4.0f);
	}

	/**
	 * Total reading time is stored in milliseconds under "totletime". Values above 1 and below
	 * 60000 show as 1 minute, and others are truncated to whole minutes, e.g. 150000 gives 2, and
	 * 0 or 1 gives 0.
	 */
	private void initReadTotleTime(TextView mystudy_history_txt) {
		SharedPreferences pre = getSharedPreferences(
				"totleTime", Context.MODE_APPEND);
		Long totletime = pre.getLong("totletime", 0);
		if (totletime < 60000 && totletime > 1) {
			mystudy_history_txt.setText("已阅读1分钟");
		} else {
			totletime = totletime / (1000 * 60);
			mystudy_history_txt.setText("已阅读" + totletime + "分钟");

		}
	}

	/**
	 * Counts finished books across the shelf and import tables. A row counts when its percent text
	 * contains "100" or equals the paired column (_isJingPin or _WordSize). Rows with null or
	 * empty percent are skipped. Unlike getBookData, the shelf query has no _IsDeleted filter or
	 * download join.
	 */
	private long getReadendData() {
		long size = 0;
		try {
			DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			String sqlTable = "Select _Percent,_isJingPin ";
			sqlTable += "From T_Reader_Space_Shelf ";

			List<Map<String, Object>> data = dbFactory.queryList(sqlTable);
			if (data != null) {
				for (Map<String, Object> map : data) {
					String percent = (String) map.get("_PERCENT");
					String isjing = (String) map.get("_ISJINGPIN");
					if (percent != null && !percent.equals("")) {
						if (percent.contains("100") || percent.equals(isjing)) {
							size++;

						}
					}
				}
			}
			if (data != null) {
				data.clear();
			}
			String sqlImport = "Select _Percent,_WordSize ";
			sqlImport += "From T_Import_Book_Shelf ";
			data = dbFactory.queryList(sqlImport);
			if (data != null) {
				for (Map<String, Object> map : data) {
					String percent = (String) map.get("_PERCENT");
					String wordsize = (String) map.get("_WORDSIZE");
					if (percent != null && !percent.equals("")) {
						if (percent.contains("100")
								|| percent.equals(wordsize)) {
							size++;

						}
					}
				}
			}
			if (data != null) {
				data.clear();
			}

			dbFactory.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Dismisses the loading dialog that readBook showed once a viewer covers this screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * The bitmap is recycled but the field is kept; onResume detects isRecycled and decodes it
	 * again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (mBitmapBG != null) {
			mBitmapBG.recycle();
		}
		MyLog.e("activity", "EbookMyStudy   onStop()");

	}

	/**
	 * A press more than 2000 ms after the last toast shows the toast again and records the time; a
	 * second press within 2000 ms exits. For example, presses at 0 and 1500 ms exit, but presses
	 * at 0 and 2500 ms show the toast twice.
	 */
	@Override
	public void onBackPressed() {
		if ((System.currentTimeMillis() - mExitTime) > 2000) {
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			mExitTime = System.currentTimeMillis();
		} else {
			super.onBackPressed();
		}

	}

	/**
	 * Each cover passes its own tag, a book ID set by getLastReadBook, to readBook.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forthBook:
			readBook((String) mForthBook.getTag());
			break;
		case R.id.thirdBook:
			readBook((String) mThirdBook.getTag());
			break;
		case R.id.secondBook:
			readBook((String) mSecondBook.getTag());
			break;
		case R.id.firstBook:
			readBook((String) mFirstBook.getTag());
			break;

		default:
			break;
		}

	}

}
