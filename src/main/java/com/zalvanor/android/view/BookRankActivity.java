/*
 * Shows a ranked book list that switches between a free ranking and a paid ranking through two
 * image toggles. onCreate reads the signed-in reader, builds the header and a spinner, and starts
 * a background load of the free ranking. Each background task calls HomeDataSubBookAction, and on
 * return code 0 reads T_Home_Data rows whose marker column matches, ordered by _RankSortID
 * descending. onPostExecute passes the rows to setProgressVisble, which hides the spinner and
 * shows a list or a placeholder image. A toggle click first reads the local database through
 * getBook or getFreeBook, and starts a network load only when no rows come back. The methods share
 * rankBookListMap, dbFactory, mAsynTask and mCurrentType.
 */
package com.zalvanor.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.HomeDataSubBookAction;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.app.ebookreader.BookDetailActivity;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图书排行
 */
public class BookRankActivity extends EbookActivity implements OnClickListener {
	public String KEY_RETURN_ACTIVITY_CLASS = "";
	/**
	 * View id given to the back button in initView in place of its layout id.
	 */
	private int ID_RALEBT = 2;
	/**
	 * Id given to the progress container at runtime; the proLayout field keeps the reference after
	 * the id changes.
	 */
	private static final int ID_PROL = 449;
	/**
	 * Id given to the offline placeholder image built in setProgressVisble.
	 */
	private int ID_ALTERIMAGE = 100;
	private AsyncTask<Void, Void, Void> mAsynTask;

