/*
 * Shows the signed-in reader's bought books. onCreate sizes the title bar and a spinning progress
 * wheel from the screen dimensions, then a background task runs BuyBookRecordAction for the first
 * 10 records and reads that reader's paid rows (_CashStatus=1) from the local T_Book_Data table.
 * When the task finishes, showBoughtBook replaces the wheel with the list, an empty-state image,
 * or, when isWiFiActive() is false, an alert image. A footer button loads 10 more rows per click,
 * starting from the highest _SortID already stored. haveBoughtList, reader and dbFactory are
 * shared by these steps, and onDestroy deletes the reader's paid rows and closes the database.
 */
package com.zalvanor.android.view;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.BuyBookRecordAction;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.List;
import java.util.Map;

public class BoughtBookActivity extends EbookActivity {
	
	/**
	 * Fixed ids given to the inflated views in onCreate; ID_BOUGHTTITLELAYOUT is the anchor for
	 * the BELOW rules on the progress layout and on the list.
	 */
	private static final int ID_BOLEBT = 2;// 返回键id
	private static final int ID_BOUGHTTITLELAYOUT = 81;
	private RelativeLayout proLayout;
	private ProgressWheel boughtPro;
	private Typeface face;
	private Reader reader = null;
	private DBFactory dbFactory = null;
	private SDCardUtil sdu = new SDCardUtil();
	private ImageView footimg;
	private TextView resulttext;
	private float textSizedp;
	/**
	 * Id given to the progress wheel so that result_text can be placed BELOW it.
	 */
	private int ID_PROGRESS = 94;
	/**
	 * Rows shown by the list. The background tasks write it, and onPostExecute reads it on the UI
	 * thread. Each load-more replaces it with a new list of up to 10 more rows.
	 */
	private List<Map<String, Object>> haveBoughtList = null;
	private ProgressDialog loadDialog;
	/**
	 * Set once a load-more returns fewer rows than requested. It is never reset, so the footer
	 * stays hidden afterwards.
	 */
	private boolean notHave = false;
	private BoughtBookListAdapter boughtAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_book_bought);

		try {
			// reader and dbFactory must be set before the background task runs, since its query
			// and onDestroy both use reader.userId and dbFactory.
			reader = sdu.getLatestLoginReader();
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			textSizedp = ShowConstant.adjustFontSize(ShowConstant.displayWidth,
					ShowConstant.displayHeight);

			// 标题栏
			RelativeLayout bought_title_layout = (RelativeLayout) findViewById(R.id.bought_title_layout);
			bought_title_layout.setId(ID_BOUGHTTITLELAYOUT);
			// Heights are fractions of the screen height, rounded by adding 0.5 before the int
			// cast: a 1280 px display gives 1280 × 0.0875 + 0.5 = 112.5, stored as 112.
			RelativeLayout.LayoutParams rank_titleLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					(int) ((ShowConstant.displayHeight * 0.0875f) + 0.5f));
			rank_titleLP.addRule(RelativeLayout.ABOVE);
			bought_title_layout.setLayoutParams(rank_titleLP);

			ImageView bought_left_btn = (ImageView) bought_title_layout
					.findViewById(R.id.bought_left_btn);
			bought_left_btn.setId(ID_BOLEBT);
			RelativeLayout.LayoutParams backBtnP = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.196667f),
					(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
			backBtnP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			backBtnP.addRule(RelativeLayout.CENTER_VERTICAL);
			bought_left_btn.setPadding(
					(int) (ShowConstant.displayWidth * 0.03f), 0, 0, 0);
			bought_left_btn.setLayoutParams(backBtnP);
			bought_left_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});

			TextView rank_title = (TextView) findViewById(R.id.book_bought_title);
			RelativeLayout.LayoutParams raTiP = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.666666f + 0.5f),
					(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
			raTiP.addRule(RelativeLayout.CENTER_IN_PARENT);
			rank_title.setLayoutParams(raTiP);
			rank_title.setText("\u5df2\u8d2d\u4e70\u4e66\u7c4d");
			rank_title.setTextSize(textSizedp);

			proLayout = (RelativeLayout) findViewById(R.id.bought_progresslayout);
			RelativeLayout.LayoutParams progressLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			progressLP.addRule(RelativeLayout.BELOW, ID_BOUGHTTITLELAYOUT);
			proLayout.setLayoutParams(progressLP);
			boughtPro = (ProgressWheel) proLayout
					.findViewById(R.id.progressBar1);
			boughtPro.setId(ID_PROGRESS);
			// The wheel keeps spinning until showBoughtBook hides it.
			boughtPro.spin();

			resulttext = (TextView) proLayout.findViewById(R.id.result_text);
			RelativeLayout.LayoutParams txtP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			txtP.addRule(RelativeLayout.CENTER_HORIZONTAL);
			txtP.addRule(RelativeLayout.BELOW, ID_PROGRESS);
			resulttext.setLayoutParams(txtP);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Started even if the setup above threw, since that catch only prints the trace;
		// doInBackground runs off the UI thread and onPostExecute runs back on it.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// The first page is requested with start id 0 and count 10, matching the limit
					// 10 of the local query below.
					BuyBookRecordAction bookAction = new BuyBookRecordAction(
							getBaseContext());
					Bundle bundle = new Bundle();
					bundle.putInt("_nextStartID", 0);
					bundle.putInt("_nextCount", 10);
					bookAction.doAction(bundle);

					// 查询满足的所有数据
					String sqlShop = "Select  distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,_NewOrOldInWeek,";
					sqlShop += "_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,";
					sqlShop += "_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,";
					sqlShop += "_BookInfoIntroduceContent ";
					sqlShop += "From T_Book_Data ";
					// Only paid rows (_CashStatus=1) of the logged-in reader are read, in _SortID
					// order.
					sqlShop += "where _CashStatus=1 and _ReaderId= '"
							+ reader.userId + "' ";
					sqlShop += "Order By _SortID limit 10";
					
					// If anything in this block throws, haveBoughtList stays null and
					// showBoughtBook takes the empty-state branch.
					haveBoughtList = dbFactory.queryList(sqlShop);

				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				// Called on the UI thread once the query finishes, so view changes are allowed
				// here.
				showBoughtBook();
				proLayout.invalidate();
			}

		}.execute();

	}

	/**
	 * 显示已购的书籍
	 */
	private void showBoughtBook() {
		// onStop nulls boughtPro, so a load that finishes after the activity has stopped skips all
		// view work.
		if (boughtPro != null) {
			boughtPro.setVisibility(View.GONE);
			resulttext.setVisibility(View.GONE);
			try {
				ListView boughtListview = (ListView) findViewById(R.id.boughtlistview);
				RelativeLayout.LayoutParams boutListP = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				boutListP.addRule(RelativeLayout.BELOW, ID_BOUGHTTITLELAYOUT);
				boughtListview.setLayoutParams(boutListP);

				if (isWiFiActive()) {

					// A null or empty list shows the no-bought-book image instead of the list.
					if (haveBoughtList != null && haveBoughtList.size() > 0) {
						boughtAdapter = new BoughtBookListAdapter(this,
								haveBoughtList, reader, dbFactory,
								ShowConstant.displayWidth,
								ShowConstant.displayHeight, face);
						LinearLayout line = new LinearLayout(
								getApplicationContext());
						line.setBackgroundColor(Color.WHITE);
						line.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT,
								(int) (ShowConstant.displayHeight * 0.088)));
						line.setGravity(Gravity.CENTER);
						RelativeLayout.LayoutParams fotLp = new RelativeLayout.LayoutParams(
								(int) (ShowConstant.displayWidth * 0.8),
								(int) (ShowConstant.displayWidth * 0.12));

						footimg = new ImageView(BoughtBookActivity.this);
						line.addView(footimg, fotLp);
						// The read-more footer shows only when the row count is a multiple of 5:
						// 10 rows show it, 7 rows hide it.
						if (haveBoughtList.size() == 0) {
							footimg.setVisibility(View.GONE);
						} else if (haveBoughtList.size() % 5 != 0) {
							footimg.setVisibility(View.GONE);
						} else {
							footimg.setVisibility(View.VISIBLE);
						}
						footimg.setImageResource(R.drawable.read_more);
						footimg.setBackgroundResource(R.drawable.button_press_blue);
						footimg.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Further taps are ignored until onPostExecute makes the footer
								// clickable again.
								footimg.setClickable(false);
								loadDialog = showProgressDialog("数据加载中...");
								new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(
											Void... params) {
										try {

											// A local DBFactory on the same file is used here and
											// closed after the re-query, so the field that the
											// adapter and onDestroy use stays open.
											DBFactory dbFactory = new DBFactory(
													SDCardUtil.APP_FORDER_PATH
															+ "/data/ebook2.data");

											// max() with no GROUP BY yields one row, the highest
											// _SortID already stored for this reader; the next
											// page is requested starting from it.
											String sql1 = "select max(_SortID) AS SORT  from T_Book_Data ";
											sql1 = sql1
													+ "where _CashStatus=1 and _ReaderId= '"
													+ reader.userId + "'";
											sql1 = sql1
													+ " Order By _SortID desc";

											List<Map<String, Object>> list = dbFactory
													.queryList(sql1);
											MyLog.d("mpre", "list" + list);
											for (int i = 0; i < list.size(); i++) {
												int sortID = Integer
														.parseInt(list.get(i)
																.get("SORT")
																.toString());

												BuyBookRecordAction bookAction = new BuyBookRecordAction(
														getBaseContext());
												Bundle bundle = new Bundle();
												bundle.putInt(
														"_nextStartID",
														sortID);
												bundle.putInt(
														"_nextCount",
														10);
												ActionResult result = bookAction
														.doAction(bundle);

												// A non-zero return code is only logged; the local
												// re-query below still runs.
												if (result.returnCode != 0) {
													MyLog.e("BuyBookRecordAction",
															result.returnMessage);
												}

												
												// The list is re-read with limit beforeLoad + 10, so
												// it is replaced by a longer prefix rather than
												// appended to: 10 rows before asks for 20.
												int beforeLoad = haveBoughtList.size();
												// 重新设置listview的数据
												String sql = "Select _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,_NewOrOldInWeek,_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,_BookInfoIntroduceContent,_ReaderId from T_Book_Data ";
												sql = sql
														+ "where _CashStatus=1 and _ReaderId= '"
														+ reader.userId + "'";
												sql = sql
														+ " Order By _SortID limit "
														+ (beforeLoad + 10);
												haveBoughtList = dbFactory
														.queryList(sql);
												dbFactory.close();
												dbFactory = null;
												
												//如果加载之后的数据没有增长，那么就使footView消失
												if (haveBoughtList.size() < beforeLoad + 10) {
													notHave = true;
												}
											}

										} catch (Exception e) {
											e.printStackTrace();
										}

										return null;
									}

									@Override
									protected void onPostExecute(Void result) {
										// Runs on the UI thread. It hands the new list to the
										// adapter, redraws, and re-enables the footer, then hides
										// the footer with a notice once notHave is set.
										loadDialog.dismiss();
										boughtAdapter
												.setmData(haveBoughtList);
										boughtAdapter.notifyDataSetChanged();
										footimg.setClickable(true);
										if (notHave) {
											footimg.setVisibility(View.GONE);
											Toast.makeText(
													getApplicationContext(),
													"数据已加载至最后",
													Toast.LENGTH_LONG).show();
										}
										

									}
								}.execute();
							}
						});
						boughtListview.addFooterView(line);
						boughtListview.setAdapter(boughtAdapter);
						boughtListview.setVisibility(View.VISIBLE);
						boughtListview.setDivider(getResources().getDrawable(
								R.drawable.listviewlinecolor));
						boughtListview.setCacheColorHint(Color.TRANSPARENT);
						boughtListview.setDividerHeight(1);
					}

					else {
						// A full-size white image covers the progress layout, and the
						// alter_noboughtbook drawable is centred on top of it.
						ImageView img = new ImageView(getApplicationContext());
						RelativeLayout.LayoutParams imgLP = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								RelativeLayout.LayoutParams.MATCH_PARENT);
						img.setLayoutParams(imgLP);
						img.setBackgroundColor(Color.WHITE);
						proLayout.addView(img);
						ImageView alterImage = new ImageView(
								getApplicationContext());

						RelativeLayout.LayoutParams alterImageP = new RelativeLayout.LayoutParams(
								(int) (ShowConstant.displayHeight * 0.3169),
								(int) (ShowConstant.displayHeight * 0.176));
						alterImageP.setMargins(0,
								(int) ((ShowConstant.displayHeight * 0.0375f) + 0.5f),
								0, 0);
						alterImageP.addRule(RelativeLayout.CENTER_IN_PARENT);
						alterImage.setLayoutParams(alterImageP);
						alterImage
								.setBackgroundResource(R.drawable.alter_noboughtbook);
						proLayout.addView(alterImage);
					}

				} else {

					// When isWiFiActive() returns false, no list is built; a centred wrapper holds
					// the alter image, sized from the screen height.
					RelativeLayout re = new RelativeLayout(
							getApplicationContext());
					RelativeLayout.LayoutParams ReLP = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					ReLP.addRule(RelativeLayout.CENTER_IN_PARENT);
					re.setLayoutParams(ReLP);
					proLayout.addView(re);

					ImageView alterImage = new ImageView(getApplicationContext());
					alterImage.setBackgroundResource(R.drawable.alter);
					RelativeLayout.LayoutParams alterImageP = new RelativeLayout.LayoutParams(
							(int) (ShowConstant.displayHeight * 0.3169),
							(int) (ShowConstant.displayHeight * 0.176));
					alterImageP.addRule(RelativeLayout.CENTER_HORIZONTAL);
					alterImage.setLayoutParams(alterImageP);
					re.addView(alterImage);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (boughtPro != null) {
			boughtPro = null;
		}

		if (resulttext != null) {
			resulttext = null;
		}
		// The activity finishes whenever it stops, so it is never resumed from the background. The
		// fields cleared above are not reused; reader is cleared at destroy, after its rows go.
		finish();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the superclass back handling, AccountUIActivity is started with no extras, and the
		// exit slides out to the right.
		startActivityProcess(AccountUIActivity.class, null);
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			//数据操作后删除数据表中的数据
			if(dbFactory != null){
				
				try {
					// Deletes this reader's paid rows, so the local table holds them only while
					// this screen exists.
					String sqlDel2 = "delete from T_Book_Data where _CashStatus=1 and _ReaderId= '"+reader.userId+"'";
					dbFactory.executeUpdate(sqlDel2);
					dbFactory.close();
					dbFactory = null;
					if (reader != null) {
						reader = null;
					}
				} catch (Exception e) {
					// If the delete fails, the connection is still closed; in that case reader is
					// left set.
					if(dbFactory != null){
						dbFactory.close();
						dbFactory = null;
					}
				}
			}
		} catch (Exception e) {
			// Closes the database if anything above escapes the inner catch.
			if (dbFactory != null) {
				dbFactory.close();
			}
			e.printStackTrace();
		}
	};
}
