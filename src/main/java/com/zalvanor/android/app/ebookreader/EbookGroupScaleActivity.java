/*
 * Builds a list screen whose header holds an ad gallery and three fixed entry rows, followed by
 * module rows read from a local database. onCreate lays out the list, adds the headers, ties a
 * bottom refresh popup to the menu key and starts reFreshMeth. That AsyncTask runs remote actions
 * that fill the database, reads ads and modules back and stores the refresh time. onPostExecute
 * then calls setProgressVisble to rebind the gallery and, on Wi-Fi, the list. onResume reruns the
 * refresh once the last task has finished and the data is missing or twenty minutes old.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.AnimationUtil;
import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.view.SwitchImageButton;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.HomeDataTotalAction;
import com.zalvanor.android.adc32.LogininAction;
import com.zalvanor.android.adc32.QueryOneBookAction;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.adc32.ZhuanTiAction;
import com.zalvanor.android.view.BookRankActivity;
import com.zalvanor.android.view.FlowIndicator;
import com.zalvanor.android.view.GarGallery;
import com.zalvanor.android.view.MyAdapter;
import com.zalvanor.android.view.MyTabController;
import com.zalvanor.android.view.ProgressBarAdapterGallery;
import com.zalvanor.android.view.ShowConstant;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EbookGroupScaleActivity extends EbookActivity implements OnClickListener{
	/**
	 * Database handle opened by gallery taps; kept in a field so onDestroy can close it if a tap
	 * left it open.
	 */
	private DBFactory mDbFactory = null;
	private Reader mReader = null;
	private SDCardUtil mSdu = new SDCardUtil();
	private ListView mBooklistview;
	/**
	 * onResume starts a new refresh only when this task exists and has reached FINISHED.
	 */
	private AsyncTask<Void, Void, Void> mAsycTask;// 用来抓取网络数据异步线程
	private LinearLayout mListLayout;
	private SwitchImageButton mShujia = null;
	private SwitchImageButton mSearch = null;
	/**
	 * Module rows whose keys come back upper-cased, such as _ID, _MODULENAME, _MODULETITLE and
	 * _MODULEPICID. Replaced only in onPostExecute, and indexed by list position minus four.
	 */
	private List<Map<String, Object>> mData;// 容纳专题模块数据
	/**
	 * Ad rows assigned on the refresh's background thread after rows with repeated _ID are
	 * removed; showGallery reads them.
	 */
	private List<Map<String, Object>> mListAdvert;// 容纳广告数据
	/**
	 * Id given to the gallery so sibling layout rules can align to it.
	 */
	private final int ID_GALL = 22;
	private SparseArray<Bitmap> mDateCache;
	/**
	 * Row bitmaps keyed by list position as a string. Soft references let the runtime reclaim them
	 * under memory pressure, and getView rebuilds any that were cleared.
	 */
	private HashMap<String,SoftReference<Bitmap>> mImageCache ;
	/**
	 * Fallback gallery content used when there are no ads.
	 */
	private final int[] mDefPic = { R.drawable.home_galleryo };
	/**
	 * Default covers for the three header rows, in the same order as the scale_title and
	 * scale_content arrays and as the ids handled in onClick.
	 */
	private final int[] mDefCover = { R.drawable.sacle_tuijian,R.drawable.sacle_remen,R.drawable.sacle_free};
	private FlowIndicator mMyView;
	private GarGallery mHome_adversgallery;
	/**
	 * Time of the last back press that showed the exit toast, in milliseconds.
	 */
	private long mExitTime = 0;
	private MyAdapter mAdap = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: the list view must exist before headers are added, and the gallery must
		// exist before the popup's touch handler or a finished refresh uses it.
		initView();
		addHeadView();
		initRefresh();
		reFreshMeth();
	}

	/**
	 * 初始化布局
	 */
	private void initView(){
		try {
			mDateCache = new SparseArray<Bitmap>();
			mImageCache = new HashMap<String,SoftReference<Bitmap>>();
			mReader = mSdu.getLatestLoginReader();
			mListAdvert = new ArrayList<Map<String, Object>>();
			// The root layout becomes the content view here; setProgressVisble later makes it
			// visible.
			mListLayout = new LinearLayout(getApplicationContext());
			mListLayout.setBackgroundColor(Color.WHITE);
			setContentView(mListLayout);
			mBooklistview = new ListView(this);
			mBooklistview.setVerticalFadingEdgeEnabled(true);
			mBooklistview.setDivider(getResources().getDrawable(R.drawable.listviewlinecolor));
			mBooklistview.setDividerHeight(1);
	       	LinearLayout.LayoutParams l_classlistview = new LinearLayout.LayoutParams(
	       			LinearLayout.LayoutParams.FILL_PARENT,
	       			LinearLayout.LayoutParams.FILL_PARENT);
			mBooklistview.setLayoutParams(l_classlistview);
			// The cache color hint matches the white background, so rows scroll over white.
			mBooklistview.setCacheColorHint(Color.WHITE);
			mListLayout.addView(mBooklistview);
			mListLayout.setGravity(Gravity.TOP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Bottom popup with a refresh button, toggled by the menu key and closed by a back press or by
	 * tapping it.
	 */
	private PopupWindow mPw;
	private void initRefresh(){
		try {
			View viewR = inflateView("refresh");
			// Popup height is 8.875% of screen height, rounded; e.g. 800 px gives 71.5, cast to
			// 71.
			mPw = new PopupWindow(viewR, LinearLayout.LayoutParams.FILL_PARENT,(int) (ShowConstant.displayHeight*0.08875f + 0.5f));
			final TextView textRefresh = (TextView) viewR.findViewById(R.id.textRefresh);
			textRefresh.setTextColor(Color.WHITE);
			textRefresh.setTextSize(mTextSizedp);
			// A press tints the label. A release restores white, swaps the gallery back to a
			// progress adapter, starts a new refresh and hides the popup. Returning false leaves
			// the event unconsumed.
			viewR.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent arg1) {
					switch (arg1.getAction()) {
					case MotionEvent.ACTION_DOWN:
						textRefresh.setTextColor(getResources().getColor(R.color.refresh_text_color));
						break;
					case MotionEvent.ACTION_UP:
						textRefresh.setTextColor(Color.WHITE);
						mHome_adversgallery.setAdapter(new ProgressBarAdapterGallery(getApplicationContext(),(int) (ShowConstant.displayWidth*0.5093)));
						reFreshMeth();
						mPw.dismiss();
						break;
					}
					return false;
				}
			});
			
			// The menu key toggles the popup, anchored to the bottom of the root layout.
			setOnMenuKeyListener(new OnMenuKeyListener(){
				@Override
				public void onClick() {
					try {
						if(mPw.isShowing()){
							mPw.dismiss();
							
						}else {
							View parent = mListLayout;//root view 即可
							mPw.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
					
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void addHeadView() {
		try {
            Resources resource = getResources();
            View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.l_group_scale,null);
            RelativeLayout home_gallerylayout = (RelativeLayout)view.findViewById(R.id.home_gallerylayout);
     		// Gallery height is 0.5093 of screen width; e.g. 480 px wide gives 244 px.
     		AbsListView.LayoutParams home_galleryLP = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,(int) (ShowConstant.displayWidth*0.5093));
    		home_gallerylayout.setLayoutParams(home_galleryLP);

    		mHome_adversgallery = (GarGallery)view.findViewById(R.id.home_adversgallery);
    		// ID_GALL replaces the layout id, so rules that use it resolve to this gallery.
    		mHome_adversgallery.setId(ID_GALL);
    		RelativeLayout.LayoutParams home_adverstP = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, (int) (ShowConstant.displayWidth * 0.5093));
    		mHome_adversgallery.setGravity(Gravity.CENTER);
    		mHome_adversgallery.setSpacing(0);
    		mHome_adversgallery.setLayoutParams(home_adverstP);
    		// Shows a progress placeholder until showGallery installs the real adapter.
    		mHome_adversgallery.setAdapter(new ProgressBarAdapterGallery(getApplicationContext(),(int) (ShowConstant.displayWidth * 0.5093)));
    		mMyView = (FlowIndicator)view.findViewById(R.id.myView);
    		mMyView.setVisibility(View.GONE);
    		// First header view. With the three rows added below, the list has four headers, which
    		// is why item clicks subtract four.
    		mBooklistview.addHeaderView(view);
    		
    		// Covers are square at 13.55% of screen height and each row is 16.9% of it; e.g. 800
    		// px gives 108 px covers in 135 px rows.
    		int width=(int) (ShowConstant.displayHeight * 0.1355);
    		// Builds three fixed entry rows from the same layout used by data rows, filled with
    		// local covers and text instead of database content.
    		for(int i=0;i<3;i++){
    			RelativeLayout.LayoutParams scaleBookLP=new  RelativeLayout.LayoutParams(width,width); 
    			scaleBookLP.setMargins((int) (ShowConstant.displayWidth*0.06f+0.5f), 0,0, 0);
    			scaleBookLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    			scaleBookLP.addRule(RelativeLayout.CENTER_IN_PARENT);
    			
    			RelativeLayout.LayoutParams scaleBookP=new  RelativeLayout.LayoutParams(width,width); 
    			scaleBookP.addRule(RelativeLayout.CENTER_IN_PARENT);
    			
    			RelativeLayout.LayoutParams itemBookLP2 = new RelativeLayout.LayoutParams(
    					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    			itemBookLP2.setMargins((int) (ShowConstant.displayWidth*0.0375f+0.5f), 0, 0, 0);
    			
    			LinearLayout.LayoutParams itemScaleNameP = new LinearLayout.LayoutParams(
    					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    			LinearLayout.LayoutParams  itemTitleP = new LinearLayout.LayoutParams(
    					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

    	        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,(int) (ShowConstant.displayHeight*0.169));

    			RelativeLayout scale = (RelativeLayout)LayoutInflater.from(getApplicationContext()).inflate(R.layout.p_bookitem_scale, null);// 获得布局
    			scale.setLayoutParams(layoutParams);// 设置布局属性
    			
    			// Ids 23333 to 23335 are the values onClick switches on; the activity itself
    			// handles these clicks.
    			scale.setId(i+23333);
    			scale.setOnClickListener(this);
    			scale.requestFocus();
    			scale.setClickable(true);

    			RelativeLayout scaleLP=(RelativeLayout)scale.findViewById(R.id.book_cover_layout);
    			scaleLP.setLayoutParams(scaleBookLP);
    			
    			ImageView modulePicID=(ImageView)scale.findViewById(R.id.specialImg);
    			modulePicID.setLayoutParams(scaleBookP);
    			modulePicID.setScaleType(ScaleType.FIT_XY);
    			
    			ImageView scale_mengban=(ImageView)scale.findViewById(R.id.scale_mengban);
    			scale_mengban.setVisibility(View.GONE);
    			
    			LinearLayout item_special_layout=(LinearLayout)scale.findViewById(R.id.item_special_layout);
    			itemBookLP2.addRule(RelativeLayout.RIGHT_OF,R.id.book_cover_layout);		
				item_special_layout.setGravity(Gravity.CENTER_VERTICAL);
				item_special_layout.setLayoutParams(itemBookLP2);            	
    			
    			TextView moduleName=(TextView)scale.findViewById(R.id.specialName);
    			moduleName.setPadding(0, 0, (int) (ShowConstant.displayWidth*0.025f),0);
    			moduleName.setLayoutParams(itemScaleNameP);
    			moduleName.setTextColor(Color.parseColor("#666666"));
    			moduleName.setTextSize(mTextSizedp-4);
    			
    			TextView moduleTitle=(TextView)scale.findViewById(R.id.specialIntro);
    			moduleTitle.setPadding(0, (int) (ShowConstant.displayHeight*0.005f+ 0.5f),(int) (ShowConstant.displayWidth*0.025f), 0);
    			moduleTitle.setLayoutParams(itemTitleP);
    			moduleTitle.setTextColor(Color.parseColor("#999999"));
    			moduleTitle.setTextSize(mTextSizedp-4);
    			
    			modulePicID.setImageBitmap(BitmapFactory.decodeResource(resource, mDefCover[i]));
    			// Both string arrays need at least three entries. Otherwise this index throws, and
    			// the catch skips the remaining headers and the adapter.
    			moduleName.setText(resource.getStringArray(R.array.scale_title)[i]);
    			moduleTitle.setText(resource.getStringArray(R.array.scale_content)[i]);
    			
    			mBooklistview.addHeaderView(scale);
    		}
    		
    		// mData is still null on this first build, so the adapter reports zero rows until a
    		// refresh finishes.
    		MyListAdapter	adapter = new MyListAdapter(this.getBaseContext(), mData);
			mBooklistview.setAdapter(adapter);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void adversDalleryItemClick(int position) {

			mDbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
					+ "/data/ebook2.data");
			mDbFactory.DebugAble = true;
			position = position % mData.size();
			String id = mData.get(position).get("_ID").toString();
			String sql = "Select _Type,_URL from T_GuangGao where _ID = '" + id+ "'";
			try {
				Map<String, Object> map = mDbFactory.queryMap(sql);
				String newType = map.get("_TYPE").toString();
				if (newType != null && newType.equals("11")) {// 需要访问外部链接
					String url = map.get("_URL").toString();
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				} else if (newType != null && newType.equals("12")) {// 这是需要跳到一本书的界面
					String bookID = map.get("_URL").toString();
					QueryOneBookAction oneBookAction = new QueryOneBookAction(getApplicationContext());
					Bundle bundlex = new Bundle();
					bundlex.putInt("_BookID", Integer.parseInt(bookID));
					oneBookAction.doAction(bundlex);

					String querySubBook = "Select _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,_NewOrOldInWeek,_Name,"
							+ "_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,_Price,_Author,_Translator,_OtherInfo,"
							+ "_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,_BookInfoIntroduceContent,_ReaderId,typeid from T_Home_Data where _ID='"
							+ bookID + "'" + " Order By  _SortID desc";
					HashMap<String, Object> oneBookData = (HashMap<String, Object>) mDbFactory.queryMap(querySubBook);
					if (!oneBookData.isEmpty()) {

						Bundle bundle = new Bundle();
						bundle.putSerializable("map", oneBookData);
						bundle.putSerializable("activityName",MyTabController.class);
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(getApplicationContext(),BookDetailActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in,R.anim.stay_here);
					}
				}
				mDbFactory.close();
			} catch (Exception e) {
				if (mDbFactory != null) {
					mDbFactory.close();
					mDbFactory = null;
				}
				e.printStackTrace();
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isWiFiActive() && (mAsycTask != null&& (mAsycTask.getStatus() == AsyncTask.Status.FINISHED))) {
			// Missing data or a null list view forces an immediate reload.
			if (mData == null || mData.size() < 1 || mBooklistview == null) {
				MyLog.d("onResume", "3shuxin");
				reFreshMeth();// 重新获取数据
			}else{
				//每20分钟刷新一次
				SharedPreferences	 mSharedPreferences = getSharedPreferences("reFreshTimeSP", Context.MODE_APPEND);
				// The default of 0 makes a time that was never stored count as stale.
				Long reFreshTime = mSharedPreferences.getLong("reFreshTime_ebookGroupScale", 0);
				MyLog.d("home刷新","reFreshTime="+reFreshTime);
				// Twenty minutes is 1,200,000 ms; e.g. a refresh stored 25 minutes ago gives
				// 1,500,000 and triggers a reload.
				if(System.currentTimeMillis()-reFreshTime>1000*60*20){
					reFreshMeth();
				}
				
			}
		}
	}
	
	
	/**
	 * 初始化数据的异步线程
	 */
	private void reFreshMeth() {
		// Each call replaces mAsycTask with a new task, so onResume checks the latest one.
		mAsycTask = new AsyncTask<Void, Void, Void>() {
			// Carries module rows between threads. It is written in doInBackground and read in
			// onPostExecute, which run in that order.
			private List<Map<String, Object>> mNewData;

			@Override
			protected Void doInBackground(Void... filePaths) {
				DBFactory dbFactory = null;
				try {
					dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH+ "/data/ebook2.data");
	
					HomeDataTotalAction homeDataTotal = new HomeDataTotalAction(getApplicationContext());
					MyLog.i("wwww","HomeDataTotalAction   in   LogininAction is come here");
							// A failed action is only logged; the queries below still read
							// whatever the database already holds.
							ActionResult loginDataResult = homeDataTotal.doScaleAction();
							if (loginDataResult.returnCode != 0) {
								MyLog.e(LogininAction.class.getName(),"首页数据获取失败 " + loginDataResult.returnMessage);
							}
							// Takes the eight newest ads by _StartTime; removeDuplicate then drops
							// rows with a repeated _ID.
							String sqlGuangGao = "Select _ID,_Type,_URL,_EbookId From T_GuangGao order by _StartTime desc limit 8";
							mListAdvert = removeDuplicate(dbFactory.queryList(sqlGuangGao));
							// 获取专题模块数据
		
							ZhuanTiAction zhuanti = new ZhuanTiAction(getBaseContext());
							ActionResult result = zhuanti.doAction(null);
							if (result.returnCode != 0) {
								MyLog.e("LogininAction", result.returnMessage);
							}

							int specialId=5493;
							// Module rows are filtered by the fixed mark held in specialId.
							String sql = "select _ID,_ModuleName,_ModuleTitle,_ModuleType,_ModuleStatus,_ModulePicID FROM  T_Module where _ModuleMark="+specialId;
							mNewData = dbFactory.queryList(sql);
							MyLog.d("reFreshMeth", "mData="+mNewData);
							dbFactory.close();

							// The refresh time is stored only when every step above succeeded;
							// after an exception the old time stays.
							SharedPreferences	 mSharedPreferences = getSharedPreferences("reFreshTimeSP", Context.MODE_APPEND);
							Editor edit = mSharedPreferences.edit();
							edit.putLong("reFreshTime_ebookGroupScale", System.currentTimeMillis());
							edit.commit();

				} catch (Exception e) {
					// On failure mNewData may stay null, and onPostExecute then keeps the previous
					// mData.
					if (dbFactory != null) {
						dbFactory.close();
						dbFactory = null;
					}
					e.printStackTrace();
				}
				return null;
			}
			
			/**
			 * 任务结束时设置推荐列表数据到ListView
			 */
			@Override
			protected void onPostExecute(Void result) {
				MyLog.i("wwww", "出版社图信息加载完成");
				try {
					// A null result keeps the rows already shown rather than clearing them.
					if (mNewData != null) {
						mData = mNewData;
					}
					setProgressVisble();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		};
		mAsycTask.execute();
	}
	
	/**
	 * 把通过list传递的数据，放入到adapter的adapterdata中，同时加载。
	 */
	protected void setProgressVisble() {
		// The gallery is rebound on every call. The list adapter and its click handler are
		// replaced only when Wi-Fi is active; otherwise the list keeps its previous adapter.
		showGallery(mListAdvert);
		if (isWiFiActive() ) {
			MyListAdapter	adapter = new MyListAdapter(this.getBaseContext(), mData);
			mBooklistview.setAdapter(adapter);
			mBooklistview.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
					MyLog.i("wwww", "position = "+ position + "   id = " + id);
					// 前4项是头部视图
					if(position>3){
						int i=position-4;
						int _ID = Integer.parseInt(mData.get(i).get("_ID").toString());
						String s = (String) mData.get(i).get("_MODULENAME");
						Bundle bundle=new Bundle();
						// The module _ID is parsed to int, and its title and picture id are passed
						// on to the next screen.
						bundle.putInt("_ScaleId",_ID);
						String	_ModuleName	= (String) mData.get(i).get("_MODULETITLE");
						bundle.putString("_MODULETITLE",_ModuleName);
						String	_ModuleName1	= (String) mData.get(i).get("_MODULEPICID");
						bundle.putString("_MODULEPICID",_ModuleName1);
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(getApplicationContext(), EbookGroupScaleBookActivity.class);
						startActivity(intent);
						AnimationUtil.setAnimation(R.anim.push_left_in,R.anim.stay_here);
					}
				}
			});
		}
		
		mListLayout.setVisibility(View.VISIBLE);// 将数据的容器设为可见
	}
	
	private void showGallery(final List<Map<String, Object>> listAdvert) {
		RelativeLayout.LayoutParams myViewP = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		myViewP.addRule(RelativeLayout.ALIGN_BOTTOM,ID_GALL);
		myViewP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		myViewP.setMargins(0, 0, 0, (int) (ShowConstant.displayHeight*0.01875f+0.5f));

		// A non-empty ad list gets a data adapter and a click handler. Otherwise the default
		// picture is shown and no new handler is set.
		if (listAdvert != null&& listAdvert.size() != 0) {
			mAdap = new MyAdapter(getApplicationContext(), listAdvert);
			 mHome_adversgallery.setOnItemClickListener(new OnItemClickListener() {
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      			mDbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
      			mDbFactory.DebugAble = true;
      			// Wraps the tapped position into the ad list; e.g. position 7 with 3 ads gives
      			// index 1.
      			position = position % listAdvert.size();
      			String id2 = listAdvert.get(position).get("_ID").toString();
      			String sql = "Select _Type,_URL from T_GuangGao where _ID = '"
      					+ id2 + "'";
      			try {
      				// Type and URL are read fresh from the database by ad id, not from the list
      				// row.
      				Map<String, Object> map = mDbFactory.queryMap(sql);
      				String newType = map.get("_TYPE").toString();
      				// Type 11 opens _URL with ACTION_VIEW. Type 12 treats _URL as a book id, runs
      				// QueryOneBookAction for it, then loads that book's row from T_Home_Data. It
      				// opens BookDetailActivity only when a row came back.
      				if (newType != null && newType.equals("11")) {// 需要访问外部链接
      					String url = map.get("_URL").toString();
      					Uri uri = Uri.parse(url);
      					Intent it = new Intent(Intent.ACTION_VIEW, uri);
      					startActivity(it);
      				} else if (newType != null && newType.equals("12")) {// 这是需要跳到一本书的界面
      					String bookID = map.get("_URL").toString();
      					QueryOneBookAction oneBookAction = new QueryOneBookAction(getApplicationContext());
      					Bundle bundlex = new Bundle();
      					// A non-numeric _URL makes parseInt throw; the catch closes the database
      					// and the tap does nothing more.
      					bundlex.putInt("_BookID", Integer.parseInt(bookID));
      					oneBookAction.doAction(bundlex);
      					String querySubBook = "Select _ID,_OriginalBookId,_Type,_ISBN,_RrecomendID,_SortID,_Width,_Height,_NewOrOldInWeek,_Name,"
      							+ "_CommonType,_BookBigType,_BookSmallType,_BookConvertLength,_CashStatus,_ReferencePrice,_Price,_Author,_Translator,_OtherInfo,"
      							+ "_Time,_BuyTime,_BookPubllisher,_BookInfoIntroduceLength,_BookInfoIntroduceContent,_ReaderId,typeid from T_Home_Data where _ID='"
      							+ bookID + "'" + " Order By  _SortID desc";
      					HashMap<String, Object> oneBookData = (HashMap<String, Object>) mDbFactory.queryMap(querySubBook);
      					if (!oneBookData.isEmpty()) {

      						Bundle bundle = new Bundle();
      						bundle.putSerializable("map", oneBookData);
      						bundle.putSerializable("activityName",MyTabController.class);
      						Intent intent = new Intent();
      						intent.putExtras(bundle);
      						intent.setClass(getApplicationContext(),BookDetailActivity.class);
      						startActivity(intent);
      						AnimationUtil.setAnimation(R.anim.push_left_in,R.anim.stay_here);
      					}
      				}
      				// Closed on the success path too; the catch closes and clears the handle if
      				// any step throws.
      				mDbFactory.close();
      			} catch (Exception e) {
      				if (mDbFactory != null) {
      					mDbFactory.close();
      					mDbFactory = null;
      				}
      				e.printStackTrace();
      			}
              }
          });

		}else {
			mAdap  = new MyAdapter(getApplicationContext(),mDefPic);
		}
		mHome_adversgallery.setAdapter(mAdap);
	}
	
       /**
        * Keeps the first row for each _ID and removes later ones in place, returning the same
        * list. The inner loop runs from the end down, so a removal never shifts an index it still
        * has to visit. E.g. ids A,B,A,C,B: i=0 removes the A at 2, giving A,B,C,B; i=1 removes the
        * B at 3, giving A,B,C. An empty list skips the loop because size minus one is -1.
        */
       public List<Map<String, Object>> removeDuplicate(List<Map<String, Object>> list){
        	for(int i=0;i<list.size()-1;i++){  
                for(int j=list.size()-1;j>i;j--){  
                     if(list.get(j).get("_ID").equals(list.get(i).get("_ID"))){  
                         list.remove(j);  
                     }  
                 }  
             }
        	return list;
        }
       
	
	@Override
	public void onBackPressed() {
	    // A second press within 2000 ms exits. Otherwise an open popup is just closed without
	    // resetting the timer, or a toast is shown and the press time stored. E.g. presses at 0
	    // and 1500 ms exit, while presses at 0 and 2500 ms show the toast again.
	    if ((System.currentTimeMillis() - mExitTime) > 2000) {
	        if(mPw.isShowing()){
	        	mPw.dismiss();
	        }else{
	        	Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
	        	mExitTime = System.currentTimeMillis();
	        }
	    } else {
	        super.onBackPressed();
	    }
	 }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes a handle a gallery tap may have left open.
		if (mDbFactory != null && !mDbFactory.isClosed()) {
			mDbFactory.close();
			mDbFactory = null;
		}
		if (mReader != null) {
			mReader = null;
		}
		if (mBooklistview != null) {
			((ListView) mBooklistview).destroyDrawingCache();
			mBooklistview = null;
		}
		if (mData != null) {
			// The adapter holds this same list object, so clearing it empties the adapter's data
			// too.
			mData.clear();
			mData = null;
		}
		if (mShujia != null) {
			mShujia.destroyDrawingCache();
			mShujia = null;
		}
		if (mSearch != null) {
			mSearch.destroyDrawingCache();
			mSearch = null;
		}
		if (mSdu != null) {
			mSdu = null;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(mHome_adversgallery != null){
			// Drops views the gallery still keeps for exit animations once the screen is stopped.
			mHome_adversgallery.clearDisappearingChildren();
		}
	}

	@Override
	public void onClick(View v) {
		MyLog.d("onClick", "v.getId() = "+v.getId());
			Intent	 intent=new Intent();
			// Ids come from the header rows: 23333 opens MoreBookActivity, 23334 BookRankActivity
			// and 23335 FreeBookActivity; any other id is ignored.
			switch (v.getId()) {
			case 23333:
				intent.setClass(getApplicationContext(),MoreBookActivity.class);
				startActivity(intent);
				 AnimationUtil.setAnimation(R.anim.push_left_in,R.anim.stay_here);
				break;
			case 23334:
				intent.setClass(getApplicationContext(),BookRankActivity.class);
				startActivity(intent);
				 AnimationUtil.setAnimation(R.anim.push_left_in,R.anim.stay_here);
				break;
			case 23335:
				intent.setClass(getApplicationContext(),FreeBookActivity.class);
				startActivity(intent);
				 AnimationUtil.setAnimation(R.anim.push_left_in,R.anim.stay_here);
				break;
			default:
				break;
			}
		
	}
	
	private void releaseBitmap() {
		Bitmap delBitmap;
		if (mHome_adversgallery != null) {
			for (int del = 0; del < mHome_adversgallery.getCount(); del++) {
				delBitmap = mDateCache.get(del);
				if (delBitmap != null && !delBitmap.isRecycled()) {
					mDateCache.remove(del);
					delBitmap.recycle();
				}
			}
			mHome_adversgallery = null;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Responds to low memory by closing this screen.
		EbookGroupScaleActivity.this.finish();
	}
	
/**
 * Binds module rows to the list below the headers, reusing recycled rows through ViewHolder and
 * caching cover bitmaps in the activity's mImageCache.
 */
public class MyListAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private List<Map<String, Object>> mAdapterData;

		public MyListAdapter(Context context, List<Map<String, Object>> data) {
			mInflater = LayoutInflater.from(context);
			mAdapterData = data;
			// The cache is keyed by position, so a new adapter clears it to keep bitmaps from old
			// data off the new rows.
			mImageCache.clear();
		}

		@Override
		public int getCount() {
			// A null list, as on the first build before any refresh, shows no rows.
			return mAdapterData == null ? 0 : mAdapterData.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row map.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ViewHolder holder;
				// Layout sizes are set only when a row is first inflated; recycled rows keep them
				// and are reached through the tag.
				if (convertView == null) {
					holder = new ViewHolder();
					try {
						// 这里通过动态引入布局文件传入一个view
						convertView = mInflater.inflate(R.layout.p_bookitem_scale, null);
				        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,(int) (ShowConstant.displayHeight*0.169));
						convertView.setLayoutParams(layoutParams);// 设置布局属性

						RelativeLayout scaleLP=(RelativeLayout)convertView.findViewById(R.id.book_cover_layout);						
						RelativeLayout.LayoutParams scaleBookLP=new  RelativeLayout.LayoutParams((int) (ShowConstant.displayHeight * 0.1355),(int) (ShowConstant.displayHeight * 0.1355)); 
						scaleBookLP.setMargins((int) (ShowConstant.displayWidth*0.06), 0,0, 0);
						scaleBookLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						scaleBookLP.addRule(RelativeLayout.CENTER_IN_PARENT);
						scaleLP.setLayoutParams(scaleBookLP);

						RelativeLayout.LayoutParams  scaleBookP=new  RelativeLayout.LayoutParams((int) (ShowConstant.displayHeight * 0.1355),(int) (ShowConstant.displayHeight * 0.1355));
						holder.mBooksw_layout = (RelativeLayout) convertView.findViewById(R.id.booksw_layout);
						holder.mBooksw_layout.setLayoutParams(scaleBookP);// 设置布局属性
						
						holder.modulePicID = (ImageView) convertView.findViewById(R.id.specialImg);
						holder.modulePicID.setLayoutParams(scaleBookP);// 设置布局属性
						holder.modulePicID.setScaleType(ScaleType.FIT_XY);
						
						LinearLayout item_special_layout=(LinearLayout)convertView.findViewById(R.id.item_special_layout);
						RelativeLayout.LayoutParams itemBookLP2 = new RelativeLayout.LayoutParams(
								LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
						itemBookLP2.addRule(RelativeLayout.RIGHT_OF,R.id.book_cover_layout);		
						item_special_layout.setGravity(Gravity.CENTER_VERTICAL);
						itemBookLP2.setMargins((int) (ShowConstant.displayWidth*0.0375f+0.5f), 0, 0, 0);
						item_special_layout.setLayoutParams(itemBookLP2);
						
						holder.moduleName = (TextView) convertView.findViewById(R.id.specialName);
		    			holder.moduleName.setPadding(0, 0, (int) (ShowConstant.displayWidth*0.025f),0);
		    			LinearLayout.LayoutParams itemScaleNameP = new LinearLayout.LayoutParams(
		    					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		    			holder.moduleName.setLayoutParams(itemScaleNameP);
		    			holder.moduleName.setTextColor(Color.parseColor("#666666"));
		    			holder.moduleName.setTextSize(mTextSizedp-4);
		    			
						holder.moduleTitle = (TextView) convertView.findViewById(R.id.specialIntro);
						// Intro text is 68% of screen width and fixed to two lines.
						LinearLayout.LayoutParams  itemTitleP = new LinearLayout.LayoutParams(
								(int) (ShowConstant.displayWidth*0.68), LayoutParams.WRAP_CONTENT);
		    			holder.moduleTitle.setPadding(0, (int) (ShowConstant.displayHeight*0.005f+ 0.5f),(int) (ShowConstant.displayWidth*0.025f), 0);
						holder.moduleTitle.setLayoutParams(itemTitleP);// 设置布局属性
						holder.moduleTitle.setTextColor(Color.parseColor("#999999"));
						holder.moduleTitle.setTextSize(mTextSizedp-4);
						holder.moduleTitle.setLines(2);
						
						
						convertView.setTag(holder);// 设置界面控件
					} catch (Exception e) {
						// If setup fails partway, the view is returned without a tag.
						return convertView;
					}
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				// Looks the bitmap up by position. A missing entry, or one the runtime has
				// cleared, is rebuilt from the row's _MODULEPICID through createZhuanTiBitmap.
				SoftReference<Bitmap> softReference = mImageCache.get(position+"");
				if (softReference == null || softReference.get() == null) {
					softReference = new SoftReference<Bitmap>(createZhuanTiBitmap(mAdapterData.get(position).get("_MODULEPICID").toString()));
	                 mImageCache.put(position+"", softReference);
		            }
			       holder.modulePicID.setImageBitmap(softReference.get());
				
			       String scaleName=(String) mAdapterData.get(position).get("_MODULENAME");
			       
			       holder.moduleName.setText(scaleName);
			       holder.moduleTitle.setText((String) mAdapterData.get(position).get("_MODULETITLE"));
			} catch (Exception e) {
			}
			// Any error while binding leaves the row as it was and still returns it.
			return convertView;
		}
	}
	/**
	 * Child views looked up once per inflated row and kept as that row's tag.
	 */
	public final class ViewHolder {
		public ImageView modulePicID;
		public ImageView mScale_mengban;
		public TextView moduleName;
		public TextView moduleTitle;
		public RelativeLayout mBooksw_layout;
	}

}
