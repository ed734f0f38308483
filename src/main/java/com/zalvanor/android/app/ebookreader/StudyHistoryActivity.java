/*
 * Shows the user's reading history: a header of four statistics, then a short list of books from
 * the local ebook database. onCreate lays out the title and header, and fills the four stat views
 * from SQLite counts and the "totleTime" preferences while the views are still invisible. 200 ms
 * later the handler starts a chain of animations that reveals the four views one after another.
 * The end of the last animation starts a background task that loads up to five books into
 * mTotalTypeList. The UI thread then swaps the placeholder adapter for a HistoryAdapter over that
 * list, and tapping a row opens BookDetailActivity with that row's map.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.ClassGroupAction;
import com.zalvanor.android.view.HistoryAdapter;
import com.zalvanor.android.view.ImageDownloader;
import com.zalvanor.android.view.MyButton;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.ProgressBarAdapter;
import com.zalvanor.android.view.ShowConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StudyHistoryActivity extends EbookActivity 
{
	private ListView mListView;
	/**
	 * Rows for the book list, one map per book. The background query in reFreshMeth replaces this
	 * list, and the UI thread reads it in setProgressVisble and in the item-click listener, so it
	 * stays empty until that query returns.
	 */
	private List<Map<String,Object>> mTotalTypeList = new ArrayList<Map<String,Object>>();
	/**
	 * Base text size from ShowConstant.adjustFontSize, set before initTitle and initView read it.
	 * Each statistic span uses this plus 3 for the number and minus 4 for the caption.
	 */
	private float mTextSizedp;
	/**
	 * Total reading time in whole minutes, with 2 to 59999 stored milliseconds rounded up to 1.
	 * Both initReadTotleTime and initReadMinuteTime compute and store it.
	 */
	private long mTotleTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.study_history_activity);
		mTextSizedp = ShowConstant.adjustFontSize(ShowConstant.displayWidth, ShowConstant.displayHeight);
		initTitle();
		initView();
		// Delays the reveal animations by 200 ms. The handler ignores the message's what value (1)
		// and runs initAnimation for any message.
		handler.sendEmptyMessageDelayed(1, 200);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
	}
	
	/**
	 * 初始化View
	 */
	private void initView()
	{
		// The header is added to the list, so it scrolls with the rows and takes adapter position
		// 0, which the item-click listener skips.
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.study_history_listhandview, null);
		mListView = (ListView)findViewById(R.id.history_listView);
		mListView.setDivider(null);
		mListView.addHeaderView(view);
		mListView.setCacheColorHint(0);
    	// A ProgressBarAdapter fills the list until setProgressVisble installs the HistoryAdapter
    	// after the animations finish.
    	mListView.setAdapter(new ProgressBarAdapter(getApplicationContext()));
    	
    	RelativeLayout history_popLayout= (RelativeLayout)view.findViewById(R.id.history_poplayout);
    	TextView history_readed   		=(TextView)view.findViewById(R.id.history_readed);
    	TextView history_readend  		=(TextView)view.findViewById(R.id.history_readend);
    	TextView history_readminute 	=(TextView)view.findViewById(R.id.history_readminute);
    	TextView history_readtotle  	=(TextView)view.findViewById(R.id.history_readtotle);
    	TextView history_funny			=(TextView)view.findViewById(R.id.history_funny);
    	
    	// Hidden here so initAnimation can reveal each one in turn; their text is still filled in
    	// below.
    	history_readed.setVisibility(View.INVISIBLE);
    	history_readend.setVisibility(View.INVISIBLE);
    	history_readminute.setVisibility(View.INVISIBLE);
    	history_readtotle.setVisibility(View.INVISIBLE);
    	
    	// String.format inserts the count into the string resource. The spans then treat the first
    	// readMinute.length() characters as the number, so the resource must put the number first.
    	// Example: a count of 12 gets size mTextSizedp+3 on "12" and mTextSizedp-4 on the caption
    	// after it.
    	String data=getResources().getString(R.string.history_readed);
    	String readMinute =String.valueOf(getReadedData());
    	data=String.format(data,readMinute);
		SpannableString WordtoSpan = new SpannableString(data);    
        WordtoSpan.setSpan(new AbsoluteSizeSpan((int)(mTextSizedp+3), true), 0, readMinute.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordtoSpan.setSpan(new AbsoluteSizeSpan((int)(mTextSizedp-4), true), readMinute.length(), data.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		history_readed.setText(WordtoSpan);
		
		data=getResources().getString(R.string.history_readend);
    	readMinute =String.valueOf(getReadendData());
    	data=String.format(data,readMinute);
		WordtoSpan = new SpannableString(data);    
        WordtoSpan.setSpan(new AbsoluteSizeSpan((int)(mTextSizedp+3), true), 0, readMinute.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        WordtoSpan.setSpan(new AbsoluteSizeSpan((int)(mTextSizedp-4), true), readMinute.length(), data.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        history_readend.setText(WordtoSpan);
        
        // Each call reads "totletime" on its own and writes mTotleTime, so swapping the two calls
        // would not change either view's number.
        initReadTotleTime(history_readtotle);
        initReadMinuteTime(history_readminute);
        
        
        // Header sizes are fractions of the display width. Example: a width of 720 gives a header
        // 432 px tall, a 236 px square "readed" view at left 36 and top 22, a 166 px "readend"
        // view to its right, a 195 px minute view at left 221 and top 205, and a 243 px total view
        // pinned bottom-right with 36 px margins.
        LinearLayout.LayoutParams popLayoutParm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,(int)(ShowConstant.displayWidth*0.6));
		history_popLayout.setLayoutParams(popLayoutParm);
			
		RelativeLayout.LayoutParams readedParm= new RelativeLayout.LayoutParams((int)(ShowConstant.displayWidth*0.3281),(int)(ShowConstant.displayWidth*0.3281));
		readedParm.setMargins((int)(ShowConstant.displayWidth*0.05f),(int)(ShowConstant.displayWidth*0.031f), 0, 0);
		MyLog.d("", "history_readed topMargin = " + (int)(ShowConstant.displayWidth*0.031f));
		MyLog.d("", "history_readed leftMargin = " + (int)(ShowConstant.displayWidth*0.05f));
		history_readed.setLayoutParams( readedParm);
				
		RelativeLayout.LayoutParams readendParm= new RelativeLayout.LayoutParams((int)(ShowConstant.displayWidth*0.2312),(int)(ShowConstant.displayWidth*0.2312));
		readendParm.addRule(RelativeLayout.ALIGN_PARENT_TOP);	
		// This rule places the view by history_readed's id, so both views must sit in the same
		// RelativeLayout.
		readendParm.addRule(RelativeLayout.RIGHT_OF, R.id.history_readed);
		readendParm.leftMargin=(int)(ShowConstant.displayWidth*0.065f);
		readendParm.topMargin=(int)(ShowConstant.displayWidth*0.031f);
		MyLog.d("", "history_readend leftMargin = " + (int)(ShowConstant.displayWidth*0.065f));
		history_readend.setLayoutParams(readendParm);
				 
		RelativeLayout.LayoutParams readminuteParm= new RelativeLayout.LayoutParams((int)(ShowConstant.displayWidth*0.2718),(int)(ShowConstant.displayWidth*0.2718));
		readminuteParm.leftMargin=(int)(ShowConstant.displayWidth*0.3078f);
		readminuteParm.topMargin=(int)(ShowConstant.displayWidth*0.2859f);
		history_readminute.setLayoutParams(readminuteParm);		
				
		RelativeLayout.LayoutParams  readtotleParm= new RelativeLayout.LayoutParams((int)(ShowConstant.displayWidth*0.3375),(int)(ShowConstant.displayWidth*0.3375));	
		readtotleParm.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
		readtotleParm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);		
		readtotleParm.bottomMargin=(int)(ShowConstant.displayWidth*0.05f);
		readtotleParm.rightMargin =(int)(ShowConstant.displayWidth*0.05f);
		history_readtotle.setLayoutParams(readtotleParm);		
		
		history_funny.setPadding((int)(ShowConstant.displayWidth*0.05f),(int)(ShowConstant.displayWidth*0.05f),0,0);
		history_funny.setTextSize(mTextSizedp);
		history_funny.setTextSize((int)(mTextSizedp*0.8));

	}

	private void initReadMinuteTime(TextView history_readminute) 
	{
		SharedPreferences sp=getSharedPreferences("totleTime",Context.MODE_APPEND);
		Long totletime = sp.getLong("totletime", 0);
		// 2 to 59999 ms counts as 1 minute; any other value is truncated to whole minutes, so 0 or
		// 1 ms gives 0 and 150000 ms gives 2.
		if(totletime < 60000 && totletime > 1)
		{
			mTotleTime = 1;
		}else
		{
			mTotleTime = totletime/60000;
		}
		MyLog.d("totleTime","mTotleTime "+ mTotleTime);
		
		// If "usetime" was never stored it reads as 0. The elapsed time then equals the current
		// epoch time, and the per-day branch divides by a very large day count.
		long time = sp.getLong("usetime", 0);
		// Elapsed milliseconds since the stored "usetime", the first start (MyTabController).
		time = System.currentTimeMillis() - time ;
		MyLog.d("totleTime","time "+ time);
		String totleTime =String.valueOf(mTotleTime);
		// Under one day (86400000 ms) of use, the daily figure shows the total minutes unchanged.
		if(time<86400000)
		{
			MyLog.d("","");
			String data=getResources().getString(R.string.history_minute);
			data=String.format(data,totleTime);
			SpannableString WordtoSpan = new SpannableString(data);    
			WordtoSpan.setSpan(new AbsoluteSizeSpan((int)mTextSizedp+3, true), 0, totleTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan.setSpan(new AbsoluteSizeSpan((int)(mTextSizedp-4), true), totleTime.length(), data.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			history_readminute.setText(WordtoSpan);
		}else
		{
			// Whole days of use, at least 1 here because time is at least 86400000, so the
			// division below cannot be by zero. A positive total that averages to 0 shows 1.
			// Example: 90 minutes over 3 days shows 30, 2 minutes over 5 days shows 1, and 0
			// minutes shows 0.
			time = time/86400000;
			
			String data=getResources().getString(R.string.history_minute);
			String totleTime1 = String.valueOf(mTotleTime/time > 0? mTotleTime/time:(mTotleTime>0?1:0));
			data=String.format(data,totleTime1);
			SpannableString WordtoSpan = new SpannableString(data);    
			WordtoSpan.setSpan(new AbsoluteSizeSpan((int)mTextSizedp+3, true), 0, totleTime1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan.setSpan(new AbsoluteSizeSpan((int)(mTextSizedp-4), true), totleTime1.length(), data.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			history_readminute.setText(WordtoSpan);
		}
	}

	private void initReadTotleTime(TextView history_readtotle) 
	{
		SharedPreferences sp=getSharedPreferences("totleTime",Context.MODE_APPEND);
		Long time = sp.getLong("totletime", 0);
		MyLog.d("totleTime","time "+ time);
		String data;
		// Between 2 and 59999 ms the total shows as 1 minute. The number is then the single
		// character "1", so the span split is fixed at index 1.
		if(time < 60000 && time > 1)
		{
			mTotleTime = 1;
			data=getResources().getString(R.string.history_minutetotle);
			data=String.format(data,String.valueOf(1));
			SpannableString WordtoSpan = new SpannableString(data);    
			WordtoSpan.setSpan(new AbsoluteSizeSpan((int)mTextSizedp+3, true), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan.setSpan(new AbsoluteSizeSpan((int)(mTextSizedp-4), true), 1, data.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			history_readtotle.setText(WordtoSpan);
		}else
		{
			// Otherwise the total is truncated to whole minutes: 150000 ms shows 2, and 0 or 1 ms
			// shows 0.
			time = time/60000;
			data=getResources().getString(R.string.history_minutetotle);
			data=String.format(data,String.valueOf(time));
			SpannableString WordtoSpan = new SpannableString(data);    
			WordtoSpan.setSpan(new AbsoluteSizeSpan((int)mTextSizedp+3, true), 0, String.valueOf(time).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			WordtoSpan.setSpan(new AbsoluteSizeSpan((int)(mTextSizedp-4), true), String.valueOf(time).length(), data.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			history_readtotle.setText(WordtoSpan);
			mTotleTime = time;
		}
	}

	/*
	 * 获取多少本已读
	 */
	private int getReadedData() 
	{

		List<Map<String,Object>> data = null;
		// Counts books with any progress. These are shelf books not marked deleted that also have
		// a download row and a non-empty _Percent, plus imported books with a non-empty _Percent.
		// Only the row counts are used, and each list is cleared right after.
		int bookCount = 0;
        DBFactory dbFactory = null;
		try 
		{
			// Opens the same database file that getReadendData and reFreshMeth use, freshly on
			// each call.
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH+ "/data/ebook2.data");
			String sqlTable = "Select a._ID _ID From T_Reader_Space_Shelf a,T_Reader_Space_Download c ";
			sqlTable += "where a._IsDeleted=0 and a._ID=c._ID and _Percent != ''";
			data = dbFactory.queryList(sqlTable);
			
			if (data != null) 
			{
				bookCount = data.size();
				data.clear();
			}
			
			String sqlImportShelf = "Select _Uuid,_ImportBookName,_BookPath ";
            sqlImportShelf += "From T_Import_Book_Shelf where _Percent != ''";   
			data = dbFactory.queryList(sqlImportShelf);
            dbFactory.close();
            if (data != null) 
			{
				bookCount += data.size();
				data.clear();
			}
          
		} catch (Exception e)
		{
            // The DBFactory constructor can throw while dbFactory is still null, so close only
            // when it was created.
            if(dbFactory != null)
                dbFactory.close();
			e.printStackTrace();
		}
		// On failure this returns whatever was counted before the exception, or 0 if the first
		// query failed.
		return bookCount;
	}

	/*
	 * 获取多少本已经读完
	 */
	private long getReadendData() 
	{
		// Counts finished books on both the reader shelf and the import shelf. If an exception
		// interrupts either loop, the partial count is returned.
		long count = 0;
		try 
		{
			DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH+ "/data/ebook2.data");
			String sql = "Select _Percent,_isJingPin From T_Reader_Space_Shelf ";
			
			List<Map<String,Object>> list = dbFactory.queryList(sql);;
			if(list != null)
			{
				for(Map<String,Object>map :list)
				{
					// Columns are read back by upper-case names, and the cast needs string values.
					// A non-string value throws, and the outer catch ends the counting.
					String percent  = (String) map.get("_PERCENT");
					String isOver   = (String) map.get("_ISJINGPIN");
					// A row counts as finished when _Percent contains "100", or when it equals
					// _isJingPin. Example: "100" counts, "37" counts only if _isJingPin is also
					// "37", and an empty or null _Percent never counts.
					if(percent!=null&& !percent.equals("")&&percent.contains("100"))
					{
						count++;
					}else if(percent!=null && !percent.equals("") && percent.equals(isOver))
					{
						count++;
					}
				}
			}
			
			if(list != null)
			{
				list.clear();
			}
			
			sql = "Select _Percent,_WordSize From T_Import_Book_Shelf ";			

			list = dbFactory.queryList(sql);;
			if(list != null)
			{
				for(Map<String,Object>map :list)
				{
					String percent  = (String) map.get("_PERCENT");
					// Same rule as above, with _WordSize taking the place of _isJingPin for
					// imported books.
					String isOver   = (String) map.get("_WORDSIZE");
					if(percent!=null&& !percent.equals("")&&percent.contains("100"))
					{
						count++;
					}else if(percent!=null && !percent.equals("") && percent.equals(isOver))
					{
						count++;
					}
				}
			}
			
			if(list != null)
			{
				list.clear();
			}
			dbFactory.close();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return count;
	}
	
	private void initAnimation() 
	{
 
		// The four animations run in the order readed, readend, readminute, readtotle. Each one's
		// end callback shows its own view and attaches the next animation, and the last one calls
		// reFreshMeth. They are built last-to-first because each listener refers to the animation
		// declared before it.
		final Animation animationReadTotle = AnimationUtils.loadAnimation(this, R.anim.alpha_rotate);
		animationReadTotle.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) 
			{
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				
			}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// The last link shows the total view and starts loading the book list, so the list
				// appears only after all four stats are visible.
				TextView history_readtotle=(TextView)findViewById(R.id.history_readtotle);
				history_readtotle.setVisibility(View.VISIBLE);
				reFreshMeth();
			}
	    });
		 
		 final Animation animationReadMinute = AnimationUtils.loadAnimation(this, R.anim.alpha_rotate);
		 animationReadMinute.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) 
			{
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				
			}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				TextView history_readminute=(TextView)findViewById(R.id.history_readminute);
				history_readminute.setVisibility(View.VISIBLE);
				TextView history_readtotle=(TextView)findViewById(R.id.history_readtotle);
				history_readtotle.setAnimation(animationReadTotle);
			}
	    });
		 
		 final Animation animationReadend = AnimationUtils.loadAnimation(this, R.anim.alpha_rotate);
		 animationReadend.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) 
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				TextView history_readend=(TextView)findViewById(R.id.history_readend);
				history_readend.setVisibility(View.VISIBLE);
				TextView  history_readminute=(TextView)findViewById(R.id.history_readminute);	
				history_readminute.setAnimation(animationReadMinute);
			}
	    });
		 
		 final Animation animationReaded = AnimationUtils.loadAnimation(this, R.anim.alpha_rotate);
		 // Only the first view gets its animation here; each later view gets its animation from
		 // the previous animation's end callback.
		 TextView history_readed=(TextView)findViewById(R.id.history_readed);
		 history_readed.setAnimation(animationReaded);
		 animationReaded.setAnimationListener(new  Animation.AnimationListener(){
 
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}

			@Override
			public void onAnimationEnd(Animation animation) 
			{
				TextView  history_readed=(TextView)findViewById(R.id.history_readed);	
				history_readed.setVisibility(View.VISIBLE);
				TextView  history_readend=(TextView)findViewById(R.id.history_readend);	
				history_readend.setAnimation(animationReadend);
			}
			 
		  });
		 
	}
	
	private void initTitle()
	{
    	RelativeLayout classbook_title_layout = (RelativeLayout)findViewById(R.id.classbook_title_layout);
    	// The title bar height is 8.75% of the display height, rounded by adding 0.5 before the
    	// int cast; a height of 1280 gives 112.
    	LinearLayout.LayoutParams classbook_titleLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(ShowConstant.displayHeight*0.0875f+0.5f));
    	classbook_titleLP.bottomMargin = 1;
		classbook_title_layout.setLayoutParams(classbook_titleLP);
		MyButton returnBack =(MyButton)findViewById(R.id.returnBtn);
		RelativeLayout.LayoutParams l_shouye =new RelativeLayout.LayoutParams((int)(ShowConstant.displayWidth*0.22f),(int)(ShowConstant.displayHeight*0.0875f+0.5f));
        l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
        returnBack.setLayoutParams(l_shouye);
        
        returnBack.setPadding((int)(ShowConstant.displayWidth*0.03f),0,0,0);
        returnBack.setText("书房");
        returnBack.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				// The button goes through onBackPressed so it gets the same return to the tab
				// screen as the hardware back key.
				onBackPressed();
			}
        });
        
        TextView classNameTv = (TextView)findViewById(R.id.className);
        classNameTv.setText("阅历");
        classNameTv.setTextSize(mTextSizedp);
        RelativeLayout.LayoutParams l_classNameTV = new RelativeLayout.LayoutParams((int)(ShowConstant.displayWidth*0.666666F+0.5f),(int)(ShowConstant.displayHeight*0.085f+0.5f));
        l_classNameTV.addRule(RelativeLayout.CENTER_HORIZONTAL);
        classNameTv.setLayoutParams(l_classNameTV);

    }
	
	/**
	 * Created with the activity on the main thread, so it uses the main looper and initAnimation
	 * runs on the UI thread.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			initAnimation();
		}
	};
	
    private void reFreshMeth() 
	{
		
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params) 
			{
        		DBFactory dbFactory = null;
				try 
				{
					//携带参数
				    ClassGroupAction action = new ClassGroupAction(getBaseContext());
				    Bundle bd=new Bundle();
				    bd.putInt("classId", -1);
				    bd.putInt("_nextStartID", 0);
				    ActionResult result = action.doAction(bd);
					if(result.returnCode==0)
					{	
						MyLog.d("MyLog", "图书分类");
					}
					
					 dbFactory 	= new DBFactory(SDCardUtil.APP_FORDER_PATH+ "/data/ebook2.data");
					 String sqlShop="Select distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_Width,_Height,_NewOrOldInWeek,";
					 sqlShop+="_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,";
					 sqlShop+="_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,";
					 sqlShop+="_BookInfoIntroduceContent ";
					 sqlShop+="From T_Book_Data ";
					 // Fetches up to five books with _BookBigType -1, one per _ID, highest _SortID
					 // first. The result replaces mTotalTypeList from this background thread.
					 sqlShop+="where _BookBigType=-1";
					 sqlShop+=" group by _ID order BY _SortID desc";
					 sqlShop+=" limit 5";

					mTotalTypeList=dbFactory.queryList(sqlShop);
					dbFactory.close();
		       	 			} 
				catch (Exception e)
				{
					// If the query fails, mTotalTypeList keeps its previous value, which at first
					// is the empty list.
					if(dbFactory != null)
						dbFactory.close();
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) 
			{
				// onPostExecute runs on the UI thread, so the adapter swap is allowed here; any
				// exception is only printed.
				try
				{
					setProgressVisble();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}
			
		}.execute();
		
	}
    
    private void setProgressVisble()
    {

		// Maps each row's _ID, _NAME and _AUTHOR to the picture, name and author views of
		// publisher_list_item, in that order.
		HistoryAdapter commonAdapter = new HistoryAdapter(this, 
							0, 
							mTotalTypeList, 
							R.layout.publisher_list_item,
	             		   new String[]{"_ID","_NAME","_AUTHOR"}, 
	             		   new int[]{R.id.item_book_pic,R.id.item_book_name,R.id.item_book_author},
	             		   ShowConstant.displayWidth,
	             		   ShowConstant.displayHeight,
	             		   null,
	             		   5);

		ImageDownloader.Mode mode = ImageDownloader.Mode.CORRECT;
		commonAdapter.getImageDownloader().setMode(mode);
    	mListView.setAdapter(commonAdapter);
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            	// Position 0 is the header, so row n of mTotalTypeList sits at position n+1. The
            	// cast below only succeeds if the row map is a HashMap.
            	if(position!=0)
                {
	                Bundle bundle = new Bundle();
	                bundle.putSerializable("map", (HashMap<String,Object>)mTotalTypeList.get(position-1));
	                bundle.putSerializable("activityName", StudyHistoryActivity.class);
	    			startActivityProcess(BookDetailActivity.class, bundle);
	    			overridePendingTransition(R.anim.push_left_in, R.anim.stay_here);
                }
            }
            });
	}


	@Override
	public void onBackPressed()
    {
    	// After the default back handling, this starts MyTabController with TAB 111 and a
    	// slide-out-right transition.
    	super.onBackPressed();
		Bundle bundle = new Bundle();
	    bundle.putInt("TAB", 111);
	    startActivityProcess(MyTabController.class,bundle);
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
    }

}
