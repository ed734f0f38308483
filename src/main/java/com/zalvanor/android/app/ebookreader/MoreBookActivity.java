/*
 * Shows the recommended books for one subject type as a scrolling list. onCreate sizes the title
 * bar, back button and progress area, then starts a background task. That task runs
 * HomeDataTotalAction, picks typeID, and reads up to 10 T_Home_Data rows into mData. Its
 * onPostExecute hands the result to setProgressVisble, which binds the rows to a
 * HomeListForScrollAdapter with a "read more" footer, or shows a placeholder image when there are
 * no rows or isWiFiActive() is false. The footer fetches more rows from the server and re-reads
 * the whole type, and item taps open BookDetailActivity. onPause deletes rows marked moremark, and
 * onDestroy cancels the first task and closes the database.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.HomeDataSubBookAction;
import com.zalvanor.android.adc32.HomeDataTotalAction;
import com.zalvanor.android.adc32.LogininAction;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.view.HomeListForScrollAdapter;
import com.zalvanor.android.view.ImageDownloader;
import com.zalvanor.android.view.MyButton;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.ProgressWheel;
import com.zalvanor.android.view.ShowConstant;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoreBookActivity extends EbookActivity {

	/**
	 * Holds the same text as the _MoreMark literal in the delete statement that onPause runs.
	 */
	private static final String MOREMARK = "moremark";
	private SDCardUtil sdu = new SDCardUtil();
	private Reader reader = null;
	private ProgressDialog loadDialog;
	private ProgressWheel subBookPro;
	/**
	 * Static, so the value is shared by every instance and kept after the activity is destroyed;
	 * every T_Home_Data query in this class filters on it.
	 */
	private static int typeID = 0;
	/**
	 * Rows of T_Home_Data as column-to-value maps, written by background tasks and read on the UI
	 * thread; stays null if the first load throws before its query returns.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Opened in onCreate and opened again inside the first background task, which replaces this
	 * reference; onDestroy closes it and sets it to null.
	 */
	private DBFactory dbFactory = null;
	/**
	 * Set by the load-more task and never reset, so once it is true every later load hides the
	 * footer and shows the end toast.
	 */
	private boolean notHave = false;
	private RelativeLayout proLayout;
	private HomeListForScrollAdapter mCommonAdapter;
	/**
	 * View id given to the image shown when isWiFiActive() returns false.
	 */
	private int ID_ALTERIMAGE = 100;
	private ImageView mTootimg;
	private float screenWidth;
	private float screenHeight;
	private Typeface face;
	private ListView booklistview = null;
	/**
	 * Real row count, updated on each MyAdapter.getCount call and compared against in getView to
	 * decide which rows get the default cover background.
	 */
	private int trueSize = 0;
	/**
	 * Keeps the first load task so onDestroy can cancel it.
	 */
	private AsyncTask<Void, Void, Void> mAsynTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_more_book_activity);
		
		// Cached screen size, used to size the rows in MyAdapter and to scale covers in
		// createBookCoverBitmap.
		screenWidth = ShowConstant.displayWidth;
		screenHeight = ShowConstant.displayHeight;
		
		/* 判断推荐图书的类型,显示对应的推荐图书 */
		if (getIntent().getExtras() != null) {

			// typeid from the intent replaces the static typeID only when it differs and is not 0,
			// so a missing or zero extra keeps the value left by an earlier instance. The
			// background task then replaces it with the first home subject's id.
			typeID = (typeID != getIntent().getExtras().getInt("typeid") &&  getIntent().getExtras()
					.getInt("typeid") != 0) ? getIntent().getExtras()
					.getInt("typeid")
					: typeID;
		}
		try {
			reader = sdu.getLatestLoginReader();
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");

			RelativeLayout pubclassbook_title_layout = (RelativeLayout) this
					.findViewById(R.id.more_book_title_layout);
			RelativeLayout.LayoutParams pubclassbook_titleLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
			pubclassbook_titleLP.addRule(RelativeLayout.ABOVE);

			pubclassbook_title_layout.setLayoutParams(pubclassbook_titleLP);
			// Fixed id 11 lets proLayout be placed BELOW this bar with the rule set further down.
			pubclassbook_title_layout.setId(11);

			/* 返回首页按钮 */
			MyButton returnBack = (MyButton) findViewById(R.id.home_left_btn);
			RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.222f),
					(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
			l_shouye
					.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
			returnBack.setLayoutParams(l_shouye);
			returnBack.setPadding((int) (ShowConstant.displayWidth * 0.03f), 0,
					0, 0);
			returnBack.setText("推荐");
			
			returnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Routing the button through onBackPressed means it also opens
					// MyTabController, the same as the hardware back key.
					onBackPressed();
					
				}
			});

			TextView rank_title = (TextView) findViewById(R.id.more_book_title);
			RelativeLayout.LayoutParams raTiP = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.666666f + 0.5f),
					(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
			raTiP.addRule(RelativeLayout.CENTER_IN_PARENT);

			rank_title.setLayoutParams(raTiP);
			rank_title.setText("推荐图书");
			rank_title.setTextSize(mTextSizedp);

			proLayout = (RelativeLayout) findViewById(R.id.homore_progresslayout);
			RelativeLayout.LayoutParams gridProLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			gridProLP.addRule(RelativeLayout.BELOW,
					11);

			proLayout.setLayoutParams(gridProLP);

			subBookPro = (ProgressWheel) proLayout
					.findViewById(R.id.progressBar1);
			// The wheel keeps spinning until setProgressVisble hides it after the load finishes.
			subBookPro.spin();
			// Database and network work runs in doInBackground off the UI thread; mData is then
			// read on the UI thread in onPostExecute.
			mAsynTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					try {
						dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
								/* 更新图书数据 */
								HomeDataTotalAction homeDataTotal = new HomeDataTotalAction(
										getApplicationContext());
								MyLog.i("wwww",
										"HomeDataTotalAction   in   LogininAction is come here");
								ActionResult loginDataResult = homeDataTotal
										.doAction(null);
								// A failed refresh is only logged; the local query below still
								// runs against whatever rows are already stored.
								if (loginDataResult.returnCode != 0) {
									MyLog.e(LogininAction.class.getName(),
											"首页数据获取失败 "
													+ loginDataResult.returnMessage);
								}
									// When the intent asks for no typeid, the first row of
									// T_Home_Subject decides which typeid the list shows. An empty
									// table makes get(0) throw, which skips the list query and
									// leaves mData null, so the empty-state image is shown.
									if (getIntent().getExtras() == null || getIntent().getExtras().getInt("typeid") == 0) {
										String sqlShop="Select _ID,Name from T_Home_Subject ";
										Map<String, Object> mapData=dbFactory.queryList(sqlShop).get(0);
										typeID = Integer.parseInt((String) mapData.get("_ID"));
										mapData.clear();
									}
							// Rows are sorted by _SortID from highest to lowest and capped at 10,
							// so the first page holds at most 10 books.
							String sql = "Select _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,"
									+ "_NewOrOldInWeek,_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,"
									+ "_CashStatus,_ReferencePrice,_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,"
									+ "_BookInfoIntroduceContent,_ReaderId from T_Home_Data where typeid = '"
									+ typeID + "'  Order  By  _SortID desc limit 10";
							mData = dbFactory.queryList(sql);
					} catch (Exception e) {
						// On any exception the database is closed and dropped, and mData keeps
						// whatever value it had, possibly null.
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
					// Runs even when mData is null; setProgressVisble then shows the no-book image
					// instead of the list.
					MoreBookActivity.this.setProgressVisble(mData);
					proLayout.invalidate();
				}

			};
			mAsynTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Hides the spinner, styles the list, and picks one of three displays: the book list, the
	 * no-book image, or the isWiFiActive() placeholder. It reads the field mData; the parameter
	 * carries the same list when called from onPostExecute.
	 */
	protected void setProgressVisble(List<Map<String, Object>> mDa) {
		try {
			mCommonAdapter = null;
			subBookPro.setVisibility(View.GONE);
			subBookPro = null;

			booklistview = (ListView) proLayout.findViewById(R.id.booklistview);
			booklistview.setCacheColorHint(Color.WHITE);
			booklistview.setDivider(getResources().getDrawable(
					R.drawable.listviewlinecolor));
			booklistview.setDividerHeight(1);
			RelativeLayout.LayoutParams l_booklistview = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			booklistview.setLayoutParams(l_booklistview);
			/* ----------判断网络 BEGIN */
			if (isWiFiActive()) {
				if (mData != null && mData.size() > 0) {
					// The key array and view-id array pair up by index: _ID feeds the cover image,
					// _NAME the title, _AUTHOR the author, and the introduction text the publisher
					// field.
					mCommonAdapter = new HomeListForScrollAdapter(
							this,
							0,
							mData,
							R.layout.publisher_list_item ,
							new String[] {
									"_ID",
									"_NAME",
									"_AUTHOR",
									"_BOOKINFOINTRODUCECONTENT" }, new int[] {
									R.id.item_book_pic, R.id.item_book_name,
									R.id.item_book_author,
									R.id.item_book_publisher },
									ShowConstant.displayWidth,
									ShowConstant.displayHeight,face,5);

					LinearLayout line=new LinearLayout(getApplicationContext());
					line.setGravity(Gravity.CENTER);
					// The footer row is 8.8% of the display height, for example 1280 * 0.088 = 112
					// pixels.
					line.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,(int)(ShowConstant.displayHeight*0.088)));

					// The button is 85% by 14% of the screen width, for example 612 by 100 pixels
					// at width 720.
					ViewGroup.LayoutParams fotLp = new ViewGroup.LayoutParams(
							(int) (this.screenWidth * 0.85),
							(int) (this.screenWidth * 0.14));
					mTootimg = new ImageView(this);
					mTootimg.setImageResource(R.drawable.read_more);
					mTootimg.setBackgroundResource(R.drawable.button_press_blue);

					line.addView(mTootimg, fotLp);

					/* 数据不够10个是不显示载入更多的 */
					if (mData.size() == 0) {
						mTootimg.setVisibility(View.GONE);
					} else if (mData.size() % 10 != 0) {
						mTootimg.setVisibility(View.GONE);
					} else {
						mTootimg.setVisibility(View.VISIBLE);
					}
					mTootimg.setImageResource(R.drawable.read_more);
					mTootimg.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Turning off clicks stops a second tap from starting a parallel load;
							// onPostExecute turns them back on once it has an adapter.
							mTootimg.setClickable(false);
							loadDialog = showProgressDialog("数据加载中...");
							new AsyncTask<Void, Void, Void>() {

								@Override
								protected Void doInBackground(Void... params) {
									try {
										// Finds the smallest _SortID stored for this type and
										// passes it, with typeID and the login credentials, to
										// doLoadMoreBookAction.
										String sql1 = "select typeid,min(_SortID) AS SORT  from T_Home_Data where typeid = "
												+ typeID;
										List<Map<String, Object>> list = dbFactory
												.queryList(sql1);
										for (int i = 0; i < list.size(); i++) {
											int sortID = Integer
													.parseInt((String) list
															.get(i).get("SORT")
															.toString());
											HomeDataSubBookAction action = new HomeDataSubBookAction(
													getBaseContext());
											Bundle reqSubBook = new Bundle();
											/* 获取账号 */
											reqSubBook.putString("userId",
													reader.userId);
											/* 获取密码 */
											reqSubBook.putString("userPassword",
													reader.userPwd);
											ActionResult bookResult = action
													.doLoadMoreBookAction(
															reqSubBook,
															typeID, sortID);
											if (bookResult.returnCode != 0) {
												MyLog.e(HomeDataTotalAction.class
														.getName(),
														"获取图书信息失败 "
																+ bookResult.returnMessage);
											}
										}
										
										// Recorded before the reload so the number of newly added
										// rows can be measured.
										int beforeLoad=mData.size();
										
										// With no limit and with distinct, mData now holds every
										// stored row for the type, not just the new ones.
										String sql = "Select distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,"
												+ "_NewOrOldInWeek,_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,"
												+ "_CashStatus,_ReferencePrice,_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,"
												+ "_BookInfoIntroduceContent,_ReaderId from T_Home_Data where typeid = '"
												+ typeID
												+ "' Order  By  _SortID desc";
										mData = dbFactory.queryList(sql);
										
										/* 如果载入的数据不足5个,那么就是没有更多了 */
										if (mData.size()<beforeLoad+5) {
											notHave=true;
										}
			
									} catch (Exception e) {
										e.printStackTrace();
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									loadDialog.dismiss();
									// Returning here also leaves the footer unclickable.
									if (mCommonAdapter == null) {
										return;
									}
									// Swaps the whole list into the adapter before the redraw,
									// since mData now points to a new list object.
									mCommonAdapter.setMyList(mData);
									mCommonAdapter.notifyDataSetChanged();
									mTootimg.setClickable(true);
									booklistview.invalidate();
									if (notHave) {
										mTootimg.setVisibility(View.GONE);
										Toast.makeText(getApplicationContext(),
												"数据已加载至最后", Toast.LENGTH_LONG)
												.show();
									}

								}
							}.execute();
						}
					});

					// On older Android versions addFooterView has to be called before setAdapter,
					// which is why this order is kept.
					booklistview.addFooterView(line);
					booklistview.setAdapter(mCommonAdapter);

					booklistview
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// The footer sits at position mData.size(), so a tap on it or
									// past it is ignored here and handled by the footer's own
									// listener.
									if (position >= mData.size()) {
										return;
									}
									loadDialog = showProgressDialog("数据加载中...");
									Bundle bundle = new Bundle();
                                    bundle.putSerializable("activityName", MoreBookActivity.class);
									bundle
											.putSerializable(
													"map",
													(HashMap<String, Object>) mData
															.get(position));
									startActivityProcess(BookDetailActivity.class,
											bundle);
									overridePendingTransition(
											R.anim.push_left_in, R.anim.stay_here);
								}
							});
				} else {
					// Reached when mData is null or empty: a no-book image 31.69% by 17.6% of the
					// display height, centred with a small top margin.
					ImageView alterImage = new ImageView(getApplicationContext());
					RelativeLayout.LayoutParams alterImageP = new RelativeLayout.LayoutParams(
							(int) (ShowConstant.displayHeight * 0.3169),
							(int) (ShowConstant.displayHeight * 0.176));
					alterImageP
							.setMargins(
									(int) (0),
									(int) (ShowConstant.displayHeight * 0.0375f + 0.5f),
									(int) (0), (int) (0));
					alterImageP.addRule(RelativeLayout.CENTER_IN_PARENT);
					alterImage.setLayoutParams(alterImageP);
					alterImage.setBackgroundResource(R.drawable.alter_nobook);
					proLayout.addView(alterImage);
				}
			} else {
				// Reached when isWiFiActive() returns false: a warning image placed inside a
				// wrapping layout that is centred in proLayout.
				RelativeLayout re = new RelativeLayout(
						getApplicationContext());
				RelativeLayout.LayoutParams ReLP = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				ReLP.addRule(RelativeLayout.CENTER_IN_PARENT);
				re.setLayoutParams(ReLP);
				proLayout.addView(re);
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
			}
			// Shown on every branch that gets here, including the empty and offline ones, where
			// the list has no adapter set.
			booklistview.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * super.onBackPressed finishes this activity first, and then the tab controller is started
	 * with TAB value 333 and a slide-out-right transition.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Bundle bundle = new Bundle();
		bundle.putInt("TAB", 333);
		startActivityProcess(MyTabController.class, bundle);
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}
	/**
	 * Runs on every pause, including when a book detail screen opens, so rows marked moremark are
	 * deleted each time; on failure the database is closed but the reference is kept.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		try {
			String deleMoreMarkBook = "Delete from T_Home_Data where _MoreMark='moremark'";
			dbFactory.executeUpdate(deleMoreMarkBook);
		} catch (Exception e) {
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
		}
	}
	/**
	 * Cancels the first task with interrupt allowed before closing the database it uses, then
	 * releases the adapter and the row list.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {

			if (mAsynTask != null) {
				mAsynTask.cancel(true);
				mAsynTask = null;
			}
			if (dbFactory != null) {
				dbFactory.close();
				dbFactory = null;
			}
			if (mCommonAdapter != null) {
				mCommonAdapter.destory();
				mCommonAdapter = null;
			}

			mData.clear();
			mData = null;
			if (booklistview != null) {
				booklistview = null;
			}
		} catch (Exception e) {
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
		}

	}

	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		public ImageView bookImg = null;
		public TextView bookName = null;
		public TextView bookAuthor = null;
		public TextView bookPublisher = null;
	}

	/**
	 * Row adapter that inflates p_bookitem3 rows, sizes them from the screen width, and pads the
	 * list to at least 6 rows.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private final ImageDownloader imageDownloader = new ImageDownloader();

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// For example, 3 real rows give a count of 6; for positions 3 to 5, mData.get throws,
			// and the outer catch returns the row with no text filled in.
			trueSize = mData.size();
			return (trueSize < 6) ? 6 : mData.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder = null;
				if (convertView == null) {
					holder = new ViewHolder();
					try {
						
						convertView = mInflater
								.inflate(R.layout.p_bookitem3, null);
						
						AbsListView.LayoutParams   itemBookLP = new AbsListView.LayoutParams(
								AbsListView.LayoutParams.FILL_PARENT,
								 (int)(screenWidth*0.2968));
						convertView.setLayoutParams(itemBookLP);
						holder.bookImg = (ImageView) convertView
								.findViewById(R.id.bookImg);
						holder.bookName = (TextView) convertView
								.findViewById(R.id.bookName);
						holder.bookAuthor = (TextView) convertView
								.findViewById(R.id.bookAuthor);
						holder.bookPublisher = (TextView) convertView
								.findViewById(R.id.bookPublisher);

						RelativeLayout l_left = (RelativeLayout) convertView
								.findViewById(R.id.l_left);
						// Fixed id 1 is the anchor for the description layout's RIGHT_OF rule set
						// further down.
						l_left.setId(1);
						RelativeLayout.LayoutParams r_left = new RelativeLayout.LayoutParams(
								(int) (screenWidth * 0.1718),
								(int) (screenWidth * 0.2604));
						r_left.setMargins((int) (screenWidth * 0.046f), 0, 0, 0);
						r_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						r_left.addRule(RelativeLayout.CENTER_IN_PARENT);
						l_left.setLayoutParams(r_left);
						l_left.setPadding(1, 1, 1, 1);

						RelativeLayout.LayoutParams itemBookLP1 = new RelativeLayout.LayoutParams(
								(int) (screenWidth * 0.1718),
								(int) (screenWidth * 0.2604));
						itemBookLP1.addRule(RelativeLayout.CENTER_IN_PARENT);

						// Only real rows get the default cover background; padding rows are left
						// without one.
						if (position < trueSize) {
							holder.bookImg
									.setBackgroundResource(R.drawable.bd_preview_def);
						} 
						holder.bookImg.setLayoutParams(itemBookLP1);

						holder.bookImg.setScaleType(ImageView.ScaleType.FIT_XY);

						LinearLayout item_book_descriplayout = (LinearLayout) convertView
								.findViewById(R.id.item_book_descriplayout);
						item_book_descriplayout.setId(2);
						RelativeLayout.LayoutParams itemBookLP2 = new RelativeLayout.LayoutParams(
								(int) (screenWidth * 0.75f),
								RelativeLayout.LayoutParams.FILL_PARENT);

						item_book_descriplayout.setGravity(Gravity.CENTER_VERTICAL);
						itemBookLP2.addRule(RelativeLayout.RIGHT_OF, 1);
						itemBookLP2.setMargins((int) (screenWidth * 0.03125f
								+ 0.5f), 0, (int) (screenWidth * 0.03125f + 0.5f), 0);
						item_book_descriplayout.setLayoutParams(itemBookLP2);

						/* -------------book name BEGIN */
						LinearLayout.LayoutParams itemBookNameP = new LinearLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						holder.bookName.setLayoutParams(itemBookNameP);
						holder.bookName.setTextSize(mTextSizedp - 6);
						holder.bookName.setTextColor(Color
								.parseColor("#666666"));

						LinearLayout.LayoutParams itemBookAuthorP = new LinearLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						holder.bookAuthor
								.setPadding(
										0,
										(int)
										(screenHeight * 0.0075f + 0.5f),
										 0, 0);
						holder.bookAuthor.setLayoutParams(itemBookAuthorP);
						holder.bookAuthor.setTextSize(mTextSizedp - 8);
						holder.bookAuthor.setTextColor(Color
								.parseColor("#999999"));

						LinearLayout.LayoutParams itemBookPublishP = new LinearLayout.LayoutParams(
								RelativeLayout.LayoutParams.FILL_PARENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
						holder.bookPublisher
								.setPadding(
										0,
										(int)
										(screenHeight * 0.0075f + 0.5f),
										 0, 0);

						holder.bookPublisher.setLayoutParams(itemBookPublishP);
						holder.bookPublisher.setTextSize(mTextSizedp - 8);
						holder.bookPublisher.setTextColor(Color
								.parseColor("#999999"));
						holder.bookPublisher.setEllipsize(TextUtils.TruncateAt.END);
						holder.bookPublisher.setLines(2);
						/* ------------book name END */

						convertView.setTag(holder);
					} catch (Exception e) {
						// If inflation or setup fails, the possibly half-built view is returned
						// without a holder tag.
						return convertView;
					}
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				String bookNameText = mData.get(position).get("_NAME").toString();
				// Long titles are cut to 15 characters plus an ellipsis, so a 20-character name
				// shows its first 15 characters followed by "...".
				if (bookNameText.length() > 15) {
					bookNameText = bookNameText.substring(0, 15) + "...";
				}
				// The cover is fetched by the book's _ID straight into the row's image view.
				imageDownloader.download(mData.get(position).get("_ID").toString(), holder.bookImg);
				holder.bookName.setText(bookNameText);
				holder.bookAuthor.setText((String) mData.get(position).get(
						"_AUTHOR"));
				holder.bookPublisher.setText((String) mData.get(position).get(
						"_BOOKINFOINTRODUCECONTENT"));
			} catch(Exception e){}
			return convertView;
		}

		public ImageDownloader getImageDownloader() {
			return imageDownloader;
		}
	}

	/**
	 * Reads the cover stored under img_cover with the given ID. A first bounds-only pass gets its
	 * size, and a second decode uses the scaled options. When the file does not exist,
	 * default_book.png is used instead.
	 */
	@Override
	public Bitmap createBookCoverBitmap(String ID) {

		Bitmap firstcomb = null;

		String bookcoverpath = SDCardUtil.APP_FORDER_PATH + "/img_cover/" + ID;
		File bookcover = new File(bookcoverpath);
	
		if (bookcover.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream iamgepar = null;
			try {
				iamgepar = new FileInputStream(bookcover);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With inJustDecodeBounds set, this decode fills only outWidth and outHeight and
			// builds no bitmap.
			BitmapFactory.decodeStream(iamgepar, null, options);
			try {
				if (iamgepar != null) {
					iamgepar.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			 // Keeps the aspect ratio, and multiplies before dividing in integer math: at width
			 // 720 the target is 104, so a 300 by 400 cover gives 104 * 400 / 300 = 138.
			 int height=(int) (screenWidth*0.145f+0.5f)*options.outHeight/options.outWidth;
			 options.outWidth = (int) (screenWidth*0.145f+0.5f);
		     options.outHeight = height;
			
			options.inJustDecodeBounds = false;
			// For example, 104 / (int)(1280 * 0.145 + 0.5) = 104 / 186 = 0; BitmapFactory treats
			// any value below 1 as 1, so no subsampling happens.
			options.inSampleSize = options.outWidth
					/ (int) (screenHeight*0.145f+0.5f);

			// ARGB_4444 uses half the memory of ARGB_8888, and the purgeable and shareable flags
			// let the system drop and re-decode the pixels.
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;

			options.inPurgeable = true;

			options.inInputShareable = true;
			// Decode bitmap with inSampleSize set 讀取圖片
			firstcomb = BitmapFactory.decodeFile(bookcoverpath,
					options);
		} else {
			// Any book whose cover file is not on storage gets the shared default image.
			firstcomb = BitmapFactory.decodeFile(SDCardUtil.APP_FORDER_PATH
					+ "/default_book.png");
		}
		return firstcomb;
	}

}
