/*
 * Shows the bookmarks of one ebook as a full-screen dialog: a title bar with a return button and a
 * button that reloads the list, above a ListView of bookmark names and reading percentages.
 * onCreate sizes everything from the display, reads the rows with doDefaultQuery from the bookmark
 * table of the local database, and attaches a MarkAdapter through doDefalutQueryLay; the reload
 * button repeats those two steps. The adapter's getCount refreshes trueSize, which the item click
 * handler uses to ignore the blank filler rows. A tap on a real row reports its page through
 * BookMarkDialogListenerF when one is set.
 */
package com.zalvanor.android.ebook55;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.view.SwitchImageButton;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.view.ShowConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EbookMarkDialog  extends Dialog{
	
	  private int bookType = 0;                                //阅读数据的书籍类型 
	  
	  private String ebookId = "";                             //阅读数据的电子图书Id
	  
	  private int pageNo= 0;                                   //阅读数据的页码
	  
	  /**
	   * Total page count, used as the divisor for each bookmark's percentage; it must be nonzero
	   * for any row to load.
	   */
	  private int count = 0;                                   //书籍总页数，用于计算百分比

	  private BookMarkDialogListenerF bookMarkDialogListenerF = null; //书签页码选中回调
	  
	  private EbookActivity ebookActivity;                            
	  
	  /**
	   * Row view last tapped, kept so that updateSelected can repaint it before the next row is
	   * marked.
	   */
	  private View viewColor = null;           //当前选中的视图
	  
	  private SwitchImageButton readerReturn = null;    //返回
	  
	  private SwitchImageButton  readerMark = null;     //当前书签
	  
	  private Reader reader = null;                //最近登录的读者
	  
	  private int selectPageNO = 0;                //当前选中的页码
	  
	  private String percentNO = "";               //百分比的页码
	  
	  private int screenWidth = 480;               //屏幕宽
	  
	  private int screenHeight = 800;              //屏幕高
      
	  /**
	   * The portrait layout treats the usable height as width times this factor; e.g. width 480
	   * gives showScreenHeight 799.
	   */
	  private float rate = 1.6666666f;             //高宽比
	  
	  /**
	   * Rows from doDefaultQuery; every element is the same map, which holds row i under the keys
	   * "pageNo"+i, "mark"+i and "percent"+i.
	   */
	  private List<Map<String, Object>> mData = null;  //用于存储数据库表的数据
	  
	  private ListView marklistview = null;
	  
	  private Map<String, Object> map = null;
	  
	  /**
	   * Number of real bookmarks, set each time MarkAdapter.getCount runs; positions at or above
	   * it are filler rows.
	   */
	  private int trueSize= 0;                        //书签数量
	  
	  /**
	   * Pixel sizes chosen in onCreate: fixed values in landscape, fractions of screenWidth or
	   * showScreenHeight in portrait; titleWidth is used as the title bar's height.
	   */
	  private int returnWidth,returnHeight,markWidth,markHeight,listviewHeight,listviewSpaceHeight,markfontHeight,titleWidth,percentfontWidth,percentfontHeight;
	  
	  private int showScreenHeight;
	  /**
	   * Receives the page number of the bookmark row the user taps.
	   */
	  public interface BookMarkDialogListenerF{
			void onPageSelected(int pageNo);
	  }
	  
	  /**
	   * Only stores its arguments and sets the translucent no-title theme; layout and querying
	   * wait until onCreate. If the theme lookup fails, the exception is printed and construction
	   * still completes.
	   */
	  public EbookMarkDialog(EbookActivity ebookActivity, int bookType,
				String ebookId, int pageNo, int count)
	  {
			super(ebookActivity);
				try {
					this.ebookActivity = ebookActivity;
					this.bookType = bookType;
					this.ebookId = ebookId;
					this.pageNo = pageNo;
					this.count = count;
					// 需要获取到Dialog的主题
					getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
				} catch (Exception e) {
					e.printStackTrace();
				}
	  }
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Window features must be requested before setContentView, which follows below, or
			// Android throws an exception.
			requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉Dialog的标题栏
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);//应用全屏
			setCanceledOnTouchOutside(true);//可以通过点击Dialog外部来取消的Dialog
			
			float textSizedp = ShowConstant.adjustFontSize(ShowConstant.displayWidth, ShowConstant.displayHeight);
			
		    /***********************获取屏幕宽高 start*******************************/	
			WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight(); 
		    showScreenHeight = (int) (screenWidth * rate);
			/***********************获取屏幕宽高 end*********************************/
		    
		   if(screenWidth > screenHeight){
			   
			     // Landscape uses fixed pixel sizes instead of fractions of the screen.
			     titleWidth = 68;
		    	 returnWidth = 80;
		    	 returnHeight = 68;
		    	 markWidth = 80;
		    	 markHeight = 68;
		    	 listviewHeight = 68;
		    	 listviewSpaceHeight = 87;
		    	 
		    	 markfontHeight = 87;
		    	 
		    	 percentfontWidth = 80;
		    	 percentfontHeight = 87;
		    	 
		    }else{
		    	 // Example for a 480 x 800 portrait display: showScreenHeight 799, title and list
		    	 // offset 67, row height 86, button width 79.
		    	 titleWidth = (int) (showScreenHeight * 0.085f);
		    	 
		    	 returnWidth = (int) (screenWidth * 0.16666666f);
		    	 returnHeight = (int) (showScreenHeight * 0.085f);
		    	 
		    	 markWidth = (int) (screenWidth * 0.16666666f);
		    	 markHeight = (int) (showScreenHeight * 0.085f);
		    	 
		    	 listviewHeight = (int) ( showScreenHeight * 0.085f );
		    	 
		    	 listviewSpaceHeight = (int) ( showScreenHeight * 0.108750f );
		    	 
		    	 markfontHeight = (int) (showScreenHeight * 0.108750f );
		    	 
		    	 percentfontWidth = (int) (screenWidth * 0.16666666f);
		    	 percentfontHeight = (int) ( showScreenHeight * 0.108750f );
		    }
			
			reader = new SDCardUtil().getLatestLoginReader();
			  
			RelativeLayout mainLayout = new RelativeLayout(getContext());
			FrameLayout.LayoutParams backGroundLP = new FrameLayout.LayoutParams(
													screenWidth, screenHeight);
			// The root layout is given the full display size read above.
			setContentView(mainLayout, backGroundLP);
			mainLayout.setBackgroundColor(Color.parseColor("#E8E4E1"));
			
			RelativeLayout titleLayout = new RelativeLayout(getContext());
			RelativeLayout.LayoutParams titleLP = new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.FILL_PARENT, titleWidth);
			titleLP.addRule(RelativeLayout.ABOVE);
			titleLayout.setBackgroundResource(RResource.getDrawable("pdf_mark_title"));
			titleLayout.setLayoutParams(titleLP);
			mainLayout.addView(titleLayout);
			
			// 标题文字
			TextView markName = new TextView(getContext());
			markName.setText("书签");
			markName.setTextSize(textSizedp);
			markName.setTextColor(Color.WHITE);
			markName.setGravity(Gravity.CENTER);
			
			// 返回和书签按钮
			readerReturn = new SwitchImageButton(getContext());
			readerReturn.setImageResource(RResource.getDrawable("reader_return_check"));
			
			readerMark = new SwitchImageButton(getContext());
			readerMark.setImageResource(RResource.getDrawable("reader_mark_select"));
			
			/********************布局属性 start*************************************/
			RelativeLayout.LayoutParams r_return = new RelativeLayout.LayoutParams(
											      returnWidth,returnHeight);
			r_return.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			r_return.addRule(RelativeLayout.ALIGN_TOP);
			readerReturn.setLayoutParams(r_return);
			
			RelativeLayout.LayoutParams r_name = new RelativeLayout.LayoutParams(
				     RelativeLayout.LayoutParams.FILL_PARENT,returnHeight);
			r_name.addRule(RelativeLayout.CENTER_IN_PARENT);
			r_name.addRule(RelativeLayout.ALIGN_TOP);
			markName.setLayoutParams(r_name);
			
			RelativeLayout.LayoutParams r_mark = new RelativeLayout.LayoutParams(
					markWidth,markHeight);
			r_mark.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			r_mark.addRule(RelativeLayout.ALIGN_TOP);
			readerMark.setLayoutParams(r_mark);
			/********************布局属性 end***************************************/
			
			readerReturn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The return button behaves like the back key, which dismisses the dialog.
					onBackPressed();
				}
				});
			
			readerMark.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					try {
						// Reloads the bookmarks from the database and builds a new adapter, so
						// bookmarks added since opening appear.
						mData = doDefaultQuery();
						readerMark.setImageResource(RResource.getDrawable("reader_mark_select"));
						doDefalutQueryLay();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				});
			
			titleLayout.addView(readerReturn);
			titleLayout.addView(markName);
			titleLayout.addView(readerMark);
			
		    // Data is loaded before the ListView exists; the adapter attached by doDefalutQueryLay
		    // then reads mData.
		    mData = doDefaultQuery();	
		    
		    marklistview = new ListView(getContext());
	        marklistview.setDivider(null);
			    
			ViewGroup.MarginLayoutParams listviewParams = new ViewGroup.MarginLayoutParams(
					   screenWidth, RelativeLayout.LayoutParams.FILL_PARENT);
					// A top margin of listviewHeight, which equals the title bar height in both
					// branches, places the list just below the title bar.
					listviewParams.setMargins(0, listviewHeight, 0, 0);
			RelativeLayout.LayoutParams  listviewLay = new RelativeLayout.LayoutParams(listviewParams);
			listviewLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			marklistview.setLayoutParams(listviewLay);
					
			mainLayout.addView(marklistview);	
			 
			// Must run after mData and marklistview are both set, since the new adapter and the
			// click handler use both.
			doDefalutQueryLay();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	  }
	  
	  /**
	   * Builds a fresh adapter over the current mData and rewires the click handler; called from
	   * onCreate and on each reload.
	   */
	  private void doDefalutQueryLay(){
		  MarkAdapter markAadapter = new MarkAdapter(getContext());
		  marklistview.setAdapter(markAadapter);

		  marklistview.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// Taps on filler rows (position >= trueSize), and all taps while no listener
					// is set, do nothing.
					if(bookMarkDialogListenerF != null && position < trueSize)
					{
						// The position also serves as the key suffix, because every mData element
						// is the one shared map.
						pageNo = (Integer) mData.get(position).get("pageNo"+ position);
						updateSelected(view);
						if(bookMarkDialogListenerF != null)
							bookMarkDialogListenerF.onPageSelected(pageNo);
					}
				}
			});
	  }
	  
	  //创建默认的查询
	  private List<Map<String, Object>> doDefaultQuery(){
		    // map and mData are cleared first; mData stays null until the caller assigns the
		    // returned list.
		    List<Map<String, Object>> listMark = new ArrayList<Map<String, Object>>();
			int pageNo;
			String markName;
			
			if(map != null)
				 map = null;
			if(mData != null)
				mData = null;
			
			try{
				map = new HashMap<String, Object>();
				// Each query opens a new DBFactory on the ebook2.data file and closes it after
				// reading.
				DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
				// 转义单引号，防止SQL注入
				String safeEbookId = String.valueOf(ebookId).replace("'", "''");
				List<Map<String, Object>> list = dbFactory.queryList("select _PageNo,_Name from T_US_BookMark where _ebookId='"+safeEbookId+"' order by _PageNo" );
				for(int i=0;i< list.size();i++ ){
					 // Column values are read back under the upper-case keys _PAGENO and _NAME.
					 pageNo = Integer.parseInt(String.valueOf(list.get(i).get("_PAGENO")));
					 markName = String.valueOf(list.get(i).get("_NAME"));
					 // Integer percentage, truncated; e.g. page 37 of 120 gives 3700 / 120 = 30
					 // and "30%". A count of 0 throws ArithmeticException.
					 String percent = (pageNo * 100 / count) + "%";
					 map.put("pageNo"+ i, pageNo);
					 map.put("mark"+ i, markName);
					 map.put("percent"+ i, percent);
					 MyLog.d("MyLog", "pdf页码："+pageNo);
					 MyLog.d("MyLog", "pdf数千名："+markName);
					 MyLog.d("MyLog", "pdf百分比："+percent);
					 // The same map is added once per row, so the list has one element per
					 // bookmark, all referring to one map.
					 listMark.add(map);
				   }
				dbFactory.close();
				return listMark;
			    }catch(Exception e){
			    	e.printStackTrace();
			    }
			    	return listMark;
	 }
	  
		/**
		 * 更新列表的选择
		 * @param view
		 */
		private void updateSelected(View view)
		{
			// Paints the previously recorded row #DFD9D5, then records the tapped view in
			// viewColor and paints it the same color.
			if (viewColor != null)
			{
				viewColor.setBackgroundColor(Color.parseColor("#DFD9D5"));
				viewColor = null;
			}
			viewColor = view;
			viewColor.setBackgroundColor(Color.parseColor("#DFD9D5"));
		}
		
		@Override
		protected void onStop()
		{
			super.onStop();
			

		}
		
		/**
		 * 页码选到事件回调方法
		 * @param bookMarkDialogListenerF
		 */
		public void setBookMarkDialogListenerF(BookMarkDialogListenerF bookMarkDialogListenerF)
		{
			// While no listener is set, row taps are ignored.
			this.bookMarkDialogListenerF = bookMarkDialogListenerF;
		}

	  /**
	   * List adapter over mData that always shows at least nine rows, padding with blank ones.
	   */
	  public class MarkAdapter extends BaseAdapter{
		
		    private LayoutInflater mInflater = null;

			public MarkAdapter(Context context) {
		      mInflater = LayoutInflater.from(context);
		    }
		
			@Override
			public int getCount() {
			    // Refreshes trueSize on every call; e.g. 4 bookmarks give 9 rows, with rows 4 to 8
			    // blank, and 12 bookmarks give 12 rows.
			    trueSize = mData.size();
			    int size;
				if(trueSize < 9)
				{
					size = 9;
				}else{
					size = mData.size();
				}
				return size;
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
			public View getView(int position, View convertView,ViewGroup parent) {
		      
				ViewHolderMark holder = null;
		        // 每次都重新创建列表项
		        holder = new ViewHolderMark();
		        // convertView is ignored and a new row is inflated each time, so the holder stored
		        // as the tag is never read back.
		        convertView = mInflater.inflate(R.layout.e_mark_item, null);
		        // Row height is listviewSpaceHeight: 87 in landscape, or 86 on a 480-wide portrait
		        // screen.
		        AbsListView.LayoutParams itemBookLP0 = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, listviewSpaceHeight);
		        convertView.setLayoutParams(itemBookLP0);
		          
		        holder.mark = (TextView) convertView.findViewById(R.id.mark);
		        holder.mark.setGravity(Gravity.CENTER_VERTICAL);
		        RelativeLayout.LayoutParams itemBookLP2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, markfontHeight);
		        itemBookLP2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		        holder.mark.setLayoutParams(itemBookLP2);
		        // Left padding scales with showScreenHeight; e.g. 799 * 0.0275 gives 21 pixels.
		        holder.mark.setPadding((int)(( showScreenHeight * 0.0275f)), 0, 0, 0);
		        holder.mark.setTextSize(16);
		        holder.mark.setTextColor(Color.parseColor("#3D3D3D"));
		          
		        holder.percent = (TextView) convertView.findViewById(R.id.percent);
		        holder.percent.setGravity(Gravity.CENTER_VERTICAL);
		        RelativeLayout.MarginLayoutParams percentParams = new RelativeLayout.MarginLayoutParams(percentfontWidth, percentfontHeight);
		        RelativeLayout.LayoutParams percentLay = new RelativeLayout.LayoutParams(percentParams);
		        percentLay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		        holder.percent.setLayoutParams(percentLay);
		        holder.percent.setTextSize(14);
		        holder.percent.setTextColor(Color.parseColor("#3D3D3D"));
		          
		        holder.fengexian = (ImageView) convertView.findViewById(R.id.fengexian);
		        holder.fengexian.setScaleType(ImageView.ScaleType.FIT_XY);
		        RelativeLayout.LayoutParams itemBookLP3 = new RelativeLayout.LayoutParams(screenWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        itemBookLP3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		        holder.fengexian.setLayoutParams(itemBookLP3);
		        convertView.setTag(holder);
		        convertView.setBackgroundResource(R.drawable.color_click_check);
		        // Filler rows keep their layout and background but get no text.
		        if(position < trueSize){
		        	holder.mark.setText((String)mData.get(position).get("mark"+ position));
			        holder.percent.setText((String)mData.get(position).get("percent"+ position));
		        }
		        
		        return convertView;
		    }
	   }
	  
	  /**
	   * Holds the three views of one row; stored as that row's tag.
	   */
	  public final class ViewHolderMark
	    {
	      public TextView mark;
	      public TextView percent;
	      public ImageView fengexian;
	  } 

}
