/*
 * Lists the books of one category and lets the user page through them. onCreate stores the
 * category id and name from the intent extras in static fields and sizes the title bar and
 * progress area. If the activity was reached from a book detail screen, it queries the local
 * T_Book_Data table straight away; otherwise a background task first calls ClassGroupAction to
 * fetch the first page, then reads up to ten rows. setProgressVisble hides the wheel and builds
 * the list, a "more" footer and the item clicks that open BookDetailActivity. Going back deletes
 * this category's rows, and onStop and onDestroy close the database and release views.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

public class ClassBookActivity extends EbookActivity 
{
	public static final String KEY_RETURN_ACTIVITY_CLASS="";
	
	private ProgressDialog loadDialog,retDialog;
	private HomeListForScrollAdapter bookAdapter;
	private DBFactory dbFactory=null;
	private BitmapCache cache;
	/**
	 * These three are static so they outlive the instance: an item click finishes this activity,
	 * and when it is created again from the detail screen, seletedPosition restores the row and
	 * _ID and className keep their previous values.
	 */
	private static int seletedPosition;
	private static String _ID;
	private static String className;
	private ListView booklistview=null;
	private ProgressWheel classPro;
	/**
	 * Set by the "more" loader when a reload brings no new rows; onPostExecute then hides the
	 * footer and shows a toast.
	 */
	private boolean notHave=false;
	private boolean istypezero;
	private RelativeLayout proLayout;
	private List<Map<String, Object>> mData;
	private ImageView mFootimg;
	private float textSizedp;
	/**
	 * Ids are given to views at runtime so RelativeLayout rules can refer to them; the title bar
	 * gets ID_CLASSBOOKTITLELAYOUT, and proLayout is placed below it.
	 */
	private int ID_CLASSBOOKTITLELAYOUT=81;
	private int ID_GRIDEVIEW=6;
	private int ID_ALTERIMAGE=100;
	/**
	 * Only the first-page task is kept here so onDestroy can cancel it; the task started from the
	 * footer is not stored.
	 */
	private AsyncTask<Void, Void, Void> mAsynTask = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_class_book_activity);
		this.textSizedp=ShowConstant.adjustFontSize(ShowConstant.displayWidth,ShowConstant.displayHeight);
		try 
		{
			Bundle bundle =getIntent().getExtras();
			String id=bundle.getString("_ID");
			// _ID and className are replaced only when a non-empty id is passed; otherwise the
			// static values from an earlier instance are used.
			if (bundle != null&&id!=null&&!"".equals(id)) 
			{
				_ID=bundle.getString("_ID");
				className=bundle.getString("_ClassName");
			}
			String from=bundle.getString("from");
			cache=BitmapCache.getInstance();
			dbFactory=new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
			// 标题栏
			RelativeLayout classbook_title_layout = (RelativeLayout) findViewById(R.id.classbook_title_layout);
			classbook_title_layout.setId(ID_CLASSBOOKTITLELAYOUT);
			RelativeLayout.LayoutParams classbook_titleLP=new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, (int)(ShowConstant.displayHeight*0.0875f+0.5f));
			classbook_titleLP.addRule(RelativeLayout.ABOVE);
			classbook_title_layout.setLayoutParams(classbook_titleLP);
			// 返回按钮
			final MyButton returnBack = (MyButton) findViewById(R.id.rtn);
			RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams(
					(int) (ShowConstant.displayWidth * 0.222f),
					(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
			l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
			returnBack.setLayoutParams(l_shouye);
			returnBack.setPadding((int) (ShowConstant.displayWidth * 0.03f), 0, 0, 0);
			returnBack.setText("分类");
			returnBack.setOnClickListener(new View.OnClickListener(){ 
				public void onClick(View v) 
				{ 
					onBackPressed();
				} 
			});
			// 标题
			TextView classNameTv=(TextView)findViewById(R.id.className);
			// Names longer than 10 characters are cut to 10 plus "...", e.g. a 12-character name
			// becomes 13 characters. A null name throws here, and the catch at the end skips the
			// rest of the setup.
			if (className.length()>10) 
			{
				className=className.substring(0,10)+"...";
			}
			classNameTv.setText(className);
			classNameTv.setTextSize(textSizedp);
			RelativeLayout.LayoutParams l_classNameTV = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, (int) (ShowConstant.displayHeight * 0.0875f));
			classNameTv.setLayoutParams(l_classNameTV);
			proLayout=(RelativeLayout)findViewById(R.id.search_progresslayout);
			RelativeLayout.LayoutParams gridProLP=new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			// The progress area fills the space between the title bar and the view with id
			// ID_GRIDEVIEW.
			gridProLP.addRule(RelativeLayout.BELOW,ID_CLASSBOOKTITLELAYOUT);
			gridProLP.addRule(RelativeLayout.ABOVE,ID_GRIDEVIEW);
			proLayout.setLayoutParams(gridProLP);
			classPro=(ProgressWheel)proLayout.findViewById(R.id.progressBar1);
			this.classPro.spin();//转动progressBar
			MyLog.d("classBook","from="+from);
			// Coming back from the detail screen, all rows already stored for the category are
			// read on the UI thread with no limit and no network call, so every page loaded
			// earlier shows again.
			if ("bookdetail".equals(from)) 
			{
				dbFactory=new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
				String sql="Select distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_Width,_Height,_NewOrOldInWeek,_Name,_CommonType,_BookBigType,_BookSmallType,"
						+ "_BookConvertLength,_CashStatus,_ReferencePrice,_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,"
						+ "_BookInfoIntroduceContent,_ReaderId from T_Book_Data";
				// Here the id is quoted as a text literal with its single quotes doubled, while
				// the other queries use Integer.parseInt instead.
				sql+=" where _BookBigType='"+escapeSqlLiteral(_ID)+"'";
				sql+=" group by _ID order BY _SortID desc";
				mData=dbFactory.queryList(sql);
				dbFactory.close();
				setProgressVisble();
				// This must come after setProgressVisble, because that is where booklistview is
				// assigned.
				booklistview.setSelection(seletedPosition);
			}
			else 
			{
				reFreshMeth(0);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	private static String escapeSqlLiteral(String value)
	{
		return value==null ? null : value.replace("'", "''");
	}
	/**刷新分类*/
	private void reFreshMeth(final int position)
	{
		mAsynTask = new AsyncTask<Void, Void, Void>() 
		{
			@Override
			protected Void doInBackground(Void... params) 
			{
				try 
				{
					ClassGroupAction classAction=new ClassGroupAction(getBaseContext());
					Bundle reqSubBook=new Bundle();
					// _nextStartID 0 asks for the first page. A non-zero return code is not
					// treated as failure, so the local query below still runs and shows any rows
					// already stored.
					reqSubBook.putInt("classId", Integer.parseInt(_ID));
					reqSubBook.putInt("_nextStartID", 0);
					ActionResult result=classAction.doAction(reqSubBook);
					if (result.returnCode==0) 
					{
						MyLog.d("MyLog","图书分类");
					}
					dbFactory=new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
					String sqlShop="Select distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_Width,_Height,_NewOrOldInWeek," ;
					sqlShop+="_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice," ;
					sqlShop+="_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength," ;
					sqlShop+="_BookInfoIntroduceContent ";
					sqlShop+="From T_Book_Data ";
					// A non-numeric _ID throws NumberFormatException here; the catch leaves mData
					// unchanged.
					sqlShop+="where _BookBigType="+Integer.parseInt(_ID);
					sqlShop+=" group by _ID order BY _SortID desc";
					// The limit of 10 matches the footer rule in setProgressVisble, which adds
					// "more" only when the row count is a multiple of 10.
					sqlShop+=" limit 10";
					mData=dbFactory.queryList(sqlShop);
					dbFactory.close();
				}
				catch (Exception e) 
				{
					// The database is closed and nulled on failure so that onStop and onDestroy do
					// not close it a second time.
					if(dbFactory!=null)
					{
						dbFactory.close();
						dbFactory=null;
					}
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) 
			{
				try 
				{
					// onPostExecute runs on the UI thread, so the list is built here after the
					// background query.
					setProgressVisble();
					proLayout.invalidate();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}.execute();
	}
	protected void setProgressVisble() 
	{
		try 
		{
			classPro.setVisibility(View.GONE);//ProgressBar隐藏
			booklistview=(ListView)findViewById(R.id.booklistview);
			booklistview.setDivider(getResources().getDrawable(R.drawable.listviewlinecolor));// 修改listView分割线的图片
			booklistview.setCacheColorHint(Color.WHITE);
			booklistview.setDividerHeight(1);// 设置divider高度
			RelativeLayout.LayoutParams l_booklistview=new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			booklistview.setLayoutParams(l_booklistview);
			// If this check fails, the list is left empty and an alert image is shown instead.
			if (isWiFiActive()) // 判断是否网络连接是否存在
			{
				if(mData!=null&&mData.size()>0)
				{
					bookAdapter=new HomeListForScrollAdapter(ClassBookActivity.this, 0,mData, R.layout.publisher_list_item, 
							new String[] { "_ID", "_NAME","_AUTHOR","_BOOKINFOINTRODUCECONTENT"},	
							new int[] { R.id.item_book_pic, R.id.item_book_name,R.id.item_book_author,R.id.item_book_publisher },
							ShowConstant.displayWidth,ShowConstant.displayHeight,null,5);
					// 底部更多
					if (mData.size()!=0) 
					{
						// A count that is a multiple of 10 (10, 20, …) suggests more pages may
						// exist; with 7 rows no footer is added.
						if (mData.size()%10==0) 
						{
							LinearLayout line=new LinearLayout(getApplicationContext());
							line.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int)(ShowConstant.displayHeight*0.088)));
							line.setGravity(Gravity.CENTER);
							ViewGroup.LayoutParams fotLp=new ViewGroup.LayoutParams( (int)(ShowConstant.displayWidth*0.8),(int)(ShowConstant.displayWidth*0.12));
							mFootimg=new ImageView(this);
							line.addView(mFootimg,fotLp);
							mFootimg.setImageResource(R.drawable.read_more);
							mFootimg.setBackgroundResource(R.drawable.button_press_blue);
							mFootimg.setOnClickListener(new View.OnClickListener() 
							{
								public void onClick(View arg0) 
								{
									// The footer is disabled while a load runs so a second tap
									// cannot start a load at the same time; onPostExecute turns it
									// back on.
									mFootimg.setClickable(false);
									loadDialog = showProgressDialog("数据加载中...");
									new AsyncTask<Void,Void,Void>()
									{
										@Override
										protected Void doInBackground(Void... params) 
										{
											try 
											{
												dbFactory=new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
												// The aggregate has no GROUP BY, so it returns one
												// row. Because the list is sorted by _SortID
												// descending, its minimum is the last row shown and
												// is sent as _nextStartID. If no rows are stored,
												// SORT is null and toString throws into the catch.
												String sql1="select _BookBigType,min(_SortID) AS SORT  from T_Book_Data";
												sql1+=" where _BookBigType = "+Integer.parseInt(_ID);
												List<Map<String, Object>> list=dbFactory.queryList(sql1);
												for (int i=0;i<list.size();i++)
												{
													int sortID=Integer.parseInt(list.get(i).get("SORT").toString());
													ClassGroupAction classAction=new ClassGroupAction(getBaseContext());
													Bundle reqSubBook=new Bundle();
													reqSubBook.putInt("classId", Integer.parseInt(_ID));
													reqSubBook.putInt("_nextStartID", sortID);
													ActionResult result=classAction.doAction(reqSubBook);
													if (result.returnCode!=0) 
													{
														MyLog.e("ClassGroupAction", result.returnMessage);
													}
												}
												// The count before the reload is compared with the
												// count after it to tell whether the server added
												// anything, e.g. 20 rows before and 20 after sets
												// notHave.
												int beforeLoad=bookAdapter.getCount();
												String sql="Select distinct _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_Width,_Height,_NewOrOldInWeek,_Name,_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus," ;
												sql+=  "_ReferencePrice,_Price,_Author,_Translator,_OtherInfo,_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength," ;
												sql+=  "_BookInfoIntroduceContent,_ReaderId from T_Book_Data";
												sql+=  " where _BookBigType='"+escapeSqlLiteral(_ID)+"'";
												sql+=  " group by _ID order BY _SortID desc";
												mData=dbFactory.queryList(sql);
												if(!istypezero&&mData.size()<=beforeLoad)//如果加载完毕就直接提示
												{
													notHave=true;
												}
												dbFactory.close();
											}
											catch (Exception e)
											{
												e.printStackTrace();
											}
											return null;
										}
										@Override
										protected void onPostExecute(Void result) 
										{
											try 
											{
												if(loadDialog!=null)
												{
													loadDialog.dismiss();
												}
												// The adapter is given the new full list, so the
												// rows stay in _SortID order and are not appended at
												// the end.
												bookAdapter.setMyList(mData);
												bookAdapter.notifyDataSetChanged();
												mFootimg.setClickable(true);
												if (notHave) 
												{
													mFootimg.setVisibility(View.GONE);
													Toast.makeText(getApplicationContext(), "数据已加载至最后", 1).show();
												}
											}
											catch(Exception e)
											{
												e.printStackTrace();
											}
										}
									}.execute();
								}
							});
							booklistview.addFooterView(line);
						}
					}
					booklistview.setAdapter(bookAdapter);//设置适配器
					booklistview.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
						{
							// This check skips the footer row, whose position equals mData.size().
							if (position<mData.size()) 
							{
								seletedPosition=position;
								Bundle bundle=new Bundle();
								bundle.putSerializable("map",(HashMap<String, Object>)mData.get(position));
								bundle.putSerializable("activityName", ClassBookActivity.class);
								bundle.putString("isSendData", "1");
								// The category id and name go with the selected row; since this
								// activity finishes, only the static fields keep them for the next
								// instance.
								bundle.putString("_ID", _ID);
								bundle.putString("_ClassName",className);
								startActivityProcess(BookDetailActivity.class,bundle);
								finish();
								ClassBookActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.stay_here);
							}
						}
					});
				}
				else 
				{
					// When there are no rows, a "no book" image is centred in the progress area.
					ImageView alterImage = new ImageView(getApplicationContext());
					RelativeLayout.LayoutParams alterImageP = new RelativeLayout.LayoutParams(
							(int)(ShowConstant.displayHeight*0.3169),(int)(ShowConstant.displayHeight * 0.176));
					alterImageP.setMargins(0, (int) (ShowConstant.displayHeight * 0.0375f+0.5f), 0, 0);
					alterImageP.addRule(RelativeLayout.CENTER_IN_PARENT);
					alterImage.setLayoutParams(alterImageP);
					alterImage.setBackgroundResource(R.drawable.alter_nobook);
					proLayout.addView(alterImage);
				}
			}
			else 
			{
				// When the check fails, an alert image is placed in a centred container inside the
				// progress area.
				RelativeLayout re=new RelativeLayout(getApplicationContext());
				RelativeLayout.LayoutParams ReLP=new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				ReLP.addRule(RelativeLayout.CENTER_IN_PARENT);
				re.setLayoutParams(ReLP);
				proLayout.addView(re);
				ImageView alterImage = new ImageView(getApplicationContext());
				alterImage.setId(ID_ALTERIMAGE);
				alterImage.setBackgroundResource(R.drawable.alter);
				RelativeLayout.LayoutParams alterImageP = new RelativeLayout.LayoutParams(
						(int)(ShowConstant.displayHeight*0.3169),(int)(ShowConstant.displayHeight * 0.176));
				alterImageP.addRule(RelativeLayout.CENTER_HORIZONTAL);
				alterImageP.addRule(RelativeLayout.ABOVE);
				alterImage.setLayoutParams(alterImageP);
				re.addView(alterImage);
			}
			// The list is made visible in every branch, even when it has no adapter.
			booklistview.setVisibility(View.VISIBLE);
		}
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
	}
	@Override
	public void onBackPressed() 
	{
		// super.onBackPressed runs first, and the rest still runs after it: the category's stored
		// rows are removed, so the next visit fetches them again, and then the tab controller
		// opens with TAB 444.
		super.onBackPressed();
		try 
		{
			dbFactory=new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
			// A non-numeric _ID throws here; the catch closes the database, and navigation still
			// continues below.
			String sqlDel2="delete from T_Book_Data where _BookBigType="+Integer.parseInt(_ID);
			dbFactory.executeUpdate(sqlDel2);
			dbFactory.close();
			dbFactory=null;
		}
		catch (Exception e) 
		{
			if (dbFactory!=null) 
			{
				dbFactory.close();
				dbFactory=null;
			}
		}
		Bundle bundle=new Bundle();
		bundle.putInt("TAB", 444);
		startActivityProcess(MyTabController.class,bundle);
		ClassBookActivity.this.overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}
	@Override
	protected void onStop() 
	{
		super.onStop();
		if(retDialog!=null)
		{
			retDialog.dismiss();
			retDialog=null;
		}
		// The database is closed when the activity stops, so it is not left open while the
		// activity is in the background.
		if (dbFactory!=null) 
		{
			dbFactory.close();
			dbFactory=null;
		}
	}
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if(mAsynTask!=null)
		{	
			// cancel(true) may interrupt the background thread, and onPostExecute is not called
			// for a cancelled task.
			mAsynTask.cancel(true);//destroy时  取消一步任务
		}
		if (dbFactory!=null) 
		{
			dbFactory.close();
			dbFactory=null;
		}
		if (booklistview!=null) 
		{
			booklistview.destroyDrawingCache();
			booklistview=null;
		}
		if (mData!=null) 
		{
			mData.clear();
			mData=null;
		}
		
		if(mFootimg!=null)
		{
			mFootimg.destroyDrawingCache();
			mFootimg=null;
		}
		if (cache!=null) 
		{
			// This clears the object returned by BitmapCache.getInstance(), which may also hold
			// images loaded by other screens.
			cache.clearCache();
			cache=null;
		}
		if(loadDialog!=null)
		{
			loadDialog.dismiss();
			loadDialog=null;
		}
		if(retDialog!=null)
		{
			loadDialog.dismiss();
			retDialog=null;
		}
		if(proLayout!=null)
		{
			proLayout.destroyDrawingCache();
			proLayout=null;
		}
		if(classPro!=null)
		{
			classPro.destroyDrawingCache();
			classPro=null;
		}
		if (bookAdapter!=null) 
		{
			// The adapter is released last, after the list and the data it showed have been
			// dropped.
			bookAdapter.destory();
			bookAdapter=null;
		}
	}
}
