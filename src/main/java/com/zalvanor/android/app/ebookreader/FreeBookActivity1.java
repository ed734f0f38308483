/*
 * Shows a screen of free books. On creation it sizes the title bar, back button and title from the
 * display size, builds a popup refresh button and starts a background load. reFreshMeth asks
 * HomeDataSubBookAction for the book list over the network and then reads the marked rows from a
 * local database file into rankBookListMap. setProgressVisble then swaps the spinner for a
 * ListView, an empty-list image or a no-network image. The first load, the refresh popup and
 * onResume all go through reFreshMeth, and a stored timestamp lets onResume reload once 20 minutes
 * have passed.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.HomeDataSubBookAction;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.view.BookAdapter;
import com.zalvanor.android.view.ImageDownloader;
import com.zalvanor.android.view.MyButton;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.ProgressWheel;
import com.zalvanor.android.view.ShowConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FreeBookActivity1 extends EbookActivity implements
		View.OnClickListener {
	public String KEY_RETURN_ACTIVITY_CLASS = "";
	private RelativeLayout mProLayout;
	private LinearLayout mListLayout;
	private final int ID_RALEBT = 2; // 返回按钮的ID
	private final int ID_ALTERIMAGE = 100;
	private final String FREESPACEMARK = "_FREESPACE";
	/**
	 * Rows from the last successful query, one map per book. onResume reads it to choose between
	 * an unconditional and a timed reload, and the item click uses it to guard the position.
	 */
	private List<Map<String, Object>> rankBookListMap;// 存放排行榜的数据集合
	private ListView mRankBook;// 排行榜的listview
	private ProgressWheel mSubPro;// 进度条指示
	private PopupWindow mPw;
	/**
	 * The most recent load; onResume only starts another once this one reports FINISHED, so a
	 * running load is not doubled.
	 */
	private AsyncTask<Void, Void, Void> asycTask;
	
	private Reader mReader = null;
	private DBFactory mDbFactory = null;
	private SDCardUtil mSdu = new SDCardUtil();//sd卡工具类
	private ProgressDialog mBooRanDialog = null;//排行榜dialog
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g_book_rank);
		try {
			// The reader must be loaded before reFreshMeth, whose background task reads its userId
			// and userPwd. If anything throws before reFreshMeth, asycTask stays null and onResume
			// never reloads.
			mReader = mSdu.getLatestLoginReader();
			initView();
			initRefreshButton();
			reFreshMeth();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void initView(){
		RelativeLayout rank_title_layout = (RelativeLayout) findViewById(R.id.rank_title_layout);
		RelativeLayout.LayoutParams rank_titleLP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				(int)(ShowConstant.displayHeight * 0.0875f + 0.5f));
		rank_titleLP.addRule(RelativeLayout.ABOVE);
		rank_title_layout.setLayoutParams(rank_titleLP);
		
		// 标题栏返回首页按钮
		MyButton returnBack = (MyButton) findViewById(R.id.rank_left_btn);
		returnBack.setId(ID_RALEBT);
		// Width has no +0.5, so it is truncated: 480 px gives 106.56, cast to 106.
		RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams((int)(ShowConstant.displayWidth * 0.222f), 
				(int)(ShowConstant.displayHeight * 0.0875f + 0.5f));
		l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
		returnBack.setLayoutParams(l_shouye);
		returnBack.setPadding((int)(ShowConstant.displayWidth * 0.03f), 0, 0, 0);
		returnBack.setText("推荐");
		returnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog stays up while the tab screen starts; onStop dismisses it.
				mBooRanDialog = showProgressDialog("正在准备数据...");
				Bundle bundle = new Bundle();
				// onBackPressed sends the same bundle and transition, so both routes land on the
				// same tab.
				bundle.putInt("TAB", 333);
				startActivityProcess(MyTabController.class,
						bundle);
				overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
			}
		});

		// 标题
		TextView rank_title = (TextView) findViewById(R.id.rank_title);
		RelativeLayout.LayoutParams raTiP = new RelativeLayout.LayoutParams((int)(ShowConstant.displayWidth * 0.666666f + 0.5f),
				(int)(ShowConstant.displayHeight * 0.085f+ 0.5f));
		raTiP.addRule(RelativeLayout.CENTER_IN_PARENT);
		rank_title.setLayoutParams(raTiP);
		rank_title.setText("免费专区");
		rank_title.setTextSize(mTextSizedp);

		RelativeLayout mBookrank_freepay_layout = (RelativeLayout) findViewById(R.id.bookrank_freepay_layout);
		mBookrank_freepay_layout.setVisibility(View.GONE);

		// 获取显示图书的整体布局
		mProLayout = (RelativeLayout) findViewById(R.id.rank_progresslayout);
		// 给整体列表布局创建进度条
		mSubPro = (ProgressWheel) mProLayout.findViewById(R.id.progressBar1);
		// The spinner runs until setProgressVisble hides it after a load completes.
		mSubPro.spin();

		// 创建显示图书的线性布局
		mListLayout = new LinearLayout(getApplicationContext());
		LinearLayout.LayoutParams ReLP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		mListLayout.setOrientation(LinearLayout.VERTICAL);
		mListLayout.setLayoutParams(ReLP);
		// 将显示图书的布局加载到一起
		mProLayout.addView(mListLayout);
	
	}
	private void initRefreshButton() throws Exception{
		//初始化刷新按钮
    	View view = inflateView("refresh");
    	
    	//将布局嵌入到PopupWindow中,设置高度
    	mPw = new PopupWindow(view, LayoutParams.MATCH_PARENT, (int)(ShowConstant.displayHeight * 0.08875f + 0.5f));
    	//设置文本的按钮
    	final TextView textRefresh = (TextView)view.findViewById(R.id.textRefresh);
    	textRefresh.setTextColor(Color.WHITE);
    	textRefresh.setTextSize(mTextSizedp);
    	view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing tints the label. Releasing restores white, hides the list, shows the
				// spinner, starts a new load and closes the popup. Returning false leaves the
				// event unconsumed.
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:textRefresh.setTextColor(getResources().getColor(R.color.refresh_text_color));break;
				case MotionEvent.ACTION_UP:textRefresh.setTextColor(Color.WHITE);
				mListLayout.setVisibility(View.GONE);
				mSubPro.setVisibility(View.VISIBLE);
				reFreshMeth();
				mPw.dismiss();
				break;
				
				default:
				break;
				}
				return false;
			}
		});    	
    	// The menu key toggles the refresh popup open or closed.
    	setOnMenuKeyListener(new OnMenuKeyListener() {
			
			@Override
			public void onClick() {
				try {
				if (mPw.isShowing()){
					mPw.dismiss();
				}else{
					// The popup is anchored to the activity's window decor view, which supplies a
					// window token for showAtLocation; Gravity.BOTTOM places it at the bottom of the
					// screen.
					mPw.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);//相对g_book_rank的弹出位置
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(isWiFiActive()){
			// Reloads only after the previous load has finished. With no rows the reload is
			// unconditional; otherwise it waits for the 20-minute window.
			if (asycTask != null && asycTask.getStatus() == Status.FINISHED) {
				if (rankBookListMap == null || rankBookListMap.size() < 1) {
					mListLayout.setVisibility(View.GONE);
					mSubPro.setVisibility(View.VISIBLE);
					reFreshMeth();
				} else {
					/**
					 * 距上次刷新超过20分钟则重新刷新
					 */
					long sum = 1000 * 60 * 60 * 20 / 60;
					SharedPreferences sp = getSharedPreferences("reFreshTimeSP",
							Context.MODE_APPEND);
					// A missing key yields 0, so the elapsed time is the whole clock value and far
					// exceeds the window.
					Long reFreshTime = sp.getLong("reFreshTime_bookrank", 0l);// 获取刷新的时间
					// 判断当前时间处于刷新事件和现在时间差
					if (System.currentTimeMillis() - reFreshTime > sum)
						reFreshMeth();
				}
			}
		}
	}

	/** 刷新准备 */
	public void reFreshMeth() {
		// Each call builds a new task, because an AsyncTask instance can run only once; asycTask
		// then points at the newest one for onResume's status check.
		asycTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					MyLog.i("wwww", "IntentService is onHandlerIntent...");
					HomeDataSubBookAction action = new HomeDataSubBookAction(
							getApplicationContext());
					MyLog.i("wwww", "排行数据加载...");
					Bundle reqSubBook = new Bundle();
					reqSubBook.putString(
							"userId",
							mReader.userId);
					reqSubBook.putString(
							"userPassword",
							mReader.userPwd);
					ActionResult bookResult = action.doFreeBookAction(
							reqSubBook, 10, 0);// 每页10条记录
					// On a non-zero code the database is not read, and rankBookListMap keeps
					// whatever the previous load left, possibly null.
					if (bookResult.returnCode != 0) {
						MyLog.e(HomeDataSubBookAction.class.getName(),
								"获取图书信息失败 " + bookResult.returnMessage);
					}else{
						mDbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
						// Selects rows whose _FreeSpace column equals FREESPACEMARK, one per _ID,
						// highest _RankSortID first.
						String queryShowBook = "Select * from T_Home_Data where _FreeSpace = '"+FREESPACEMARK+"'"+
						                       " group by _ID Order By _RankSortID desc"; 
						rankBookListMap = mDbFactory.queryList(queryShowBook);
						mDbFactory.close();
					}
					/** 刷新每次刷新时间 */
					SharedPreferences sp = getSharedPreferences("reFreshTimeSP",
							Context.MODE_APPEND);
					SharedPreferences.Editor edit = sp.edit();
					edit.putLong("reFreshTime_bookrank",
							System.currentTimeMillis());
					edit.commit();
				} catch (Exception e) {
						// Closes and drops the database object if one exists, so an exception
						// mid-query does not leave it open.
						if (mDbFactory != null) {
							 mDbFactory.close();
							 mDbFactory = null;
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
					mProLayout.invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
		asycTask.execute();
	}

	/** 进度条显示时的方法 */
	protected void setProgressVisble(final List<Map<String, Object>> fieldList) {
		// Old content is removed first so that repeated loads don't stack lists or images.
		mSubPro.setVisibility(View.GONE);
		mListLayout.removeAllViews();
		// There are three outcomes: WiFi with rows shows the list, WiFi without rows shows the
		// no-book image, and no WiFi shows the alert image. WiFi is checked here at display time,
		// not when the data was fetched.
		if (isWiFiActive()) {
			if (fieldList != null && fieldList.size() > 0) {
				/** 有书籍排行榜数据 */
				if (!fieldList.isEmpty()) {
					mRankBook = new ListView(this);
					mRankBook.setCacheColorHint(0xffffffff);
					mRankBook.setFadingEdgeLength(0);
					mRankBook.setDivider(getResources().getDrawable(R.drawable.listviewlinecolor));// 设置列表分隔线颜色
					mRankBook.setDividerHeight(1);// 设置分割线高度
					RelativeLayout.LayoutParams rankBookListP = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					mRankBook.setLayoutParams(rankBookListP);
					// 图片绘制的实现,设置不同的模式,和适配器
					ImageDownloader.Mode mode = ImageDownloader.Mode.CORRECT;
					mListLayout.addView(mRankBook);
					mListLayout.setGravity(Gravity.TOP);
					BookAdapter rankAdapter = new BookAdapter(
							this.getBaseContext(), fieldList);
					rankAdapter.getImageDownloader().setMode(mode);// 设置适配器加载模式
					mRankBook.setAdapter(rankAdapter);
					// 为列表设置监听器
					mRankBook.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Ignores positions beyond the stored rows, so the get below stays in
							// range.
							if (position < rankBookListMap.size()) {
								mBooRanDialog = showProgressDialog("正在加载数据...");//弹出对话框
								Bundle bundle = new Bundle();
								// The cast requires each row map from queryList to be a HashMap;
								// the whole row goes to BookDetailActivity as "map".
								bundle.putSerializable("map",(HashMap<?, ?>) fieldList.get(position));
								bundle.putSerializable("activityName",
										FreeBookActivity.class);
								Intent intent = new Intent();
								intent.putExtras(bundle);
								intent.setClass(getApplicationContext(),
										BookDetailActivity.class);
								startActivity(intent);
								overridePendingTransition(R.anim.push_left_in, R.anim.stay_here);
							}

						}
					});
					mRankBook.setVisibility(View.VISIBLE);
				} else {
					ImageView alterImage = new ImageView(getApplicationContext());
					alterImage.setBackgroundResource(R.drawable.alter_nobook);
					mListLayout.addView(alterImage);
					LinearLayout.LayoutParams alterImageP = new LinearLayout.LayoutParams((int)(ShowConstant.displayHeight * 0.3169),
							(int)(ShowConstant.displayHeight * 0.176));
					alterImageP.gravity = Gravity.CENTER;
					alterImage.setLayoutParams(alterImageP);
				}
			} else {// 网络正常的的数据为空
				mListLayout.setGravity(Gravity.CENTER);
				ImageView alterImage = new ImageView(getApplicationContext());
				alterImage.setBackgroundResource(R.drawable.alter_nobook);
				mListLayout.addView(alterImage);
				// Both sides scale with screen height and are truncated: 800 px gives 253.52 by
				// 140.8, so 253 by 140.
				LinearLayout.LayoutParams alterImageP = new LinearLayout.LayoutParams((int)(ShowConstant.displayHeight * 0.3169),
						(int)(ShowConstant.displayHeight * 0.176));
				alterImageP.gravity = Gravity.CENTER;
				// Top margin is 3.75% of screen height, rounded: 800 px gives 30 + 0.5, cast to
				// 30.
				alterImageP.setMargins(0,(int)(ShowConstant.displayHeight * 0.0375f+ 0.5f),0 , 0);
				alterImage.setLayoutParams(alterImageP);
			}

		} else {// 网络连接不正常
				try {
					mListLayout.setGravity(Gravity.CENTER);
					RelativeLayout re = new RelativeLayout(getApplicationContext());
					RelativeLayout.LayoutParams ReLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					ReLP.addRule(RelativeLayout.CENTER_IN_PARENT);
					re.setLayoutParams(ReLP);
					mListLayout.addView(re);
					ImageView alterImage = new ImageView(getApplicationContext());
					alterImage.setId(ID_ALTERIMAGE);
					alterImage.setBackgroundResource(R.drawable.alter);
					RelativeLayout.LayoutParams alterImageP = new RelativeLayout.LayoutParams((int)(ShowConstant.displayHeight * 0.3169),
							(int)(ShowConstant.displayHeight * 0.176));
					alterImageP.addRule(RelativeLayout.CENTER_HORIZONTAL);
					alterImageP.addRule(RelativeLayout.ABOVE);
					alterImage.setLayoutParams(alterImageP);
					re.addView(alterImage);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		// The list container is shown in every branch, because a reload hides it first.
		mListLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View arg0) {
	}
	
	/** 重写返回键的监听事件 */
	@Override
	public void onBackPressed() {
		// With the refresh popup open, the back key only closes it; otherwise it returns to the
		// tab screen.
		if (mPw.isShowing()){
			mPw.dismiss();
		}else{
			Bundle bundle = new Bundle();
			bundle.putInt("TAB", 333);
			startActivityProcess(MyTabController.class,bundle);
			overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);	
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		mSdu = null;
		// The loading dialog opened before navigating is closed here so it does not outlive the
		// visible screen.
		if (mBooRanDialog != null) {
			mBooRanDialog.dismiss();
			mBooRanDialog = null;	
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Releases the database object and empties the row list when the screen is destroyed.
			if (mDbFactory != null) {
				mDbFactory.close();
				mDbFactory = null;
			}
			if (mRankBook != null) {
				mRankBook = null;
			}
			if (rankBookListMap != null) {
				rankBookListMap.clear();
				rankBookListMap = null;
			}
		} catch (Exception e) {
			if (mDbFactory != null) {
				 mDbFactory.close();
			}
			e.printStackTrace();
		}
	}
}