	/**
	 * Signed-in reader whose userId and userPwd go into every request bundle.
	 */
	private Reader reader = null;
	/**
	 * Used both by the background tasks and by the UI-thread local reads. Each use opens a new
	 * instance on ebook2.data and closes it, and the catch blocks and onDestroy close it if it is
	 * still set.
	 */
	private DBFactory dbFactory = null;
	private SDCardUtil sdu = null;
	private ListView rankBook;
	/**
	 * Result of the most recent query, from either ranking. The item click guard checks positions
	 * against its size.
	 */
	private List<Map<String, Object>> rankBookListMap;
	private ProgressWheel subPro;
	private LinearLayout listLayout;
	private RelativeLayout proLayout;
	private HomeListForScrollAdapter mRankAdapter;
	/**
	 * Value matched against the _PaiHang column to select paid-ranking rows.
	 */
	private final String PAIHANGMARK = "_PAIHANG";
	/**
	 * Value matched against the _FreePaiHang column to select free-ranking rows.
	 */
	private final String FREEPAIHANGMARK = "_FREEPAIHANG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_book_rank);
		// If the reader lookup or view setup throws, the rest of this block is skipped and no load
		// starts.
		try {
			sdu = new SDCardUtil();
			reader = sdu.getLatestLoginReader();
			initView();
			// The free ranking loads first, which matches the initial mCurrentType of 0.
			reFreshFreeMeth();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化页面
	 */
	private void initView() {

		RelativeLayout rank_title_layout = (RelativeLayout) findViewById(R.id.rank_title_layout);
		// Height is 8.75% of screen height, and adding 0.5 rounds to the nearest pixel instead of
		// truncating. For example, 854 gives 74.725 + 0.5, which becomes 75 where plain truncation
		// would give 74.
		RelativeLayout.LayoutParams rank_titleLP = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
		rank_titleLP.bottomMargin = 1;
		rank_title_layout.setLayoutParams(rank_titleLP);

		MyButton returnBack = (MyButton) (findViewById(R.id.rank_left_btn));
		returnBack.setId(ID_RALEBT);
		// The button is 22% of screen width, so a width of 480 gives 105.6, truncated to 105.
		RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.22f),
				(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
		l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
		returnBack.setLayoutParams(l_shouye);
		returnBack.setPadding(
				(int) (ShowConstant.displayWidth * 0.03f), 0, 0,
				0);
		returnBack.setText("推荐");
		returnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Kept in booRanDialog so that onStop can dismiss it after the navigation.
				booRanDialog = showProgressDialog("正在准备数据...");
				Bundle bundle = new Bundle();
				// This bundle is the same one onBackPressed sends, so the button and the system
				// back key lead to the same place.
				bundle.putInt("TAB", 333);
				startActivityProcess(MyTabController.class, bundle);
				overridePendingTransition(R.anim.stay_here,
						R.anim.slide_out_right);
			}
		});

		TextView rank_title = (TextView) findViewById(R.id.rank_title);
		// The title takes about two thirds of the width, centred between the side buttons.
		RelativeLayout.LayoutParams raTiP = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.666666f + 0.5f),
				(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
		raTiP.addRule(RelativeLayout.CENTER_IN_PARENT);
		rank_title.setLayoutParams(raTiP);
		rank_title.setText("书籍排行");
		rank_title.setTextSize(mTextSizedp);

		RelativeLayout payOrFreeLayout = (RelativeLayout) findViewById(R.id.bookrank_freepay_layout);
		payOrFreeLayout.setPadding(0, (int) (ShowConstant.displayHeight * 0.0088), 0,
				(int) (ShowConstant.displayHeight * 0.0088));

		ImageView bookrank_free = (ImageView) findViewById(R.id.bookrank_free);
		// Both toggles take width and height from screen width, so their shape does not depend on
		// screen height. A width of 480 gives 136 by 43.
		bookrank_free.getLayoutParams().width = (int) (ShowConstant.displayWidth * 0.2843);
		bookrank_free.getLayoutParams().height = (int) (ShowConstant.displayWidth * 0.0906);
		// Both toggles route to onClick(View), which tells them apart by view id.
		bookrank_free.setOnClickListener(this);

		ImageView bookrank_pay = (ImageView) findViewById(R.id.bookrank_pay);
		bookrank_pay.getLayoutParams().width = (int) (ShowConstant.displayWidth * 0.2843);
		bookrank_pay.getLayoutParams().height = (int) (ShowConstant.displayWidth * 0.0906);
		bookrank_pay.setOnClickListener(this);

		proLayout = (RelativeLayout) findViewById(R.id.rank_progresslayout);
		proLayout.setId(ID_PROL);
		subPro = (ProgressWheel) proLayout.findViewById(R.id.progressBar1);
		// Spinning starts right away because a load is started as soon as initView returns.
		subPro.spin();

		// The container is built in code inside proLayout and stays hidden until setProgressVisble
		// fills it.
		listLayout = new LinearLayout(getApplicationContext());
		android.widget.LinearLayout.LayoutParams ReLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.setLayoutParams(ReLP);
		proLayout.addView(listLayout);
		listLayout.setVisibility(View.GONE);
		subPro.setVisibility(View.VISIBLE);

	}

	/**
	 * Nothing is reloaded on resume. Data refreshes only in onCreate and on toggle clicks.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 加载排行数据
	 */
	public void reFreshMeth() {
		// Each call replaces mAsynTask. onClick cancels the previous load before starting another,
		// and onDestroy cancels the current one.
		mAsynTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					MyLog.i("wwww", "IntentService is onHandlerIntent...");
					HomeDataSubBookAction action = new HomeDataSubBookAction(
							getApplicationContext());
					MyLog.i("wwww", "排行数据加载...");
					Bundle reqSubBook = new Bundle();
					reqSubBook.putString("userId",
							reader.userId);
					reqSubBook.putString("userPassword",
							reader.userPwd);
					ActionResult bookResult = action.doSortAction(reqSubBook,
							20, 0);

					// On a nonzero code, rankBookListMap keeps its earlier value, possibly null,
					// and onPostExecute still renders that value.
					if (bookResult.returnCode != 0) {
						MyLog.e(HomeDataSubBookAction.class.getName(),
								"获取图书信息失败 " + bookResult.returnMessage);
					} else {
						dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
								+ "/data/ebook2.data");
						// Grouping by _ID collapses repeated rows for the same book into one, and
						// rows are ordered by _RankSortID from highest to lowest.
						String queryShowBook = "Select * from T_Home_Data where _PaiHang = '"
								+ PAIHANGMARK + "' group by _ID Order By _RankSortID desc";
						rankBookListMap = dbFactory
								.queryList(queryShowBook);
						dbFactory.close();
					}

					// 记录上次刷新的时间
					SharedPreferences sp = getSharedPreferences(
							"reFreshTimeSP",
							Context.MODE_APPEND);
					SharedPreferences.Editor edit = sp.edit();
					edit.putLong("reFreshTime_bookrank",
							System.currentTimeMillis());
					edit.commit();
				} catch (Exception e) {
					// Closes and clears the connection so that onDestroy does not close it a
					// second time.
					if (dbFactory != null) {
						dbFactory.close();
						dbFactory = null;
					}
					e.printStackTrace();
				}
				return null;
			}

			// Runs on the main thread. AsyncTask does not call it once the task has been
			// cancelled, so a load cancelled in onClick does not render.
			@Override
			protected void onPostExecute(Void result) {
				MyLog.i("wwww", "出版社图信息加载完成");
				try {
					setProgressVisble(rankBookListMap);
					proLayout.invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * 加载免费排行数据
	 */
	public void reFreshFreeMeth() {
		// Same flow as reFreshMeth, except it calls doFreeBookAction, filters on _FreePaiHang and
		// records no refresh time.
		mAsynTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					MyLog.i("wwww", "IntentService is onHandlerIntent...");
					HomeDataSubBookAction action = new HomeDataSubBookAction(
							getApplicationContext());
					MyLog.i("wwww", "排行数据加载...");
					Bundle reqSubBook = new Bundle();
					reqSubBook.putString("userId",
							reader.userId);
					reqSubBook.putString("userPassword",
							reader.userPwd);
					ActionResult bookResult = action.doFreeBookAction(reqSubBook,
							20, 0);

					if (bookResult.returnCode != 0) {
						MyLog.e(HomeDataSubBookAction.class.getName(),
								"获取图书信息失败 " + bookResult.returnMessage);
					} else {
						dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
								+ "/data/ebook2.data");
						String queryShowBook = "Select * from T_Home_Data where _FreePaiHang = '"
								+ FREEPAIHANGMARK
								+ "' group by _ID Order By _RankSortID desc";
						rankBookListMap = dbFactory
								.queryList(queryShowBook);
						dbFactory.close();
					}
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
				MyLog.i("wwww", "出版社图信息加载完成");
				try {
					setProgressVisble(rankBookListMap);
					proLayout.invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Chooses the display from the connection state and the rows. With WiFi and rows it shows a
	 * clickable list. With WiFi but null or empty rows it shows the no-book image. Without WiFi it
	 * shows the alter image whatever the data.
	 */
	protected void setProgressVisble(final List<Map<String, Object>> fieldList) {
		subPro.setVisibility(View.GONE);
		// Clearing first means a repeated call replaces the earlier content instead of stacking
		// under it.
		listLayout.removeAllViews();
		if (isWiFiActive()) {
			if (fieldList != null && fieldList.size() > 0) {
				// Matched to alToed by index: _ID fills the picture, _NAME the name, _AUTHOR the
				// author, and the intro text fills the publisher view.
				String[] alFromed = new String[] { "_ID", "_NAME", "_AUTHOR",
						"_BOOKINFOINTRODUCECONTENT" };
				int[] alToed = new int[] { R.id.item_book_pic,
						R.id.item_book_name, R.id.item_book_author,
						R.id.item_book_publisher };
				// 如果图书集合不为空
				if (!fieldList.isEmpty()) {
					rankBook = new ListView(BookRankActivity.this);
					rankBook.setCacheColorHint(Color.WHITE);
					rankBook.setFadingEdgeLength(0);
					rankBook.setDivider(getResources().getDrawable(
							R.drawable.listviewlinecolor));
					rankBook.setDividerHeight(1);
					RelativeLayout.LayoutParams rankBookListP = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rankBook.setLayoutParams(rankBookListP);
					listLayout.addView(rankBook);
					listLayout.setGravity(Gravity.TOP);
					mRankAdapter = new HomeListForScrollAdapter(
							BookRankActivity.this, 0, fieldList,
							R.layout.publisher_list_item, alFromed, alToed,
							ShowConstant.displayWidth, ShowConstant.displayHeight, null,
							5);
					rankBook.setAdapter(mRankAdapter);
					// 给ListView添加点击监听器
					rankBook.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Click handling checks the position against rankBookListMap but reads
							// the row from fieldList, the list this adapter was built with.
							if (position < rankBookListMap.size()) {
								booRanDialog = showProgressDialog("正在加载数据...");
								// 把消息传入到目标Activity
								Bundle bundle = new Bundle();
								// 把Map传过去
								bundle.putSerializable("map",
										(HashMap<String, Object>) (fieldList
												.get(position)));
								bundle.putSerializable("activityName",
										BookRankActivity.class);
								Intent intent = new Intent();
								intent.putExtras(bundle);
								intent.setClass(getApplicationContext(),
										BookDetailActivity.class);
								startActivity(intent);
								overridePendingTransition(R.anim.push_left_in,
										R.anim.stay_here);
							}
						}
					});

					rankBook.setVisibility(View.VISIBLE);
				} else {// 如果集合为空
					ImageView alterImage = new ImageView(
							getApplicationContext());
					alterImage.setBackgroundResource(R.drawable.alter_nobook);
					listLayout.addView(alterImage);
					LinearLayout.LayoutParams alterImageP = new LinearLayout.LayoutParams(
							(int) (ShowConstant.displayHeight * 0.3169),
							(int) (ShowConstant.displayHeight * 0.176));
					alterImageP.gravity = Gravity.CENTER;
					alterImage.setLayoutParams(alterImageP);
				}
			} else {
				// The image size comes from screen height. For example, 800 gives 253 by 140 with
				// a top margin of 30 (30 + 0.5 truncated).
				listLayout.setGravity(Gravity.CENTER);
				ImageView alterImage = new ImageView(getApplicationContext());
				alterImage.setBackgroundResource(R.drawable.alter_nobook);
				listLayout.addView(alterImage);
				LinearLayout.LayoutParams alterImageP = new LinearLayout.LayoutParams(
						(int) (ShowConstant.displayHeight * 0.3169),
						(int) (ShowConstant.displayHeight * 0.176));
				alterImageP.gravity = Gravity.CENTER;
				alterImageP.setMargins(
						0,
						(int) (ShowConstant.displayHeight * 0.0375f + 0.5f),
						0, 0);
				alterImage.setLayoutParams(alterImageP);
			}
		} else {
			// The placeholder sits in a centred RelativeLayout so it stays centred inside the
			// vertical container.
			try {

				listLayout.setGravity(Gravity.CENTER);
				RelativeLayout re = new RelativeLayout(getApplicationContext());
				RelativeLayout.LayoutParams ReLP = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				ReLP.addRule(RelativeLayout.CENTER_IN_PARENT);
				re.setLayoutParams(ReLP);
				listLayout.addView(re);
				ImageView alterImage = new ImageView(getApplicationContext());
				alterImage.setId(ID_ALTERIMAGE);
				alterImage.setBackgroundResource(R.drawable.alter);
				RelativeLayout.LayoutParams alterImageP = new RelativeLayout.LayoutParams(
						(int) (ShowConstant.displayHeight * 0.3169),
						(int) (ShowConstant.displayHeight * 0.176));
				alterImageP.addRule(RelativeLayout.CENTER_HORIZONTAL);
				alterImageP.addRule(RelativeLayout.ABOVE);
				alterImage.setLayoutParams(alterImageP);
				re.addView(alterImage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The container is made visible at the end of every path, since each path leaves content
		// in it.
		listLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * super is not called, so back goes to the tab controller on TAB 333 instead of finishing
	 * normally.
	 */
	@Override
	public void onBackPressed() {

		Bundle bundle = new Bundle();
		bundle.putInt("TAB", 333);
		startActivityProcess(MyTabController.class, bundle);
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}

	/**
	 * Set by the back-button and item click handlers before navigating.
	 */
	private ProgressDialog booRanDialog = null;

	@Override
	protected void onStop() {
		super.onStop();
		// sdu is used only in onCreate, so it is released here.
		sdu = null;
		if (booRanDialog != null) {
			booRanDialog.dismiss();
			booRanDialog = null;
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		try {
			if (mAsynTask != null) {
				// Cancelling with interruption stops a pending load from reaching onPostExecute
				// once the activity is gone.
				mAsynTask.cancel(true);
				mAsynTask = null;
			}
			if (dbFactory != null) {
				dbFactory.close();
				dbFactory = null;
			}
			if (rankBook != null) {
				rankBook = null;
			}
			if (rankBookListMap != null) {
				// The shared list is cleared as well as dropped, since the adapter was built on
				// this same list.
				rankBookListMap.clear();
				rankBookListMap = null;
			}
			if (mRankAdapter != null) {
				mRankAdapter.destory();
				mRankAdapter = null;
			}
		} catch (Exception e) {
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
		}

	}

	/**
	 * Starts at 0, matching the free toggle and the first free load in onCreate.
	 */
	private int mCurrentType = 0; // 0 表示免费，1表示收费

	@Override
	public void onClick(View v) {
		// Tapping the toggle that is already active skips the image swap but still falls through
		// to a reload below.
		switch (v.getId()) {
			case R.id.bookrank_free:
				if (mCurrentType != 0) {
					ImageView free = (ImageView) findViewById(R.id.bookrank_free);
					free.setImageResource(R.drawable.bookrank_free_on);
					ImageView pay = (ImageView) findViewById(R.id.bookrank_pay);
					pay.setImageResource(R.drawable.bookrank_pay_off);
					mCurrentType = 0;
				}
				break;
			case R.id.bookrank_pay:
				if (mCurrentType != 1) {
					ImageView free = (ImageView) findViewById(R.id.bookrank_free);
					free.setImageResource(R.drawable.bookrank_free_off);
					ImageView pay = (ImageView) findViewById(R.id.bookrank_pay);
					pay.setImageResource(R.drawable.bookrank_pay_on);
					mCurrentType = 1;
				}
				break;
			default:
				break;
		}
		// Any running load is cancelled so that only the newly selected ranking renders.
		if (mAsynTask != null) {
			mAsynTask.cancel(true);
			mAsynTask = null;
		}
		// Returns to the loading state until the local read or the network load shows results.
		listLayout.setVisibility(View.GONE);
		subPro.setVisibility(View.VISIBLE);

		// 本地没有数据时才从网络加载
		if (mCurrentType == 1) {
			if (!getBook()) {
				reFreshMeth();
			}
		} else {
			if (!getFreeBook()) {
				reFreshFreeMeth();
			}
		}

	}

	/**
	 * 从本地库读取免费排行，有数据时显示并返回 true
	 */
	private boolean getFreeBook() {
		// Runs on the caller's thread. It renders and returns true only when rows exist; otherwise
		// it returns false and leaves the spinner up for the caller's network load. If the query
		// result is null, the size check throws and the catch returns false.
		boolean ret = false;
		try {
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			String queryShowBook = "Select * from T_Home_Data where _FreePaiHang = '"
					+ FREEPAIHANGMARK + "' group by _ID Order By _RankSortID desc";
			rankBookListMap = dbFactory
					.queryList(queryShowBook);
			dbFactory.close();

			if (rankBookListMap.size() > 0) {
				setProgressVisble(rankBookListMap);
			}

			if (rankBookListMap.size() > 0) {
				ret = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (dbFactory != null) {
				dbFactory.close();
			}
		}
		return ret;
	}

	/**
	 * 从本地库读取排行，有数据时显示并返回 true
	 */
	private boolean getBook() {
		// Same as getFreeBook but filtered on _PaiHang for the paid ranking.
		boolean ret = false;
		try {
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			String queryShowBook = "Select * from T_Home_Data where _PaiHang = '"
					+ PAIHANGMARK + "' group by _ID Order By _RankSortID desc";
			rankBookListMap = dbFactory
					.queryList(queryShowBook);
			dbFactory.close();

			if (rankBookListMap.size() > 0) {
				setProgressVisble(rankBookListMap);
			}

			if (rankBookListMap.size() > 0) {
				ret = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (dbFactory != null) {
				dbFactory.close();
			}
		}
		return ret;
	}

}
