/*
 * Runs a book search screen: it shows hot search words from the server, switches to the five most
 * recent searches while the user types, and shows matching books once a search starts. A Status
 * value decides what the single ListView holds and how item clicks and the delete icon act, and
 * setStatus swaps the adapter and records the new state. A search writes a timestamped row to
 * T_Home_Search, calls doSearchAction on a background AsyncTask, then reads T_Home_Data rows from
 * the local database file, ten more per tap on a footer button. Hot-word rows (_SearchTime 0) are
 * read at start and deleted in onPause.
 */
package com.zalvanor.android.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.HomeDataSubBookAction;
import com.zalvanor.android.adc32.HomeDataTotalAction;
import com.zalvanor.android.adc32.HomeSearchHotAction;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.app.ebookreader.BookDetailActivity;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchActivity extends EbookActivity implements View.OnClickListener
{
	/**
	 * Search term shared by the click handlers, history insert, network search and every result
	 * query; set from the edit box or from a tapped hot or history row.
	 */
	private String keyword;
	/**
	 * Set by the load-more background task when the database returned fewer rows than asked for,
	 * and read in its onPostExecute to hide the footer button.
	 */
	private boolean mNotHave;
	public static final String KEY_RETURN_ACTIVITY_CLASS = "";

	private LinearLayout mFootViewLayout;

	private ListView mSearchList;

	private EditText mEdview_title;

	private TextView textAlert;

	/**
	 * E_HOT shows server hot words, E_HISTORY the latest stored searches, E_RESULT matching books;
	 * onItemClick and the delete icon branch on it.
	 */
	private enum Status
	{
		E_HOT, E_HISTORY, E_RESULT
	}

	// 页面当前的状态，当前是热搜、历史、结果中的哪种状态
	private Status mCurrentStatus;

	private ProgressDialog mLoadDialog;

	/**
	 * Base text size from ShowConstant.adjustFontSize; other text on this screen is set a few
	 * points smaller than it.
	 */
	private float textSizedp;

	private SDCardUtil sdu = new SDCardUtil();
	/**
	 * Logged-in reader whose userId and userPwd go into each server request and whose userId
	 * filters the load-more queries.
	 */
	private Reader reader = null;

	/**
	 * gridview添加数据的遍历集合
	 */
	private List<Map<String, Object>> hotCharGridList;
	/**
	 * Up to five distinct past keywords, refilled by getSearchHistory on each move to E_HISTORY.
	 */
	private List<Map<String, Object>> queryHistoryList;
	/**
	 * Book rows for the current keyword; it grows as the footer button loads more, and onItemClick
	 * indexes into it by list position.
	 */
	private List<Map<String, Object>> resultList;

	private SearchAdapter mSearchAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Order matters here: the state and reader must be set before initView wires listeners and
		// before reFreshMeth reads reader in its background thread.
		try
		{
			// 布局规划
			setContentView(R.layout.g_search_actvity);
			// 初始状态
			mCurrentStatus = Status.E_HOT;
			// 获取当前读者的数据
			reader = sdu.getLatestLoginReader();
			// 调整字体大小
			textSizedp = ShowConstant
					.adjustFontSize(ShowConstant.displayWidth, ShowConstant.displayHeight);

			// 始终隐藏软键盘
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			// 初始化数据
			initView();

			// 初装的时候加载服务器数据
			reFreshMeth();

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * 规划布局大小
	 */
	@SuppressWarnings("deprecation")
	private void initView()
	{
		// Sizes are fractions of the screen; for example a display height of 800 gives a title bar
		// of (int)(800 * 0.0875 + 0.5) = 70 pixels.
		RelativeLayout search_title_layout = (RelativeLayout) findViewById(R.id.search_title_layout);
		LayoutParams home_titleLP = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
		home_titleLP.addRule(RelativeLayout.ABOVE);
		search_title_layout.setLayoutParams(home_titleLP);

		MyButton returnBack = (MyButton) findViewById(R.id.search_left_btn);
		LayoutParams l_shouye = new LayoutParams((int) (ShowConstant.displayWidth * 0.22f),
				((int) (ShowConstant.displayHeight * 0.0875f + 0.5f)));
		l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
		returnBack.setLayoutParams(l_shouye);
		returnBack.setPadding((int) (ShowConstant.displayWidth * 0.03f), 0, 0, 0);
		returnBack.setText("分类");
		returnBack.setOnClickListener(this);

		TextView rank_title = (TextView) findViewById(R.id.search_title);
		LayoutParams raTiP = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.666666f + 0.5f),
				(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
		raTiP.addRule(RelativeLayout.CENTER_IN_PARENT);
		rank_title.setLayoutParams(raTiP);
		rank_title.setText("查找");
		rank_title.setTextSize(textSizedp);

		RelativeLayout search_layout = (RelativeLayout) findViewById(R.id.search_layout);
		search_layout.getLayoutParams().height = (int) (ShowConstant.displayHeight * 0.1f + 0.5f);
		search_layout.setGravity(Gravity.CENTER);

		mEdview_title = (EditText) search_layout.findViewById(R.id.edview__title);

		mEdview_title.setSingleLine();
		LayoutParams hoTP = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.7656 + 0.5),
				(int) (ShowConstant.displayWidth * 0.1121 + 0.5));
		mEdview_title.setPadding((int) (ShowConstant.displayWidth * 0.1f + 0.5f), 0, 0, 0);
		mEdview_title.setTextSize(textSizedp - 5f);
		hoTP.setMargins((int) (ShowConstant.displayWidth * 0.05), 0, 0, 0);
		mEdview_title.setLayoutParams(hoTP);
		mEdview_title.setOnClickListener(this);

		// 输入信息监听

		mEdview_title.addTextChangedListener(new TextWatcher()
		{
			private CharSequence temp;

			private int selectionStart;

			private int selectionEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// Keeps the text seen before the change so afterTextChanged can test its length.
				temp = s;
				MyLog.i("xianshi", "beforeTextChanged " + start + " " + count + " " + after);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				MyLog.i("xianshi", "onTextChanged " + start + " " + before + " " + count);
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				selectionStart = mEdview_title.getSelectionStart();
				selectionEnd = mEdview_title.getSelectionEnd();
				MyLog.i("xianshi",selectionStart + "");
				MyLog.i("xianshi", selectionEnd + "");
				if (temp.length() > 0)
				{
					setStatus(Status.E_HISTORY);
				}
				else
				{
					setStatus(Status.E_HOT);
				}

			}
		});

		// 确定按钮
		ImageView search_right_bt = (ImageView) search_layout
				.findViewById(R.id.search_acount_right_bt);
		LayoutParams hoRiBP = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.1775f + 0.5f),
				(int) (ShowConstant.displayWidth * 0.1121 + 0.5));
		hoRiBP.addRule(RelativeLayout.RIGHT_OF, R.id.edview__title);
		search_right_bt.setLayoutParams(hoRiBP);
		search_right_bt.setOnClickListener(this);

		// 热搜和删除按钮
		RelativeLayout search_alert_layout = (RelativeLayout) findViewById(R.id.search_alert_1layout);
		search_alert_layout.getLayoutParams().height = (int) (ShowConstant.displayHeight * 0.08);
		textAlert = (TextView) findViewById(R.id.image_id);
		textAlert.getLayoutParams().height = (int) (ShowConstant.displayHeight * 0.08);

		textAlert.setText("搜索热词");
		textAlert.setTypeface(null, Typeface.BOLD);
		textAlert.setTextColor(Color.parseColor("#666666"));
		textAlert.setTextSize(textSizedp - 4f);
		textAlert.setPadding((int) (ShowConstant.displayWidth * 0.05f), 0, 0, 0);
	
		ImageView delete = (ImageView) findViewById(R.id.search_delete);
		delete.getLayoutParams().width = (int) (ShowConstant.displayHeight * 0.109);
		delete.getLayoutParams().height = (int) (ShowConstant.displayHeight * 0.08);
		delete.setOnClickListener(this);

		// The spinner keeps turning until setProgressVisble gets a non-null hot-word list, or
		// until search results are shown.
		mGridPro = (ProgressWheel) findViewById(R.id.progressBar1);
		mGridPro.spin();

		// 下面加载结果显示
		mSearchList = (ListView) findViewById(R.id.list_data);
		LayoutParams searchResultP = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mSearchList.setLayoutParams(searchResultP);

		mSearchList.setDivider(getResources().getDrawable(R.drawable.listviewlinecolor));
		mSearchList.setDividerHeight(1);


		// One ListView serves all three states, so a tapped position is read from whichever list
		// the current state shows.
		mSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				switch (mCurrentStatus)
				{
					case E_HOT:
						keyword = (String) hotCharGridList.get(position).get("_KEYWORD");
						setStatus(Status.E_RESULT);
						break;
					case E_HISTORY:
						keyword = (String) queryHistoryList.get(position).get("_KEYWORD");
						setStatus(Status.E_RESULT);
						break;
					case E_RESULT:
						// The bound check skips the "read more" footer: with 10 results the footer
						// sits at position 10, which equals the size and is ignored.
						if (resultList.size() != 0 && position < resultList.size())
						{
							Bundle bundle = new Bundle();
							bundle.putString("isSendData", "1");
							bundle.putString("keyword", keyword);
							bundle.putSerializable("map", (HashMap<String, Object>) resultList
									.get(position));
							bundle.putSerializable("activityName", SearchActivity.class);
							startActivityProcess(BookDetailActivity.class, bundle);
							overridePendingTransition(R.anim.push_left_in, R.anim.stay_here);
						}

						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * 通过查询历史表，取前五个显示在历史
	 */
	private void getSearchHistory()
	{
		// The same database file backs the hot words, history and results; each method opens its
		// own DBFactory and closes it, also on failure.
		DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		try
		{
			// History rows carry a millisecond timestamp above zero, while hot-word rows use 0, so
			// this returns only past searches, newest first, at most five, with repeats merged by
			// distinct.
			String queryHotCharsql = "Select distinct _KeyWord from T_Home_Search "
					+ " where _SearchTime >0 " + " order by _SearchTime desc" + " limit 5 ";
			queryHistoryList = dbFactory.queryList(queryHotCharsql);
			MyLog.d("MyLog", "queryHotCharList = " + queryHistoryList);
			dbFactory.close();
		} catch (Exception e)
		{
			if (dbFactory != null)
				dbFactory.close();
			e.printStackTrace();
		}
	}

	/**
	 * 下载服务器热搜，并显示
	 */
	private void reFreshMeth()
	{
		// Runs the server request off the main thread; only onPostExecute touches views.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				DBFactory db = null;
				try
				{
					HomeSearchHotAction action = new HomeSearchHotAction(getBaseContext());
					Bundle reqSubBook = new Bundle();
					reqSubBook.putString("userId", reader.userId);
					reqSubBook.putString("userPassword", reader.userPwd);
					ActionResult bookResult = action.doAction(reqSubBook);
					// A non-zero return code only logs, so hotCharGridList stays as it was (null
					// on first load) and the spinner keeps turning.
					if (bookResult.returnCode != 0)
					{
						MyLog.e(HomeDataTotalAction.class.getName(), "获取图书信息失败 "
								+ bookResult.returnMessage);
					}
					else
					{
						// 查询
						db = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
						// Hot words are the rows with _SearchTime 0, taken in _Order order and
						// capped at 12.
						String queryHotChar = "Select distinct _KeyWord from T_Home_Search "
								+ "where _SearchTime='0' " + "order by _Order " + "limit 12";
						hotCharGridList = db.queryList(queryHotChar);
						// 关闭database
						db.close();
						db = null;
					}
					MyLog.d("MyLog", "hotCharGridList = " + hotCharGridList);
				} catch (Exception e)
				{
					if (db != null)
						db.close();
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				try
				{
					setProgressVisble(hotCharGridList);
				} catch (Exception e)
				{
					e.printStackTrace();
				}

			}
		}.execute();
	}

	@Override
	public void onBackPressed()
	{
		// After the default back handling, the tab controller is started with TAB 444 and a
		// slide-out animation.
		super.onBackPressed();
		returnAct();
	}

	public void returnAct()
	{
		Bundle bundle = new Bundle();
		bundle.putInt("TAB", 444);
		startActivityProcess(MyTabController.class, bundle);
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}

	private ProgressWheel mGridPro;

	protected void setProgressVisble(List<Map<String, Object>> hotCharGridList)
	{
		MyLog.e("searchActivity", "hotCharGridList==" + hotCharGridList);
		// A null list, from a failed request or an exception, leaves the spinner showing and the
		// list without an adapter.
		if (hotCharGridList != null)
		{
			mGridPro.setVisibility(View.GONE);
			// 热词搜索
			mSearchAdapter = new SearchAdapter(getApplicationContext(), hotCharGridList);
			// 添加列表数据
			if (mFootViewLayout != null)
			{
				// A footer left from an earlier result page is removed so it does not appear under
				// the hot-word list.
				mSearchList.removeFooterView(mFootViewLayout);
				mSearchList.setAdapter(null);
			}
			mSearchList.setAdapter(mSearchAdapter);
		}
	}

	/**
	 * 设置当前状态，分为3种：热词、历史、结果,根据不同的状态设置listview不同的显示
	 * 
	 * @param state
	 *            当前的状态
	 */
	private void setStatus(Status state)
	{
		// mCurrentStatus is updated only after the switch succeeds, so the E_HISTORY branch can
		// still see the state it is leaving; an exception leaves the old state in place.
		try
		{
			switch (state)
			{
				case E_HOT:

					// mSearchAdapter is null until the first hot-word load succeeds, so before
					// that typing and the delete icon do not change the list.
					if (mSearchAdapter != null)
					{
						textAlert.setText("搜索热词");
						mSearchAdapter = new SearchAdapter(getApplicationContext(), hotCharGridList);
						// 添加列表数据
						if (mFootViewLayout != null)
						{
							mSearchList.removeFooterView(mFootViewLayout);
							mSearchList.setAdapter(null);
						}
						mSearchList.setAdapter(mSearchAdapter);
						ImageView deleteView = (ImageView) findViewById(R.id.search_delete);
						deleteView.setVisibility(View.GONE);
					}

					break;
				case E_HISTORY:

					if (mSearchAdapter != null)
					{

						// Leaving results puts back the previous adapter first; it is replaced a
						// few lines below by the history adapter.
						if (mCurrentStatus == Status.E_RESULT)
						{
							mSearchList.setAdapter(mSearchAdapter);
						}

						textAlert.setText("搜索历史");
						getSearchHistory();
						mSearchAdapter = new SearchAdapter(getApplicationContext(),
								queryHistoryList);
						// 添加列表数据
						if (mFootViewLayout != null)
						{
							mSearchList.removeFooterView(mFootViewLayout);
							mSearchList.setAdapter(null);
						}
						mSearchList.setAdapter(mSearchAdapter);
						ImageView deleteView = (ImageView) findViewById(R.id.search_delete);
						deleteView.setVisibility(View.VISIBLE);
					}

					break;
				case E_RESULT:
					// Hides the keyboard, shows the spinner in place of the list, stores the
					// keyword, then starts the search; showResultView later swaps them back.
					InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEdview_title.getApplicationWindowToken(), 0);
					// 设置标题
					textAlert.setText("搜索结果");
					// 加载spinner
					mGridPro.setVisibility(View.VISIBLE);
					// 设置listview
					mSearchList.setVisibility(View.GONE);
					// 设置删除按键显示
					ImageView deleteView2 = (ImageView) findViewById(R.id.search_delete);
					deleteView2.setVisibility(View.VISIBLE);
					insertIntoHistory();
					getDate();
					break;
				default:
					break;
			}
			mCurrentStatus = state;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 将搜索的关键字存入到数据库的搜索表中
	 */

	private void insertIntoHistory()
	{
		DBFactory dbFactory = null;
		try
		{
			// The search time in milliseconds is what separates history rows (greater than zero)
			// from hot-word rows (zero).
			long seatime = System.currentTimeMillis();
			String searchTime = String.valueOf(seatime);
			String insertsql = "Insert into T_Home_Search (_KeyWord,_SearchTime) " + "values ('"
					+ escapeSql(keyword) + "','" + searchTime + "')";

			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
			reader = sdu.getLatestLoginReader();
			dbFactory.executeUpdate(insertsql);
			dbFactory.close();
		} catch (Exception e)
		{
			if (dbFactory != null)
				dbFactory.close();
			e.printStackTrace();
		}
	}

	/**
	 * 转义SQL字符串常量中的单引号
	 */
	private static String escapeSql(String value)
	{
		// Doubling each single quote lets a keyword such as O'Neil sit inside a quoted SQL literal
		// as 'O''Neil'; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * 根据搜索框输入的文字，查询匹配到相关的书籍信息
	 */
	@SuppressWarnings("deprecation")
	private void getDate()
	{
		new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					HomeDataSubBookAction action = new HomeDataSubBookAction(
							getApplicationContext());
					Bundle reqSubBook = new Bundle();
					reqSubBook.putString("userId", reader.userId);
					reqSubBook.putString("userPassword", reader.userPwd);
					// Start position 0 asks for the first page; a failure is only logged, and
					// onPostExecute still reads whatever the local table holds.
					ActionResult bookResult = action.doSearchAction(reqSubBook, keyword, 0);
					if (bookResult.returnCode != 0)
					{
						MyLog.e(HomeDataTotalAction.class.getName(), "获取图书信息失败 "
								+ bookResult.returnMessage);

					}

				} catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}

			/**
			 * 根据关键字显示查询结果
			 */
			@Override
			protected void onPostExecute(Void result)
			{
				showResultView();
			}
		}.execute();

	}
	private void showResultView()
	{
		mGridPro.setVisibility(View.GONE);
		// ListView显示
		mSearchList.setVisibility(View.VISIBLE);
		// 根据条件查询出当前的数据内容，显示到listview上面

		// 查询条件
		try
		{
			// The column list is repeated in the load-more query; the two must match for
			// BookAdapter to get the same map keys from both.
			String queryResultList = "Select distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_Width,_Height,_NewOrOldInWeek,";
			queryResultList += "_Name,_CommonType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,";
			queryResultList += "_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,";
			queryResultList += "_BookInfoIntroduceContent ";
			queryResultList += "From T_Home_Data ";
			queryResultList += "where _KeyWord = '" + escapeSql(keyword) + "' " + "order BY _SortID desc "
					+ "limit 10";

			DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
			resultList = dbFactory.queryList(queryResultList);
			dbFactory.close();
			// No rows shows a single "no result" adapter in place of the book list.
			if (resultList == null || resultList.size() == 0)
			{
				// 结果显示时书籍为空

				SearchResultNullAdapter adapter = new SearchResultNullAdapter(getBaseContext());
				// 显示列表
				mSearchList.setAdapter(adapter);
			}
			else
			{
				// 设置数据数据用adapter
				mSearchList.setAdapter(null);
				if (mFootViewLayout != null)
				{
					mSearchList.removeFooterView(mFootViewLayout);
				}

				MyLog.d("result", "resultList.size()%10   " + resultList.size() % 10);
				// 列表底部的加载更多按钮
				mFootViewLayout = new LinearLayout(getApplicationContext());
				mFootViewLayout.setGravity(Gravity.CENTER);
				mFootViewLayout.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT,
						(int) (ShowConstant.displayHeight * 0.088)));
				LayoutParams fotLp = new LayoutParams(
						(int) (ShowConstant.displayWidth * 0.85),
						(int) (ShowConstant.displayWidth * 0.14));
				final ImageView mTootimg = new ImageView(this);
				mTootimg.setImageResource(R.drawable.read_more);
				mTootimg.setBackgroundResource(R.drawable.button_press_blue);
				mFootViewLayout.addView(mTootimg, fotLp);
				mSearchList.addFooterView(mFootViewLayout);

				final BookAdapter bookAdapter = new BookAdapter(getBaseContext(), resultList);
				mSearchList.setAdapter(bookAdapter);

				// Page size is ten: 10 rows leaves the footer showing, while 7 rows hides it,
				// since a short page means there are no more matches.
				if ((resultList.size() % 10) != 0)
				{
					mFootViewLayout.setVisibility(View.GONE);
				}
				else
				{
					MyLog.d("result", "mTootimg.setVisibility(View.VISIBLE);   "
							+ resultList.size() % 10);
					mFootViewLayout.setVisibility(View.VISIBLE);
				}

				mTootimg.setImageResource(R.drawable.read_more);
				mTootimg.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Clicks are blocked until the load finishes, so one tap starts only one
						// background load.
						mTootimg.setClickable(false);
						mLoadDialog = showProgressDialog("数据加载中...");
						new AsyncTask<Void, Void, Void>()
						{
							@Override
							protected Void doInBackground(Void... params)
							{
								try
								{
									DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
											+ "/data/ebook2.data");

									// min(_SortID) is the lowest sort key already stored for this
									// keyword and reader; it is passed to doSearchAction as the
									// point to continue from.
									String sql1 = "select min(_SortID) AS SORT " + " from T_Home_Data ";
									sql1 += "where _KeyWord= '" + escapeSql(keyword) + "' and _ReaderId= '"
											+ reader.userId + "'";
									sql1 += " Order By _SortID desc";

									List<Map<String, Object>> list = dbFactory.queryList(sql1);

									MyLog.d("result", "size   " + list.size());

									for (int i = 0; i < list.size(); i++)
									{
										// The aggregate yields a single row, so the loop sends one
										// server request.
										int sortID = Integer.parseInt(list.get(i).get("SORT").toString());
										MyLog.d("result", "sortID   " + sortID);
										HomeDataSubBookAction action = new HomeDataSubBookAction(
												getBaseContext());
										Bundle reqSubBook = new Bundle();
										reqSubBook.putString("userId", reader.userId);
										reqSubBook.putString("userPassword", reader.userPwd);
										ActionResult bookResult = action.doSearchAction(reqSubBook,
												keyword, sortID);
										if (bookResult.returnCode != 0)
										{
											MyLog.e(HomeDataTotalAction.class.getName(),
													"获取图书信息失败 "
															+ bookResult.returnMessage);

										}
									}

									mNotHave = false;
									// The re-query asks for ten more rows than are shown; with 10
									// shown the limit is 20, and fewer than 20 returned sets
									// mNotHave.
									int beforeLoad = resultList.size();

									String sql = "Select distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_Width,_Height,_NewOrOldInWeek,";
									sql += "_Name,_CommonType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,";
									sql += "_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,";
									sql += "_BookInfoIntroduceContent ";
									sql += "From T_Home_Data ";
									sql += "where _KeyWord= '" + escapeSql(keyword) + "' and _ReaderId= '"
											+ reader.userId + "' " + "Order By _SortID desc ";
									sql += "limit " + (beforeLoad + 10);

									resultList = dbFactory.queryList(sql);
									if (resultList.size() < (beforeLoad + 10))
									{
										mNotHave = true;
									}
									dbFactory.close();
								} catch (Exception e)
								{
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result)
							{
								mLoadDialog.dismiss();
								
								// The adapter gets the new list, is told to redraw, and the button
								// is enabled again; when no more data exists the button is hidden
								// and a toast says the end was reached.
								bookAdapter.setmId(resultList);
								bookAdapter.notifyDataSetChanged();
								mTootimg.setClickable(true);
								mSearchList.invalidate();
								if (mNotHave)
								{
									mTootimg.setVisibility(View.GONE);
									Toast.makeText(getApplicationContext(), "数据已加载至最后",
											Toast.LENGTH_LONG).show();
								}								
							}
						}.execute();
					}
				});

			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The screen finishes whenever it is no longer visible, so each return to search builds a
		// fresh instance.
		finish();
		MyLog.i("iiii", "SearchActivity is onStop()");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MyLog.i("iiii", "SearchActivity is onPause()");

		DBFactory dbFactory = null;
		try
		{
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");

			// Deletes the server hot words (rows with _SearchTime 0) while keeping search history;
			// reFreshMeth loads them again on the next onCreate.
			String deleGridHotChar = "Delete from T_Home_Search where _SearchTime=0";

			dbFactory.executeUpdate(deleGridHotChar);
			dbFactory.close();

		} catch (Exception e)
		{
			if (dbFactory != null)
				dbFactory.close();
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.search_left_btn:
				returnAct();
				break;
			case R.id.search_acount_right_bt:
				beginSearch();
				break;
			// The delete icon steps back one state: results go to history, history goes to hot
			// words, and hot words do nothing.
			case R.id.search_delete:
				// 根据当前状态返回上一级显示
				switch (mCurrentStatus)
				{
					case E_HISTORY:
						setStatus(Status.E_HOT);
						break;
					case E_RESULT:
						setStatus(Status.E_HISTORY);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}

	}

	private void beginSearch()
	{
		keyword = mEdview_title.getText().toString();

		try
		{

			// A blank or spaces-only entry shows a prompt dialog and starts no search.
			if (keyword.trim().equals(""))
			{

				AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
				builder.setTitle("提示信息");
				builder.setMessage("请输入内容");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).create().show();
			}
			else
			{
				setStatus(Status.E_RESULT);

			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

}
