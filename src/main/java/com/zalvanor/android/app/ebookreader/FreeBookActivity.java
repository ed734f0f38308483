/*
 * Shows a list of free-section books. onCreate lays out the title bar and a spinning progress
 * wheel, then a background task asks ClassGroupAction for free-space data with classId -1 and
 * reads up to ten matching rows of the local T_Book_Data table into mData. When that task ends,
 * setProgressVisble builds either the list or an image for no rows or no Wi-Fi. A footer, added
 * only when the row count is a non-zero multiple of ten, fetches from the smallest stored _SortID
 * and reloads the whole free set. mData, dbFactory and bookAdapter are fields shared by the UI
 * thread and these tasks.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.ClassGroupAction;
import com.zalvanor.android.ebook55.BitmapCache;
import com.zalvanor.android.view.HomeListForScrollAdapter;
import com.zalvanor.android.view.MyButton;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.ProgressWheel;
import com.zalvanor.android.view.ShowConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreeBookActivity extends EbookActivity {
	public static final String KEY_RETURN_ACTIVITY_CLASS = "";
	/**
	 * Reopened before each use by the tasks and onBackPressed; onStop and onDestroy close it if
	 * still held.
	 */
	private DBFactory dbFactory = null;
	private ListView booklistview = null;
	/**
	 * Set by the load-more task when a reload returns no more rows than the adapter already had;
	 * once true it stays true and the footer is hidden.
	 */
	private boolean notHave = false;
	private int ID_CLASSBOOKTITLELAYOUT = 81;
	private int ID_GRIDEVIEW = 6;
	private int ID_ALTERIMAGE = 100;
	private ImageView mFootimg;
	/**
	 * Rows from DBFactory.queryList, one map per book keyed by column; each query replaces the
	 * whole list rather than appending.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Static, so the last tapped position is kept across instances of this activity; written only
	 * in the item click handler.
	 */
	private static int seletedPosition;
	private ProgressDialog loadDialog;
	private ProgressDialog retDialog;
	private boolean istypezero;
	private BitmapCache cache;
	private HomeListForScrollAdapter bookAdapter;
	private RelativeLayout proLayout;
	private ProgressWheel classPro;
	private float textSizedp;
	/**
	 * Kept so onDestroy can cancel the first load; the load-more task is not stored anywhere.
	 */
	private AsyncTask<Void, Void, Void> mAsynTask = null;
	/**
	 * Compared with the _FreeSpace column in every query here, selecting the free-section rows.
	 */
	private final String FREESPACEMARK = "_FREESPACE";
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_class_book_activity);
		// Font size derived from the screen size, used for the title text.
		textSizedp = ShowConstant.adjustFontSize(ShowConstant.displayWidth,
				ShowConstant.displayHeight);
		try {
			cache = BitmapCache.getInstance();
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			RelativeLayout classbook_title_layout = (RelativeLayout) findViewById(R.id.classbook_title_layout);
			// A fixed id lets the progress layout below be placed BELOW this title bar.
			classbook_title_layout.setId(ID_CLASSBOOKTITLELAYOUT);
			// Height is 0.0875 of the screen height, rounded by adding 0.5 before the cast: 854 px
			// gives 74.725 + 0.5, so 75 rather than 74.
			RelativeLayout.LayoutParams classbook_titleLP = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					(int) ((ShowConstant.displayHeight * 0.0875f) + 0.5f));
			classbook_titleLP.addRule(RelativeLayout.ABOVE);
			classbook_title_layout.setLayoutParams(classbook_titleLP);
			MyButton returnBack = (MyButton) findViewById(R.id.rtn);
			RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.222f),
					(int) ((ShowConstant.displayHeight * 0.0875f) + 0.5f));
			l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
			returnBack.setLayoutParams(l_shouye);
			returnBack.setPadding((int) (ShowConstant.displayWidth * 0.03f), 0,
					0, 0);
			returnBack.setText("推荐");
			returnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Routes the back button through onBackPressed so the same row deletion and
					// tab navigation run.
					FreeBookActivity.this.onBackPressed();
				}
			});
			TextView classNameTv = (TextView) findViewById(R.id.className);
			classNameTv.setText("免费专区");
			classNameTv.setTextSize(textSizedp);
			RelativeLayout.LayoutParams l_classNameTV = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					(int) (ShowConstant.displayHeight * 0.0875f));
			classNameTv.setLayoutParams(l_classNameTV);

			proLayout = (RelativeLayout) findViewById(R.id.search_progresslayout);
			RelativeLayout.LayoutParams gridProLP = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			// The progress area fills the space between the title bar and the view with id
			// ID_GRIDEVIEW.
			gridProLP.addRule(RelativeLayout.BELOW, ID_CLASSBOOKTITLELAYOUT);
			gridProLP.addRule(RelativeLayout.ABOVE, ID_GRIDEVIEW);

			proLayout.setLayoutParams(gridProLP);

			classPro = (ProgressWheel) proLayout
					.findViewById(R.id.progressBar1);
			// Spins until setProgressVisble hides it after the first load finishes.
			classPro.spin();

			// Started last, since its onPostExecute uses proLayout and classPro set above.
			reFreshMeth();
		} catch (Exception e) {
			// Any setup failure is only printed; the screen keeps whatever was set before it.
			e.printStackTrace();
		}
	}

	private void reFreshMeth() {
		mAsynTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					ClassGroupAction action = new ClassGroupAction(
							getBaseContext());
					Bundle bd = new Bundle();
					// -1 with start 0 requests the first page; the same -1 is the _BookBigType the
					// query below filters on.
					bd.putInt("classId", -1);
					bd.putInt("_nextStartID", 0);
					ActionResult result = action.doFreeSpaceAction(bd);
					// Only success is logged; on a non-zero code the query still runs over rows
					// already stored.
					if (result.returnCode == 0) {
						MyLog.d("MyLog", "图书分类");
					}

					dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
							+ "/data/ebook2.data");
					String sqlShop = "Select distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_Width,_Height,_NewOrOldInWeek,";
					sqlShop += "_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,";
					sqlShop += "_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,";
					sqlShop += "_BookInfoIntroduceContent ";
					sqlShop += "From T_Book_Data ";
					sqlShop += "where _BookBigType= -1 and _FreeSpace = '" + FREESPACEMARK + "'";
					// One row per _ID, newest _SortID first, at most ten; exactly ten is what
					// later adds the footer.
					sqlShop += " group by _ID order BY _SortID desc";
					sqlShop += " limit 10";
					mData = dbFactory.queryList(sqlShop);
					dbFactory.close();
				} catch (Exception e) {
					// On failure mData keeps its earlier value, null on the first run, which sends
					// the UI to the no-books image.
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
					// Runs on the UI thread, so the views can be built from the rows just read.
					setProgressVisble();
					 proLayout.invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}

	/**
	 * Hides the wheel and picks one display: the book list when Wi-Fi is active and rows exist, a
	 * no-book image when Wi-Fi is active but mData is null or empty, or an alert image when Wi-Fi
	 * is off.
	 */
	protected void setProgressVisble() {
		try {
			classPro.setVisibility(View.GONE);
			booklistview = (ListView) findViewById(R.id.booklistview);
			booklistview.setDivider(getResources().getDrawable(
					R.drawable.listviewlinecolor));
			booklistview.setCacheColorHint(Color.parseColor("#ffffff"));
			booklistview.setDividerHeight(1);
			RelativeLayout.LayoutParams l_booklistview = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			booklistview.setLayoutParams(l_booklistview);
			if (isWiFiActive(  )) {
				if (mData != null && mData.size() > 0) {
					// Binds the four listed keys of each row to the picture, name, author and
					// publisher views of publisher_list_item.
					bookAdapter = new HomeListForScrollAdapter(
							FreeBookActivity.this, 0, mData,
							R.layout.publisher_list_item,
							new String[] { "_ID", "_NAME", "_AUTHOR",
									"_BOOKINFOINTRODUCECONTENT" }, new int[] {
									R.id.item_book_pic, R.id.item_book_name,
									R.id.item_book_author,
									R.id.item_book_publisher },
							ShowConstant.displayWidth,
							ShowConstant.displayHeight,null,5);

					// Footer only for 10, 20, 30 and so on rows: a first page of 10 gets it, 7
					// rows does not.
					if (mData.size() != 0 && mData.size() % 10 == 0) {

						LinearLayout line = new LinearLayout(
								getApplicationContext());
						line.setLayoutParams(new AbsListView.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								(int) (ShowConstant.displayHeight * 0.088)));
						line.setGravity(Gravity.CENTER);
						ViewGroup.LayoutParams fotLp = new ViewGroup.LayoutParams(
								(int) (ShowConstant.displayWidth * 0.8),
								(int) (ShowConstant.displayWidth * 0.12));
						mFootimg = new ImageView(this);
						line.addView(mFootimg, fotLp);
						mFootimg.setImageResource(R.drawable.read_more);
						mFootimg.setBackgroundResource(R.drawable.button_press_blue);
						mFootimg.setOnClickListener(new View.OnClickListener() {

									public void onClick(View v) {

										// Stays disabled until the task's onPostExecute enables it
										// again, so repeated taps cannot start overlapping loads.
										mFootimg.setClickable(false);
										loadDialog = showProgressDialog("数据加载中...");

										new AsyncTask<Void, Void, Void>() {
											@Override
											protected Void doInBackground(
													Void... params) {
												try {

													dbFactory = new DBFactory(
															SDCardUtil.APP_FORDER_PATH
																	+ "/data/ebook2.data");
													// Smallest _SortID among stored free rows, the
													// oldest one shown, serves as the next page's start
													// point.
													String sql1 = "select _BookBigType,min(_SortID) AS SORT  from T_Book_Data";
													sql1 += " where _BookBigType= '-1' and _FreeSpace = '" + FREESPACEMARK + "'";
													List<Map<String, Object>> list = dbFactory
															.queryList(sql1);
													for (int i = 0; i < list
															.size(); i++) {
														// SORT is parsed from its string form; a failure
														// here jumps to the catch and skips the fetch and
														// reload.
														int sortID = Integer
																.parseInt(list
																		.get(i)
																		.get("SORT")
																		.toString());
														ClassGroupAction classAction = new ClassGroupAction(
																getBaseContext());
														Bundle reqSubBook = new Bundle();
														reqSubBook.putInt(
																"classId", -1);
														reqSubBook
																.putInt(
																		"_nextStartID",
																		sortID);
														ActionResult result = classAction
																.doFreeSpaceAction(reqSubBook);
														// A failed fetch is only logged; the reload below
														// still reads whatever rows are stored.
														if (result.returnCode != 0) {
															MyLog.e("ClassGroupAction",
																	result.returnMessage);
														}
													}
													// Adapter count before the reload, compared
													// afterwards to tell whether the fetch added
													// anything.
													int beforeLoad = bookAdapter
															.getCount();
													String sql = "Select distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_Width,_Height,_NewOrOldInWeek,";
													sql += "_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,";
													// Unlike the first query this has no limit and also
													// reads _ReaderId, so it returns every stored free
													// row, old and new.
													sql += "_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,_BookInfoIntroduceContent,_ReaderId from T_Book_Data";
													sql += " where _BookBigType= '-1' and _FreeSpace = '" + FREESPACEMARK + "'";
													sql += " group by _ID order BY _SortID desc";
													mData = dbFactory
															.queryList(sql);
													// With 10 rows shown, a reload giving 10 sets
													// notHave, while one giving 20 leaves it false.
													if (istypezero == false
															&& mData.size() <= beforeLoad) {
														notHave = true;
													}
													dbFactory.close();
												} catch (Exception e) {
													e.printStackTrace();
												}
												return null;
											}

											@Override
											protected void onPostExecute(
													Void result) {
												try {
													if (loadDialog != null) {
														loadDialog.dismiss();
													}
													// The adapter receives the whole new list, which
													// replaces the old one rather than extending it.
													bookAdapter.setMyList(mData);
													bookAdapter
															.notifyDataSetChanged();

													mFootimg.setClickable(true);
													if (notHave == true) {
														mFootimg.setVisibility(View.GONE);
														Toast.makeText(
																	getApplicationContext(),
																	"数据已加载至最后",
																	Toast.LENGTH_LONG)
																	.show();

													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}

										}.execute();

									}
								});
						booklistview.addFooterView(line);
					}
					booklistview.setAdapter(bookAdapter);
					booklistview
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Positions at or past mData.size() belong to the footer row,
									// so taps on it do nothing here.
									if (position < mData.size()) {
										seletedPosition = position;
										
										Bundle bundle = new Bundle();
										// The row map is cast to HashMap to go into the bundle as
										// a Serializable, alongside this class as activityName.
										bundle.putSerializable("map", (HashMap)mData.get(position));
										bundle.putSerializable("activityName",FreeBookActivity.class);
										bundle.putString("isSendData", "1");
										startActivityProcess(
												BookDetailActivity.class, bundle);
										// This activity is finished, so the detail screen does not
										// sit on top of it.
										finish();																				
										overridePendingTransition(
												R.anim.push_left_in,
												R.anim.stay_here);
									}
								}

							});

				} else {
					ImageView alterImage = new ImageView(
							getApplicationContext());
					RelativeLayout.LayoutParams alterImageP = new RelativeLayout.LayoutParams(
							(int) (ShowConstant.displayHeight * 0.3169),
							(int) (ShowConstant.displayHeight * 0.176));
					alterImageP.setMargins(
							0,
							(int) ((ShowConstant.displayHeight * 0.0375f) + 0.5f),
							0, 0);
					alterImageP.addRule(RelativeLayout.CENTER_IN_PARENT);
					alterImage.setLayoutParams(alterImageP);
					alterImage.setBackgroundResource(R.drawable.alter_nobook);
					// The no-book image goes into proLayout in place of list rows.
					proLayout.addView(alterImage);
				}

			} else {
				// A centered wrapper holds the Wi-Fi alert image inside proLayout.
				RelativeLayout re = new RelativeLayout(getApplicationContext());
				RelativeLayout.LayoutParams ReLP = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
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

			// The list is shown in every branch; in the image branches it has no adapter and so no
			// rows.
			booklistview.setVisibility(View.VISIBLE);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Runs the default back handling first, then clears the stored rows and opens MyTabController
	 * with TAB 444 and a slide-out animation.
	 */
	public void onBackPressed() {
		super.onBackPressed();

		try {
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			// Deletes every row with _BookBigType -1, not only those marked with FREESPACEMARK, so
			// the next visit starts from an empty set.
			String sqlDel2 = "delete from T_Book_Data where _BookBigType=-1";
			dbFactory.executeUpdate(sqlDel2);
			dbFactory.close();
			dbFactory = null;
		} catch (Exception e) {
			if (dbFactory != null) {
				dbFactory.close();
				dbFactory = null;
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt("TAB", 444);
		startActivityProcess(MyTabController.class, bundle);
		
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}

	@Override
	protected void onStop() {
		// Whenever the activity stops, the dialog and connection are released; later code opens a
		// new DBFactory before each use.
		super.onStop();
		if (retDialog != null) {
			retDialog.dismiss();
			retDialog = null;
		}
		if (dbFactory != null) {
			dbFactory.close();
			dbFactory = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAsynTask != null) {
			// Cancels only the first load; a load-more task still running is not reached from
			// here.
			mAsynTask.cancel(true);
		}
		if (dbFactory != null) {
			dbFactory.close();
			dbFactory = null;
		}
		if (booklistview != null) {
			booklistview.destroyDrawingCache();
			booklistview = null;
		}
		if (mData != null) {
			mData.clear();
			mData = null;
		}
		if (mFootimg != null) {
			mFootimg.destroyDrawingCache();
			mFootimg = null;
		}
		if (cache != null) {
			// Empties the BitmapCache taken from getInstance before dropping the reference.
			cache.clearCache();
			cache = null;
		}
		if (loadDialog != null) {
			loadDialog.dismiss();
			loadDialog = null;
		}
		if (retDialog != null) {
			loadDialog.dismiss();
			retDialog = null;
		}
		if (proLayout != null) {
			proLayout.destroyDrawingCache();
			proLayout = null;
		}
		if (classPro != null) {
			classPro.destroyDrawingCache();
			classPro = null;
		}
		if (bookAdapter != null) {
			// The adapter's destory call runs last, after the views and data it used have been
			// released.
			bookAdapter.destory();
			bookAdapter = null;
		}
	}
}
