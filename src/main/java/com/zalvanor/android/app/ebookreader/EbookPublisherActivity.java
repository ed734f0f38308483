/*
 * Shows one publisher's page: a title bar, a looping poster gallery with a page indicator, and a
 * list of up to ten books with a button that loads the rest. onCreate reads the publisher id and
 * name from the intent extras. Opened from book details, it reads the local database at once.
 * Otherwise, when isWiFiActive reports true, it first runs refreshMeth's actions on a background
 * task. Both paths end in setProgressVisble, which builds the gallery and list from the module
 * fields and newData. Taps open BookDetailActivity or, for posters carrying a URL, a viewer;
 * onDestroy cancels the running task and recycles decoded posters.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.view.HomeListViewCust;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.PosterImageAction;
import com.zalvanor.android.adc32.PressChildAction;
import com.zalvanor.android.adc32.QueryBookAction;
import com.zalvanor.android.adc32.QueryOneBookAction;
import com.zalvanor.android.ebook55.BitmapCache;
import com.zalvanor.android.view.FlowIndicator;
import com.zalvanor.android.view.GarGallery;
import com.zalvanor.android.view.HomeListForScrollAdapter;
import com.zalvanor.android.view.MyButton;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.ProgressWheel;
import com.zalvanor.android.view.ShowConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * showProgressDialog, startActivityProcess and isWiFiActive are not declared in this class, so
 * they come from EbookActivity.
 */
public class EbookPublisherActivity extends EbookActivity {
	private static final String TAG = "EbookPublisherActivity";

	public static final String KEY_USER_ID = "userId";
	public static final String KEY_USER_PASSWORD = "userPassword";
	public static final String KEY_BOOKSID = "booksid";
	public static final String KEY_RETURN_ACTIVITY_CLASS = "";

	/**
	 * These ids are assigned at runtime so RelativeLayout rules can point at the views. The
	 * progress layout sits BELOW the title bar through ID_PUBLISHERTITLELAYOUT, and the page
	 * indicator aligns to the gallery's bottom through ID_GALL.
	 */
	private static final int ID_PUBLISHERTITLELAYOUT = 81;
	private static final int ID_PROL = 449;
	private static final int ID_GALL = 717;

	/**
	 * Holds the latest background task, either refreshMeth's refresh or a load-more task, so
	 * clearGarbage can cancel it; starting a new task overwrites the reference.
	 */
	private AsyncTask<Void, Void, Void> asyncTask;

	/**
	 * Progress dialog shown while a detail screen is prepared or more books load. onStop dismisses
	 * whatever is stored here, and the load-more task dismisses it in onPostExecute.
	 */
	private ProgressDialog rankDialog = null;
	/**
	 * Static, so the value read by onCreate outlives this instance.
	 */
	private static String _ID;

	// 出版社_ID
	private static String publisherId = "";
	/**
	 * Shown as the page title and passed on to BookDetailActivity together with publisherId.
	 */
	private static String publisherName = "";
	private Typeface face;
	/**
	 * Base text size from ShowConstant; the back button uses it minus 5 and the title minus 3.
	 */
	private float textSizedp;

	private GarGallery publisher_adversgallery;
	private RelativeLayout proLayout;
	// 进度条
	private ProgressWheel subPro;
	/**
	 * Shared bitmap cache: the default gallery picture is loaded through it, and clearGarbage
	 * clears it on destroy.
	 */
	private BitmapCache cache;

