/*
 * Shows the book category list: onCreate adds a hidden list container inside the progress layout,
 * sets up the bottom refresh popup and starts the first load. reFreshMeth runs an AsyncTask that
 * calls ClassAction, reads the tag-0 rows of T_Class from the local ebook database into a list of
 * maps and records the refresh time in shared preferences. Its onPostExecute swaps the new rows
 * into mData and calls setProgressVisble, which rebuilds either the ListView with a search header,
 * a no-category image or a no-WiFi image. onResume reloads when there is no data or the last
 * refresh is over 20 minutes old, and MyAdapter and the item click handler both read the shared
 * mData.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.AnimationUtil;
import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.ActionResult;
import com.zalvanor.android.adc32.ClassAction;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.view.ProgressWheel;
import com.zalvanor.android.view.SearchActivity;
import com.zalvanor.android.view.ShowConstant;

import java.util.List;
import java.util.Map;

/*
 *  图书分类主界面
 */
public class EbookGroupClassActivity extends EbookActivity {
	/**
	 * Time of the last back press that showed the exit toast; starting at 0 makes the first press
	 * always fall outside the 2000 ms window.
	 */
	private long mExitTime = 0;
	/**
	 * Opened and closed inside each background load; onDestroy closes it again only if it is still
	 * open.
	 */
	private DBFactory mDbFactory = null;
	private Reader mReader = null;
	private ListView mBooklistview=null;
	private SDCardUtil mSdu=new SDCardUtil();
	private ProgressDialog mTypeDialog=null;					//刷新提示
	/**
	 * Category rows shown by MyAdapter, each a map keyed by column name; replaced only in
	 * onPostExecute, on the UI thread.
	 */
	private List<Map<String, Object>> mData;
	private LinearLayout mListLayout;              //listview层
	private Typeface mFace;
	private PopupWindow mPw;
	private RelativeLayout mProLayout;
	private ProgressWheel mSubjectPro;          //载入时的圆形进度
	/**
	 * Most recent load task; onResume only starts a new load once this one has FINISHED.
	 */
	private AsyncTask<Void, Void, Void> mAsycTask;//异步处理
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_group_class_activity);
		try {
			mReader = mSdu.getLatestLoginReader();
			mProLayout = (RelativeLayout)findViewById(R.id.class_progresslayout );
			mSubjectPro=(ProgressWheel)findViewById(R.id.progressBar1);	
			// The wheel spins until setProgressVisble hides it after a load.
			mSubjectPro.spin();
			mListLayout = new LinearLayout(getApplicationContext());
			LinearLayout.LayoutParams ReLP =new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			mListLayout.setOrientation(LinearLayout.VERTICAL);
			mListLayout.setLayoutParams(ReLP);
			// The container stays hidden until the first load has filled it.
			mListLayout.setVisibility(View.GONE);
			mProLayout.addView(mListLayout);
			
			initRefreshButton();
			reFreshMeth();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initRefreshButton()throws Exception{
		View view = inflateView("refresh");
		// Popup height is 8.875% of screen height, rounded by adding 0.5 before truncation; on an
		// 800 px screen 71.0 + 0.5 gives 71.
		mPw = new PopupWindow(view, LayoutParams.FILL_PARENT, (int)(ShowConstant.displayHeight*0.08875f+0.5f));
		TextView textRefresh =(TextView)view.findViewById(R.id.textRefresh);
		textRefresh.setTextColor(Color.WHITE);
		textRefresh.setTextSize(mTextSizedp);
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
                case MotionEvent.ACTION_DOWN:
                	textRefresh.setTextColor(getResources().getColor(R.color.refresh_text_color));
                    break;
                case MotionEvent.ACTION_UP:
                	textRefresh.setTextColor(Color.WHITE);
                	// Releasing a touch on the popup hides the list, shows the wheel, starts a new
                	// load and closes the popup.
                	mListLayout.setVisibility(View.GONE);
                	mSubjectPro.setVisibility(View.VISIBLE);
                	reFreshMeth();
                	mPw.dismiss();
                	break;
				}
				return false;
			}
		});
		// The menu key toggles the refresh popup at the bottom of mProLayout.
		this.setOnMenuKeyListener(new OnMenuKeyListener() {
			@Override
			public void onClick() {
				try{
					if (mPw.isShowing()) {
						mPw.dismiss();
					}else {
						mPw.showAtLocation(mProLayout, Gravity.BOTTOM, 0, 0);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}
	
	protected void onResume() {
		super.onResume();
		if(isWiFiActive()){
			// A reload starts only when WiFi is on and a previous load has finished, so returning
			// to the screen never starts a task while one is still running.
			if(mAsycTask!=null && mAsycTask.getStatus()==Status.FINISHED){
				if(mData==null || mData.size() <1 || mBooklistview==null){
					MyLog.d("onResume", "3shuxin");
					mListLayout.setVisibility(View.GONE);
					mSubjectPro.setVisibility(View.VISIBLE);
					reFreshMeth();
				}else{
					Long reFreshTime=getSharedPreferences("reFreshTimeSP", Context.MODE_APPEND).getLong("reFreshTime_ebookGroupClass", 0);
					MyLog.d("home刷新", "reFreshTime="+reFreshTime);
					// 1000*60*20 is 1,200,000 ms, so cached data older than 20 minutes is fetched
					// again; a missing timestamp reads as 0 and always passes.
					if((System.currentTimeMillis()-reFreshTime)>1000*60*20){
						reFreshMeth();
					}
				}
			}
		}
	}
	
	private void reFreshMeth(){
		mAsycTask= new AsyncTask<Void, Void, Void>(){
			private List<Map<String, Object>> mNewData;
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Bundle bundle=new Bundle();
					// Tag 0 matches the _Tag=0 filter used in the query below.
					bundle.putInt("Tag", 0);
					ClassAction tgAction = new ClassAction(getBaseContext());
					ActionResult re=tgAction.doAction(bundle);
					// A non-zero return code is not treated as failure: the local table is still
					// queried, so rows stored by an earlier fetch are still shown.
					if(re.returnCode==0){
						MyLog.d("MyLog", "图书分类");
					}
					
					mDbFactory=new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
					String sql="select _ID,_Name,_BookCount FROM  T_Class where _Tag=0 ORDER BY _ID";
					mNewData  = mDbFactory.queryList(sql);
					mDbFactory.close();
					
					//设置刷新时间
					SharedPreferences sp=getSharedPreferences("reFreshTimeSP", Context.MODE_APPEND);
					Editor edit=sp.edit();
					edit.putLong("reFreshTime_ebookGroupClass",System.currentTimeMillis());
					edit.commit();
				} catch (Exception e) {
					// On failure mNewData stays null, so onPostExecute keeps the previous mData.
					if (mDbFactory!=null) {
						mDbFactory.close();
						mDbFactory=null;
					}
					e.printStackTrace();
				}
				return null;
			}
			
			protected void onPostExecute(Void result) {
				try {
					// A failed load leaves the old rows in place instead of clearing the list.
					if (mNewData != null) {
						mData = mNewData;
					}
					setProgressVisble();
					mListLayout.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.execute();
	}
	
	protected void setProgressVisble() {
		mSubjectPro.setVisibility(View.GONE);
		// Each call builds a new ListView, so old children are removed first to keep views from
		// piling up across refreshes.
		mListLayout.removeAllViews();
		// Without WiFi the warning image is shown even when mData still holds rows.
		if (isWiFiActive()) {
			
			if (mData!=null&&mData.size()>0) {
			
				mBooklistview = new ListView(this);
				mBooklistview.setCacheColorHint(0);//删除拖动ListView时的颜色；
				mBooklistview.setFadingEdgeLength(0); 
				mBooklistview.setDivider(getResources().getDrawable(R.drawable.listviewlinecolor));
				mBooklistview.setDividerHeight(1);	
				RelativeLayout.LayoutParams l_classlistview = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
				mBooklistview.setLayoutParams(l_classlistview);
				//HeadView
				LinearLayout headviewLayout = new LinearLayout(this);
				headviewLayout.setBackgroundResource(R.drawable.adapterview_itempress);
				headviewLayout.setGravity(Gravity.CENTER);
				ImageView img = new ImageView(this);
				img.setImageResource(R.drawable.class_searchbutton);
				// The search image is 90.62% of screen width wide and 11.25% of width tall; on a
				// 480 px wide screen that is 434 by 54.
				headviewLayout.addView(img,new LinearLayout.LayoutParams((int)(ShowConstant.displayWidth*0.9062), (int)(ShowConstant.displayWidth*0.1125)) );
				headviewLayout.setLayoutParams(new AbsListView.LayoutParams(-1, (int)(ShowConstant.displayHeight*0.0968)));
				// The header takes position 0, shifting every category row down by one.
				mBooklistview.addHeaderView(headviewLayout);
				mListLayout.addView(mBooklistview);
				mListLayout.setGravity(Gravity.TOP);
				MyAdapter adapter=new MyAdapter(this);
				mBooklistview.setAdapter(adapter);
				mBooklistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Position 0 is the search header and opens SearchActivity; any other
						// position maps to mData index position-1, so position 3 opens the row at
						// index 2.
						if (position==0) {
							Intent intent=new Intent();
							intent.putExtra("", "com.zalvanor.android.app.ebookreader.EbookGroupClassActivity");
							intent.setClass(EbookGroupClassActivity.this,SearchActivity.class);
							startActivity(intent);
							AnimationUtil.setAnimation(R.anim.push_left_in,R.anim.stay_here);
						}else {
							int i=position-1;
							// The category id, name and its index in mData are passed to
							// ClassBookActivity.
							String _ID=(String)mData.get(i).get("_ID");
							String _Name=(String)mData.get(i).get("_NAME");
							Bundle bundle=new Bundle();
							bundle.putString("_ID", _ID);
							bundle.putString("_ClassName",_Name);
							bundle.putInt("position",i);
							Intent intent=new Intent();
							intent.putExtras(bundle);
							intent.setClass(getApplicationContext(), ClassBookActivity.class);
							startActivity(intent);
							AnimationUtil.setAnimation(R.anim.push_left_in,R.anim.stay_here);
						}
						
					}
				});
				mBooklistview.setVisibility(View.VISIBLE);
			}
			else {
				mListLayout.setGravity(Gravity.CENTER);
				ImageView alterImage =new ImageView(getApplicationContext());
				alterImage.setBackgroundResource(R.drawable.alter_noclass);
				mListLayout.addView(alterImage);
				// Placeholder size is a share of the screen with +0.5 rounding; on 480x800 it
				// comes to 260 by 280 px.
				LinearLayout.LayoutParams alterImageP =new LinearLayout.LayoutParams((int)(ShowConstant.displayWidth*0.5416667f+0.5f),(int)(ShowConstant.displayHeight*0.35f+0.5f));
				alterImageP.gravity=Gravity.CENTER;
				alterImage.setLayoutParams(alterImageP);
			}

		}else {	
			//提示提示信息
			try {
				mListLayout.setGravity(Gravity.CENTER);
				RelativeLayout re = new RelativeLayout(getApplicationContext());
				RelativeLayout.LayoutParams ReLP =new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				ReLP.addRule(RelativeLayout.CENTER_IN_PARENT);
				re.setLayoutParams(ReLP);
				mListLayout.addView(re);
				//初始化alter
				ImageView alterImage =new ImageView(getApplicationContext());
				alterImage.setBackgroundResource(R.drawable.alter);
				// Both sides of the warning image scale with screen height, 31.69% by 17.6%.
				RelativeLayout.LayoutParams alterImageP =new RelativeLayout.LayoutParams((int)(ShowConstant.displayHeight*0.3169),(int)(ShowConstant.displayHeight*0.176));
				alterImageP.addRule(RelativeLayout.CENTER_HORIZONTAL);
				alterImageP.addRule(RelativeLayout.ABOVE);
				alterImage.setLayoutParams(alterImageP);
				re.addView(alterImage);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		mListLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Supplies one row per mData entry, no header, showing a category icon, its name and its book
	 * count.
	 */
	public class MyAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater ;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {			
			// Returns the position itself rather than the row map; callers read rows from mData
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {//获得ID
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Layout work runs only for newly inflated rows; recycled rows reuse the cached holder
			// and are only refilled with data.
			if (convertView == null) {
				holder=new ViewHolder();  
				convertView = mInflater.inflate(R.layout.p_classitem, null);				
				// Row height is 8.5% of screen height, so 68 px on an 800 px screen.
				AbsListView.LayoutParams itemBookLP0=new AbsListView.LayoutParams(LayoutParams.FILL_PARENT,(int)(ShowConstant.displayHeight*0.085f));
				convertView.setLayoutParams(itemBookLP0);
				holder.classLogo = (ImageView)convertView.findViewById(R.id.class_logo);
				// The logo gets id 1 so that the name's RIGHT_OF rule below can place the name
				// after it.
				holder.classLogo.setId(1);
				RelativeLayout.LayoutParams itemBookLP1=new RelativeLayout.LayoutParams((int)(ShowConstant.displayWidth*0.0781),(int)(ShowConstant.displayWidth*0.0781));
				itemBookLP1.addRule(RelativeLayout.CENTER_VERTICAL);
				itemBookLP1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				itemBookLP1.setMargins((int)(ShowConstant.displayHeight*0.0365), 0, 0, 0);
				holder.classLogo.setLayoutParams(itemBookLP1);
				holder.className = (TextView)convertView.findViewById(R.id.className);
				holder.className.setTextSize(mTextSizedp-3);
				holder.className.setTypeface(mFace);
				holder.className.setGravity(Gravity.CENTER_VERTICAL);
				RelativeLayout.LayoutParams itemBookLP2=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,(int)(ShowConstant.displayHeight*0.11f+0.5f));
				itemBookLP2.addRule(RelativeLayout.RIGHT_OF, 1);
				itemBookLP2.addRule(RelativeLayout.CENTER_VERTICAL);
				holder.className.setLayoutParams(itemBookLP2);
				holder.className.setPadding((int)(ShowConstant.displayHeight*0.023), 0, 0, 0);
				holder.bookCount = (TextView)convertView.findViewById(R.id.bookCount);
				holder.bookCount.setGravity(Gravity.CENTER);
				holder.bookCount.setTextSize(mTextSizedp-4);
				holder.bookCount.setVisibility(View.VISIBLE);
				holder.bookCount.setPadding(0, 0, 0, 0);
				RelativeLayout.LayoutParams itemBookCount =new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				itemBookCount.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				itemBookCount.addRule(RelativeLayout.CENTER_VERTICAL);
				itemBookCount.setMargins(0, 0, (int)(ShowConstant.displayWidth*0.0375+0.5), 0);
				holder.bookCount.setLayoutParams(itemBookCount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// The category name picks the icon; a name that matches none of the listed categories
			// falls back to the all-books icon.
			String name=(String)mData.get(position).get("_NAME");
			holder.className.setText(name);
			if ("全部书籍".equals(name)) {
				holder.classLogo.setBackgroundResource(R.drawable.class_logo_all);
			}else if ("小说传记".equals(name)) {
				holder.classLogo.setBackgroundResource(R.drawable.class_logo_book);
			}else if ("文学杂记".equals(name)) {
				holder.classLogo.setBackgroundResource(R.drawable.class_logo_wenxuezaji);
			}else if ("经济管理".equals(name)) {
				holder.classLogo.setBackgroundResource(R.drawable.class_logo_economic);
			}else if ("少儿读物".equals(name)) {
				holder.classLogo.setBackgroundResource(R.drawable.class_logo_child);
			}else if ("人文社科".equals(name)) {
				holder.classLogo.setBackgroundResource(R.drawable.class_logo_renwensheke);
			}else if ("生活休闲".equals(name)) {
				holder.classLogo.setBackgroundResource(R.drawable.class_logo_live);
			}else if ("教材教辅".equals(name)) {
				holder.classLogo.setBackgroundResource(R.drawable.class_logo_jiaoxuefudao);
			}else if ("辞典百科".equals(name)) {
				holder.classLogo.setBackgroundResource(R.drawable.class_logo_dictionary);
			}else if ("科学技术".equals(name)) {
				holder.classLogo.setBackgroundResource(R.drawable.class_logo_science);
			}else {
				holder.classLogo.setBackgroundResource(R.drawable.class_logo_all);
			}
			// The count value is cast to String and shown with a suffix appended.
			holder.bookCount.setText((String)mData.get(position).get("_BOOKCOUNT")+"本");
			return convertView;
		}
	}
	
	/**
	 * Caches the three child views of a row through setTag so recycled rows skip findViewById and
	 * layout setup.
	 */
	public final class ViewHolder {
		public  TextView bookCount ;
		public  ImageView classLogo;
		public  TextView className;
	}
	
	@Override
	public void onBackPressed() {
		// A second press within 2000 ms of the toast exits. Outside that window, a first press
		// closes the popup if it is open and otherwise shows the toast and starts the window, so
		// closing the popup does not arm the exit.
		if (System.currentTimeMillis() - mExitTime > 2000) {
			if (mPw.isShowing()) {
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
		// Closes a database still left open by a load, then drops references to views and helpers.
		if (mDbFactory != null && !mDbFactory.isClosed()) {
			mDbFactory.close();
			mDbFactory = null;
		}
		if (mReader != null) {
			mReader = null;
		}
		if (mBooklistview != null) {
			mBooklistview.destroyDrawingCache();
			mBooklistview = null;
		}
		if (mSdu != null) {
			mSdu=null;
		}
		if (mTypeDialog != null) {
			mTypeDialog.dismiss();
			mTypeDialog=null;
		}
		if (mProLayout!=null) {
			mProLayout.destroyDrawingCache();
			mProLayout=null;
		}
		if (mSubjectPro!=null) {
			mSubjectPro.destroyDrawingCache();
			mSubjectPro=null;
		}
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Dismisses the refresh dialog whenever the screen stops, so it does not outlive the
		// visible activity.
		if (mTypeDialog != null) {
			mTypeDialog.dismiss();
			mTypeDialog=null;		}
	}
}