	/**
	 * Decoded poster bitmaps keyed by position modulo the poster count, so a looping gallery
	 * decodes each poster file once. setProgressVisble creates it anew and releaseBitmap empties
	 * it.
	 */
	private Map<Integer, Bitmap> dateCache;
	/**
	 * Fallback gallery content with one picture, used when no poster rows were loaded.
	 */
	int defPic[] = { R.drawable.home_galleryo };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.p_publisher_new);

		cache = BitmapCache.getInstance();
		textSizedp = ShowConstant.adjustFontSize(ShowConstant.displayWidth,
				ShowConstant.displayHeight);
		// Extras may be absent, so every read below checks dataStor for null first.
		Bundle dataStor = (Bundle) getIntent().getExtras();
		MyLog.d("MyLog", "dataStor = " + dataStor);

		if (dataStor != null) {
			_ID = dataStor.getString("_ID");
		}
		if (dataStor != null) {
			// The publisher fields change only for a non-empty id. Because they are static, a
			// launch without one keeps the id and name of an earlier instance.
			if (_ID != null && !"".equals(_ID)) {
				publisherId = dataStor.getString("_ID");
				publisherName = dataStor.getString("_PublisherName");
			}
		}

		// from picks the start path: "bookdetail" reads the local database directly, while any
		// other value, or none, goes through reFreshMethWiFi.
		String from = dataStor != null ? dataStor.getString("from") : null;
		try {
			RelativeLayout publisher_title_layout = (RelativeLayout) findViewById(R.id.publisher_title_layout);
			publisher_title_layout.setId(ID_PUBLISHERTITLELAYOUT);
			// Height is 8.75% of the screen, rounded by adding 0.5 before the int cast: an
			// 854-pixel screen gives 74.725 + 0.5, cast to 75.
			RelativeLayout.LayoutParams publisher_titleLP = new RelativeLayout.LayoutParams(
					-1, (int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
			publisher_titleLP.addRule(RelativeLayout.ABOVE);
			publisher_titleLP.bottomMargin = 1;
			publisher_title_layout.setLayoutParams(publisher_titleLP);

			MyButton returnBack = (MyButton) findViewById(R.id.publisher_left_btn);
			// Back button is 23% of the screen width and as tall as the title bar, pinned left and
			// centred vertically.
			RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.23f),
					(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
			l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
			returnBack.setLayoutParams(l_shouye);
			returnBack.setPadding((int) (ShowConstant.displayWidth * 0.02f), 0,
					0, 0);
			returnBack.setText("出版社");
			returnBack.setTextSize((int) (textSizedp - 5f));

			returnBack.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Routed through onBackPressed so the button and the hardware back key take
					// the same exit to the tab screen.
					onBackPressed();
				}
			});

			TextView publisher_title = (TextView) publisher_title_layout
					.findViewById(R.id.publisher_title);
			RelativeLayout.LayoutParams hoTiP = new RelativeLayout.LayoutParams(
					-1, (int) (ShowConstant.displayHeight * 0.875f + 0.5f));
			hoTiP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			publisher_title.setLayoutParams(hoTiP);
			publisher_title.setText(publisherName);
			publisher_title.setSingleLine();
			publisher_title.setTextSize(textSizedp - 3f);

			proLayout = (RelativeLayout) this
					.findViewById(R.id.publisher_progresslayout);
			// Fills the screen below the title bar. The BELOW rule finds the title by the id set
			// on it earlier, so that setId has to run first.
			proLayout.setId(ID_PROL);
			RelativeLayout.LayoutParams gridProLP = new RelativeLayout.LayoutParams(
					-1, -1);
			gridProLP.addRule(RelativeLayout.BELOW, ID_PUBLISHERTITLELAYOUT);
			proLayout.setLayoutParams(gridProLP);
			proLayout.setGravity(Gravity.CENTER);

			subPro = (ProgressWheel) proLayout.findViewById(R.id.progressBar1);
			// The wheel keeps spinning until setProgressVisble hides it.
			subPro.spin();// 开始动画

			MyLog.d("classBook", "from=" + from);
			if ("bookdetail".equals(from)) {
				// Local-only path: no refresh actions run. It reads the modules already stored for
				// this publisher and builds the page synchronously on the main thread.
				dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
						+ "/data/ebook2.data");
				// moduleMark =出版社ID
				String sql = "select _ID,_ModuleName,_ModuleType,_ModuleStatus,_ModulePicID FROM  T_Module where _ModuleMark="
						+ Integer.parseInt(publisherId.trim());
				mData = dbFactory.queryList(sql);
				// Each row overwrites moduleID, moduleType and moduleStatus, so newData and
				// moduleBookID keep the last matching module. For example, rows of type 0, 1, 0
				// leave newData from the third row and moduleBookID from the second.
				for (int k = 0; k < mData.size(); k++) {
					Map<String, Object> map = mData.get(k);
					moduleID = Integer.parseInt(map.get("_ID").toString());
					moduleType = Integer.parseInt(map.get("_MODULETYPE")
							.toString());
					moduleStatus = Integer.parseInt(map.get("_MODULESTATUS")
							.toString());
					// 判断状态是否可用，0 ：可用
					if (moduleType == 0 && moduleStatus == 0) {
						String picsql = "select _ID,_PicID FROM  T_New where _ModuleID='"
								+ moduleID + "'";
						newData = dbFactory.queryList(picsql);
					}
					// 判断是否有推荐图书
					if (moduleType == 1) {
						moduleBookID = moduleID;
					}
				}
				// Closed before setProgressVisble, which opens its own connection.
				dbFactory.close();
				setProgressVisble();
			} else {
				reFreshMethWiFi();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean notHave = false;
	/**
	 * * 判断wifi是否有效，有效再下载，无效则不下载
	 */
	private void reFreshMethWiFi() {

		boolean isWifiActiv = this.isWiFiActive();

		// Without Wi-Fi the page is built at once from whatever the local database already holds.
		if (isWifiActiv) {
			refreshMeth();
		} else {
			setProgressVisble();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("TAB", 555);
		// With FLAG_ACTIVITY_CLEAR_TOP, if MyTabController is already in the task, the activities
		// above it are finished instead of stacking another copy on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(getApplicationContext(), MyTabController.class);
		startActivity(intent);
		finish();
		// overridePendingTransition takes effect only when called right after startActivity or
		// finish, which is why it comes last.
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleanup runs after the superclass teardown. It cancels the running task first, so its
		// results never reach these views.
		clearGarbage();
		System.gc();
		try {
			finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Null unless a dialog was opened and not cleared. The poster path resets it to null right
		// after starting the detail screen.
		if (rankDialog != null) {
			rankDialog.dismiss();
		}
	}

	/**
	 * Runs from onDestroy. Every field is nulled after it is cleared, so a
	 * second run does nothing.
	 */
	private void clearGarbage() {
		try {
			if (asyncTask != null) {
				// Cancel with interrupt, so a running refresh does not call setProgressVisble on
				// views of a destroyed activity. onPostExecute is not delivered after cancel.
				asyncTask.cancel(true);
			}
			asyncTask = null;
			// Runs before the BitmapCache is cleared below. It recycles only the poster bitmaps
			// decoded into dateCache, not the default picture held by BitmapCache.
			releaseBitmap();

			if (commonAdapter != null) {
				commonAdapter.destory();
				commonAdapter = null;
			}
			publisher_list = null;
			if (mData != null) {
				mData.clear();
			}
			mData = null;

			if (newData != null) {
				newData.clear();
			}
			newData = null;

			// 清除缓存中不用的图片
			if (cache != null) {
				cache.clearCache();
			}

			if (listShop != null) {
				listShop.clear();
			}
			listShop = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Book rows shown in the list: at most 10 from setProgressVisble, then every row for the
	 * module after each load-more, which replaces the list. List click handlers index into it by
	 * position.
	 */
	private List<Map<String, Object>> listShop = null;

	/**
	 * One field shared by onCreate, the poster click handler, setProgressVisble and both
	 * background tasks. Each path opens a fresh DBFactory into it and closes it when done.
	 */
	private DBFactory dbFactory = null;
	private HomeListForScrollAdapter commonAdapter;
	private HomeListViewCust publisher_list;
	private List<Map<String, Object>> mData;
	/**
	 * Poster rows (_ID, _PicID) from T_New for the last active type-0 module. While null or empty,
	 * the gallery falls back to defPic.
	 */
	private List<Map<String, Object>> newData;

	boolean mOnTouch = false;

	private FlowIndicator mMyView;
	int mPosition = 0;

	/**
	 * Builds the page from the state left by onCreate or refreshMeth. It touches views, so it must
	 * run on the main thread; onCreate calls it directly and refreshMeth calls it from
	 * onPostExecute. It expects subPro and proLayout to have been found in onCreate.
	 */
	protected void setProgressVisble() {
		subPro.setVisibility(View.GONE);

		// Created before publisher_adversgallery is assigned, so releaseBitmap can rely on the map
		// existing whenever the gallery is set.
		dateCache = new HashMap<Integer, Bitmap>();
		ScrollView publisher_listscroll = (ScrollView) proLayout
				.findViewById(R.id.publisher_listscroll);
		RelativeLayout.LayoutParams publisher_scrolLP = new RelativeLayout.LayoutParams(
				-1, -2);
		publisher_listscroll.setLayoutParams(publisher_scrolLP);
		LinearLayout publisherscrollinearla = (LinearLayout) publisher_listscroll
				.findViewById(R.id.publisherscrollinearla);
		publisherscrollinearla.setGravity(Gravity.CENTER_HORIZONTAL);
		RelativeLayout publisher_gallerylayout = (RelativeLayout) publisherscrollinearla
				.findViewById(R.id.publisher_gallerylayout);
		LinearLayout.LayoutParams publisher_galleryLP = new LinearLayout.LayoutParams(
				-1, (int) (ShowConstant.displayHeight * 0.25f + 0.5f));
		publisher_galleryLP.bottomMargin = 1;
		publisher_gallerylayout.setLayoutParams(publisher_galleryLP);
		MyAdapter adap;
		publisher_adversgallery = (GarGallery) this
				.findViewById(R.id.publisher_adversgallery);
		// 设置Gallery的 Id
		publisher_adversgallery.setId(ID_GALL);

		RelativeLayout.LayoutParams publisher_adverstP = new RelativeLayout.LayoutParams(
				-1, (int) (ShowConstant.displayHeight * 0.25f + 0.5f));
		publisher_adverstP.bottomMargin = 1;
		publisher_adversgallery.setGravity(Gravity.CENTER);
		publisher_adversgallery.setSpacing(0);
		publisher_adversgallery.setLayoutParams(publisher_adverstP);

		// 添加myView
		mMyView = (FlowIndicator) publisher_gallerylayout
				.findViewById(R.id.myView);
		RelativeLayout.LayoutParams myViewP = new RelativeLayout.LayoutParams(
				-1, -2);
		myViewP.addRule(RelativeLayout.ALIGN_BOTTOM, ID_GALL);
		myViewP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// A bottom margin of 3% of the width lifts the indicator off the gallery's lower edge: a
		// width of 480 gives 14.4 + 0.5, cast to 14.
		myViewP.setMargins(0, 0, 0, (int) (ShowConstant.displayWidth * 0.03f
				+ 0.5f));
		// Poster taps are handled only when real poster rows exist; the defPic fallback has no
		// click listener.
		if (newData != null && newData.size() != 0) {
			adap = new MyAdapter(getApplicationContext(), newData);
			publisher_adversgallery
					.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
									+ "/data/ebook2.data");
							dbFactory.DebugAble = true;

							// Positions wrap modulo the poster count, as in getView: position 7
							// with 3 posters selects row 1.
							int pos = arg2 % newData.size();
							String id = newData.get(pos).get("_ID").toString();
							String sql = "Select _BookID,_URL from T_New where _ID = '"
									+ id + "'";

							try {
								Map<String, Object> map = dbFactory
										.queryMap(sql);

								// A non-empty _URL wins and opens through ACTION_VIEW. _BOOKID is
								// tried only when _URL is empty; if both are empty, the tap does
								// nothing.
								if (!map.get("_URL").toString().equals("")) {
									String url = map.get("_URL").toString();
									Uri uri = Uri.parse(url);
									Intent it = new Intent(Intent.ACTION_VIEW,
											uri);
									startActivity(it);
								} else if (!map.get("_BOOKID").toString()
										.equals("")) {
									String bookID = map.get("_BOOKID")
											.toString();

									// 查询单本书
									QueryOneBookAction oneBookAction = new QueryOneBookAction(
											getApplicationContext());
									Bundle bundlex = new Bundle();
									bundlex.putInt("_BookID", Integer
											.parseInt(bookID));
									// QueryOneBookAction runs before the local T_Home_Data lookup,
									// which reads whatever row is present afterwards. If no row is
									// found, there is no navigation.
									oneBookAction.doAction(bundlex);

									String querySubBook = "Select _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,_NewOrOldInWeek,"
											+ "_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,"
											+ "_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,_BookInfoIntroduceContent,_ReaderId,typeid "
											+ "from T_Home_Data where _ID='"
											+ bookID + "' Order By  _SortID desc";
									// Cast so the row can go into the Bundle with putSerializable.
									// Any other Map type throws ClassCastException, which the
									// catch below prints after closing the connection.
									HashMap<String, Object> oneBookData = (HashMap) dbFactory
											.queryMap(querySubBook);
									if (!oneBookData.isEmpty()) {
										rankDialog = showProgressDialog("正在为您准备数据...");
										Bundle bundle = new Bundle();
										bundle.putString("isSendData", "1");
										bundle.putString("_ID", publisherId);
										bundle.putString("_PublisherName",
												publisherName);
										bundle.putSerializable("map",
												oneBookData);
										bundle.putSerializable("activityName",
												EbookPublisherActivity.class);

										startActivityProcess(
												BookDetailActivity.class,
												bundle);
										// Cleared after the detail screen starts and this activity
										// finishes, so onStop finds no dialog to dismiss.
										rankDialog = null;
										finish();
										overridePendingTransition(
												R.anim.push_left_in,
												R.anim.stay_here);
									}
								}
								// Closed here on success; the catch closes it and nulls it on
								// failure.
								dbFactory.close();
							} catch (Exception e) {
								if (dbFactory != null) {
									dbFactory.close();
									dbFactory = null;
								}
								e.printStackTrace();
							}
						}
					});

		} else {
			// Array mode: getCount returns defPic.length, which is 1 here.
			adap = new MyAdapter(getApplicationContext(), defPic);
		}

		// 在布局中添加
		mMyView.setCount(adap.getCount());
		mMyView.setLayoutParams(myViewP);

		publisher_adversgallery.setAdapter(adap);

		publisher_adversgallery
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Gallery positions stay below getCount, so they fall inside the
						// indicator's range without wrapping.
						mMyView.setSeletion(arg2);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		try {
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			dbFactory.DebugAble = true;
			// 取图书信息
			String sqlShop = "Select distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,_NewOrOldInWeek,";
			sqlShop += "_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,";
			sqlShop += "_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,";
			sqlShop += "_BookInfoIntroduceContent ";
			sqlShop += "From T_Home_Data ";
			// Only the first 10 rows, with no ORDER BY; the load-more query sorts by _SortID desc
			// instead. moduleBookID stays 0 when no type-1 module was seen, so the query then asks
			// for typeid '0'.
			sqlShop += "where typeid='" + moduleBookID + "' limit 10 ";

			listShop = dbFactory.queryList(sqlShop);

			dbFactory.close();
			dbFactory = null;

			// The book list needs Wi-Fi even though its rows come from the local database. Without
			// Wi-Fi, a placeholder image is added instead.
			if (isWiFiActive()) {
				if (listShop != null && listShop.size() > 0) {

					publisher_list = new HomeListViewCust(
							getApplicationContext());
					publisher_list.setOrientation(LinearLayout.VERTICAL);
					publisherscrollinearla.addView(publisher_list);
					// 监听listview 事件
					publisher_list.setOnclickLinstener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// The tapped view's id is read as its row index; the bound check
							// ignores ids past the end of listShop.
							int position = v.getId();
							if (position < listShop.size()) {
								rankDialog = showProgressDialog("正在为您准备数据...");
								@SuppressWarnings("unchecked")
								HashMap<String, Object> map = (HashMap) listShop
										.get(position);
								Bundle bundle = new Bundle();
								bundle.putString("isSendData", "1");
								bundle.putString("_ID", publisherId);
								bundle.putString("_PublisherName", publisherName);
								bundle.putSerializable("map", map);
								bundle.putSerializable("activityName",
										EbookPublisherActivity.class);
								startActivityProcess(BookDetailActivity.class,
										bundle);
								overridePendingTransition(R.anim.push_left_in,
										R.anim.stay_here);
							}
						}
					});

					// 创建ListAdapter适配器
					commonAdapter = new HomeListForScrollAdapter(this, 0,
							listShop, R.layout.publisher_list_item,
							new String[] { "_ID", "_NAME", "_AUTHOR",
									"_BOOKINFOINTRODUCECONTENT" },
							new int[] { R.id.item_book_pic,
									R.id.item_book_name, R.id.item_book_author,
									R.id.item_book_publisher },
							ShowConstant.displayWidth,
							ShowConstant.displayHeight, face, 5);
					publisher_list.setAdapter(commonAdapter);

					final ImageView publisher_more = new ImageView(
							getApplicationContext());
					publisherscrollinearla.addView(publisher_more);
					publisher_more.setImageResource(R.drawable.read_more);
					publisher_more
							.setBackgroundResource(R.drawable.button_press_blue);
					LinearLayout.LayoutParams publisher_subjectP = new LinearLayout.LayoutParams(
							(int) (ShowConstant.displayWidth * 0.8),
							(int) (ShowConstant.displayWidth * 0.12));
					publisher_subjectP.setMargins(0, (int) (ShowConstant.displayWidth * 0.0312), 0,
							(int) (ShowConstant.displayWidth * 0.0312));
					publisher_more.setLayoutParams(publisher_subjectP);

					// The button shows only when the row count is a non-zero multiple of 10. The
					// first query is capped at 10, so it appears only when exactly 10 rows came
					// back: 10 rows shows it, while 7 rows (7 % 10 = 7) hide it.
					if (listShop.size() == 0) {
						publisher_more.setVisibility(View.GONE);
					}else if(listShop.size()%10!=0){
						publisher_more.setVisibility(View.GONE);
					}else {
						publisher_more.setVisibility(View.VISIBLE);
					}

					publisher_more.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								rankDialog = showProgressDialog("正在为您准备数据...");
								// Stays disabled until onPostExecute re-enables it, so repeated
								// taps cannot start overlapping loads.
								publisher_more.setClickable(false);
								AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(Void... params) {

										// Runs off the main thread. It writes listShop, notHave
										// and dbFactory, which onPostExecute then reads on the
										// main thread.
										try {
											dbFactory = new DBFactory(
													SDCardUtil.APP_FORDER_PATH
															+ "/data/ebook2.data");
											dbFactory.DebugAble = true;

											// 取最小的SortID
											String sql = "select typeid,min(_SortID) AS SORT  from T_Home_Data where typeid = "
													+ moduleBookID;

											List<Map<String, Object>> list = dbFactory
													.queryList(sql);

											for (int i = 0; i < list.size(); i++) {
												// 取SortID
												int sortID = Integer
														.parseInt(list.get(i)
																.get("SORT")
																.toString());
												// 封装取图书
												QueryBookAction queryAction = new QueryBookAction(
														getBaseContext());
												Bundle reqSubBook = new Bundle();
												reqSubBook.putInt("_ID",
														moduleBookID);
												reqSubBook.putInt("_nextStartID",
														sortID);

												ActionResult result = queryAction
														.doAction(reqSubBook);
												// A non-zero result is not handled; the local rows
												// are reloaded regardless.
												if (result.returnCode == 0) {
													MyLog.d("MyLog", "图书分类");
												}
											}
											// Counted before the reload, to tell whether the
											// action added a full page of 10.
											int beforeLoad = listShop.size();
											String sql1 = "Select  distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,_NewOrOldInWeek,";
											sql1 += "_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,";
											sql1 += "_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,";
											sql1 += "_BookInfoIntroduceContent ";
											sql1 += "From T_Home_Data ";
											sql1 += "where typeid='"
													+ moduleBookID
													+ "'  "
													+ " Order  By  _SortID desc";
											listShop = dbFactory
													.queryList(sql1);
											// Fewer than 10 new rows ends paging: 10 before and 17
											// after gives 17 < 20, so notHave is set, while 10 and
											// 20 leave it false. Nothing in this class sets it
											// back to false.
											if (listShop.size() < beforeLoad + 10) {
												notHave = true;
											}

											MyLog.d("MyLog", "listShop = "
													+ String.valueOf(listShop)
													+ " listShop.SIZE "
													+ listShop.size());
											MyLog.d("MyLog", " listShop.SIZE "
													+ listShop.size());
											dbFactory.close();
											dbFactory = null;
										} catch (Exception e) {
											e.printStackTrace();
											if (dbFactory != null) {
												dbFactory.close();
											}
										}

										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										// On failure listShop keeps its earlier rows, so the list
										// is rebuilt from them and the button is re-enabled all
										// the same.
										rankDialog.dismiss();
										if (commonAdapter != null) {
											publisher_list.removeAllViews();
											commonAdapter = null;
										}
										publisher_more.setClickable(true);
										if (notHave) {
											publisher_more
													.setVisibility(View.GONE);
											Toast.makeText(
													getApplicationContext(),
													"数据已加载至最后",
													Toast.LENGTH_LONG).show();
										}

										// 创建ListAdapter适配器
										commonAdapter = new HomeListForScrollAdapter(
												getApplicationContext(), 0,
												listShop,
												R.layout.publisher_list_item,
												new String[] { "_ID", "_NAME",
														"_AUTHOR",
														"_BOOKINFOINTRODUCECONTENT" },
												new int[] { R.id.item_book_pic,
														R.id.item_book_name,
														R.id.item_book_author,
														R.id.item_book_publisher },
												ShowConstant.displayWidth,
												ShowConstant.displayHeight,
												face, 5);
										publisher_list
												.setAdapter(commonAdapter);
									}
								};
								// Stored so clearGarbage can cancel it; this replaces any
								// reference to the earlier refresh task.
								asyncTask = task;
								task.execute();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} else {
					// No book rows: a placeholder 47.5% of the width by 33.875% of the height,
					// 3.75% of the height below the gallery.
					ImageView AccountSubtitle = new ImageView(
							getApplicationContext());
					AccountSubtitle
							.setBackgroundResource(R.drawable.alter_nobook);
					publisherscrollinearla.addView(AccountSubtitle);
					LinearLayout.LayoutParams accountRecordP = new LinearLayout.LayoutParams(
							(int) (ShowConstant.displayWidth * 0.475f + 0.5f),
							(int) (ShowConstant.displayHeight * 0.33875f + 0.5f));
					accountRecordP.gravity = Gravity.CENTER;
					accountRecordP.setMargins(0,
							(int) (ShowConstant.displayHeight * 0.0375f + 0.5f),
							0, 0);
					AccountSubtitle.setLayoutParams(accountRecordP);
				}
			} else {
				ImageView AccountSubtitle = new ImageView(
						getApplicationContext());
				AccountSubtitle.setBackgroundResource(R.drawable.alter);
				publisherscrollinearla.addView(AccountSubtitle);
				LinearLayout.LayoutParams accountRecordP = new LinearLayout.LayoutParams(
						(int) (ShowConstant.displayHeight * 0.3169),
						(int) (ShowConstant.displayHeight * 0.176));
				accountRecordP.gravity = Gravity.CENTER;
				accountRecordP.setMargins(0,
						(int) (ShowConstant.displayHeight * 0.0375f + 0.5f),
						0, 0);
				AccountSubtitle.setLayoutParams(accountRecordP);
			}

		} catch (Exception e) {
			// On a database failure the connection is closed, and the scroll view below is still
			// made visible.
			if (dbFactory != null) {
				dbFactory.close();
				dbFactory = null;
			}
			e.printStackTrace();
		}
		// Reached even after a caught failure, so the page shows whatever was built.
		publisher_listscroll.setVisibility(View.VISIBLE);

	}

	/**
	 * Written by the module loops in onCreate and refreshMeth. moduleBookID holds the id of the
	 * last type-1 module, drives every book query, and stays 0 if there is none.
	 */
	private int moduleID;
	private int moduleType;
	private int moduleStatus;
	private int moduleBookID;

	/**
	 * Background refresh: PressChildAction updates the publisher's modules. Then each active
	 * type-0 module downloads its posters and each type-1 module fetches its first books, followed
	 * by the same local reads as the bookdetail path. Failed action results are only logged.
	 */
	private void refreshMeth() {
		asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// Action 刷新出版社子栏目
					PressChildAction childAction = new PressChildAction(
							getBaseContext());
					Bundle bd = new Bundle();
					// A non-numeric publisherId throws here before any action runs. The catch
					// returns normally, so onPostExecute still builds the page from local rows.
					bd.putInt("publisherID", Integer.parseInt(publisherId));
					ActionResult result = childAction.doAction(bd);
					if (result.returnCode == 0) {
					} else {
						MyLog.i("wwww", "出版社子栏目加载失败...");
					}

					dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
							+ "/data/ebook2.data");
					dbFactory.DebugAble = true;

					// 取子栏目信息
					// moduleMark =出版社ID
					String sql = "select _ID,_ModuleName,_ModuleType,_ModuleStatus,_ModulePicID FROM  T_Module where _ModuleMark="
							+ Integer.parseInt(publisherId.trim());
					mData = dbFactory.queryList(sql);

					for (int k = 0; k < mData.size(); k++) {
						Map<String, Object> map = mData.get(k);
						moduleID = Integer.parseInt(map.get("_ID").toString());
						moduleType = Integer.parseInt(map.get("_MODULETYPE")
								.toString());
						moduleStatus = Integer.parseInt(map.get("_MODULESTATUS")
								.toString());
						// 判断状态是否可用，0 ：可用
						if (moduleType == 0 && moduleStatus == 0) {
							PosterImageAction imageDownload = new PosterImageAction(
									getBaseContext());
							Bundle imBD = new Bundle();
							imBD.putInt("moduleID", moduleID);
							ActionResult imageResult = imageDownload
									.doAction(imBD);
							if (imageResult.returnCode == 0) {
							} else {
								MyLog.e(PosterImageAction.class.getName(),
										"下载轮转图片失败 "
												+ imageResult.returnMessage);
							}

							String picsql = "select _ID,_PicID FROM  T_New where _ModuleID='"
									+ moduleID + "'";

							newData = dbFactory.queryList(picsql);

						}
						// 判断是否有推荐图书
						if (moduleType == 1) {
							// 封装取图书
							QueryBookAction queryAction = new QueryBookAction(
									getBaseContext());
							Bundle bookAction = new Bundle();
							moduleBookID = moduleID;
							bookAction.putInt("_ID", moduleBookID);
							// Starts from 0 here, while load-more passes the smallest loaded
							// _SortID.
							bookAction.putInt("_nextStartID", 0);

							ActionResult bookresult = queryAction
									.doAction(bookAction);

							if (bookresult.returnCode == 0) {
								MyLog.d("MyLog", "图书分类");
							}
						}
					}

					dbFactory.close();
					dbFactory = null;
				} catch (Exception e) {
					if (dbFactory != null) {
						dbFactory.close();
						dbFactory = null;
					}
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					// Runs after doInBackground returns, including after a caught failure, so the
					// spinner always gives way to a page built from whatever rows exist locally.
					setProgressVisble();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		asyncTask.execute();
	}

	// 定义自己Adapter

	public class ViewHolder {
		ImageView gallitem;
	}

	/**
	 * Feeds the poster gallery either from poster rows or from defPic, chosen by the constructor.
	 * getCount returns the true count, and getView still wraps positions modulo the size.
	 */
	public class MyAdapter extends BaseAdapter {
		private List<Map<String, Object>> newData;
		public MyAdapter(Context context,
				List<Map<String, Object>> mDa) {
			this.newData = mDa;
			isArray = false;
		}
		private boolean isArray = false;
		
		/**
		 * In array mode every read goes to the outer defPic field, and newData stays null.
		 */
		public MyAdapter(Context context,
				int[] dpic) {
			isArray = true;
		}

		@Override
		public int getCount() {
			return isArray ? defPic.length : newData.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Items are identified by position alone; getView reads the data itself.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView galitem = null;
			// A new ImageView is built on every call rather than reusing convertView.
			galitem = new ImageView(getApplicationContext());
			galitem.setAdjustViewBounds(false);
			galitem.setScaleType(ImageView.ScaleType.CENTER_CROP);
			galitem.setLayoutParams(new Gallery.LayoutParams((int) ShowConstant.displayWidth,
					((int) (ShowConstant.displayHeight * 0.24625f))));
			// FIT_XY, set last, replaces the CENTER_CROP above and stretches each poster to the
			// full screen width by 24.625% of the screen height.
			galitem.setScaleType(ImageView.ScaleType.FIT_XY);

			// 设置值
			if(isArray) {
				int i = position % defPic.length;
				// 从缓存里面取
				Bitmap tempBit = cache.getBitmap(defPic[i],getApplicationContext());
				galitem.setImageBitmap(tempBit);
				
			} else {
				if (newData != null) {
					if (newData.size() > 0) {
						int i = position % newData.size();
						String id = newData.get(i).get("_PICID").toString();
						// The cache is keyed by the wrapped index, so positions 0 and 3 with 3
						// posters share one decoded bitmap.
						Bitmap current = dateCache.get(i);
						if (current != null) {
							galitem.setImageBitmap(current);
						} else {
							// Null when the file is missing or cannot be decoded. The null is
							// stored too, and the next lookup reads it as a miss, so the decode is
							// retried on the next call.
							current = creadtBitmapFunction(id);
							galitem.setImageBitmap(current);
							dateCache.put(i, current);
							MyLog.i("wwwww", "adapter 中用到的id ==== " + id);
						}
					} else {
						// 这里的循环取的是数组
						int i = position % defPic.length;
						galitem.setImageResource(defPic[i]);
					}
				} else {
					// 这里的循环取的是数组
					int i = position % defPic.length;
					galitem.setImageResource(defPic[i]);
				}
			}
			return galitem;
		}
	}

	/**
	 * Recycles decoded posters. It runs only while publisher_adversgallery is set, and
	 * setProgressVisble creates dateCache before assigning it, so dateCache is not null here. Keys
	 * are wrapped indexes below newData.size(), which equals getCount, so the loop reaches every
	 * cached bitmap.
	 */
	private void releaseBitmap() {
		if (publisher_adversgallery != null) {
			for (int del = 0; del < publisher_adversgallery.getCount(); del++) {
				Bitmap delBitmap = dateCache.get(del);
				if (delBitmap != null && !delBitmap.isRecycled()) {
					MyLog.v(TAG, "release position:" + del);
					// Removed from the map before recycling, so a later getView decodes afresh
					// instead of showing a recycled bitmap.
					dateCache.remove(del);
					delBitmap.recycle();
				}
			}
			// Clearing the gallery makes any second call skip the
			// loop.
			publisher_adversgallery = null;
		}
	}

	/**
	 * Decodes the poster whose file name is the row's _PicID under img_guanggao in the app folder.
	 * Returns null if the file is absent or decoding fails; a FileNotFoundException is printed and
	 * also yields null.
	 */
	private Bitmap creadtBitmapFunction(String dataId) {
		String path = SDCardUtil.APP_FORDER_PATH + "/img_guanggao/" + dataId;
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = false;
		// inPurgeable lets the system reclaim the decoded pixel memory, and inTempStorage gives
		// the decoder a 12 × 1024 = 12288-byte scratch buffer.
		bfOptions.inPurgeable = true;
		bfOptions.inTempStorage = new byte[12 * 1024];

		File file = new File(path);

		Bitmap bmp = null;
		if (file.exists()) { // 创建Bitmap
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(file);
				bmp = BitmapFactory.decodeStream(
						new FlushedInputStream(fs),
						null, bfOptions);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				// The finally block closes the stream after success and after failure alike.
				if (fs != null) {
					try {
						fs.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bmp;
	}
}
