/*
 * Shows a full-screen dialog over the reading activity that lists either the book's table of
 * contents or its saved EPUB bookmarks in one scrollable vertical list, switched by two tab
 * images. onCreate measures the display, builds the header buttons and the list container, then
 * fills it with titles. The tab clicks call doDefaultQueryTitle or doDefaultQuery, and each of
 * these clears and rebuilds the same linearList. Tapping a row highlights it through
 * updateSelected and reports a page index to whichever listener is set. A long press on a bookmark
 * asks for confirmation, deletes that bookmark from the ebook2.data database and rebuilds the
 * list.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.view.BookMarkTextView;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.ebook55.ConfirmListener;
import com.zalvanor.android.epubreader.BookPageViewFactory;
import com.zalvanor.android.epubreader.EpubTable;

import java.util.List;
import java.util.Map;

/**
 * 目录和书签对话框
 */
public class BookContentsDialog extends Dialog {
	private int bookType = 0;
	private String ebookId = "";
	private int pageNo = 0;
	/**
	 * Shared container that both list builders clear and refill; the same instance is kept for the
	 * dialog's whole life.
	 */
	private LinearLayout linearList = null;
	private RelativeLayout mainLayout = null;
	private BookMarkDialogListener bookMarkDialogListener = null;
	private BookContentDialogListener bookContentDialogListener = null;
	/**
	 * Row currently highlighted; updateSelected resets its background before marking another, so
	 * only one row shows the highlight at a time.
	 */
	private BookMarkTextView selectedBookMarkTextView = null;
	
	private ImageView markReturn=null;
	private ImageView content=null;
	private ImageView mark=null;
	
	private Reader reader=null;
	private String titleName=null;
	private BookPageViewFactory pageFactory = null;
	private EpubTable epubTable=null;
	/**
	 * Page of the bookmark last long-pressed, kept in a field because the confirm callback that
	 * deletes it runs later.
	 */
	private int selectPageNO=0;
	/**
	 * Percent text of that same long-pressed bookmark, used together with selectPageNO to pick the
	 * row to delete.
	 */
	private String percentNO="";
	
	/**
	 * Defaults used until onCreate reads the real display size; every layout size below is a
	 * fraction of these two values.
	 */
	private int screenWidth=480;
	private int screenHeight=800;
	
	private EbookActivity ebookActivity;
	
	/**
	 * 构造方法
	 * @param ebookActivity
	 * @param bookType 图书类型
	 * @param ebookId
	 * @param epubTable
	 * @param pageFactory
	 * @param pageNo
	 */
	public BookContentsDialog(EbookActivity ebookActivity,int bookType,String ebookId, EpubTable epubTable, BookPageViewFactory pageFactory,
			int pageNo) {
		super(ebookActivity);
		try{
			this.ebookActivity = ebookActivity;
			this.bookType = bookType;
			this.ebookId = ebookId;
			this.epubTable = epubTable;
			this.pageFactory= pageFactory;
			this.pageNo = pageNo;
			// The theme is set on the context before onCreate builds any views; a failure here is
			// only printed.
			this.getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 创建对话框
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Touching outside the window dismisses the dialog.
			setCanceledOnTouchOutside(true);
			WindowManager windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			screenWidth=display.getWidth();
			screenHeight=display.getHeight();
			
			//主窗口
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			// Anchoring the window top-left with y=0, together with a content view the size of the
			// screen, makes the dialog cover the display from its corner.
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.y=0;
			getWindow().setAttributes(lp);
			
			reader=new SDCardUtil().getLatestLoginReader();
			
			mainLayout = new RelativeLayout(this.getContext());
			// Content size comes from the measured display rather than the 480x800 defaults.
			this.setContentView(mainLayout,new FrameLayout.LayoutParams(screenWidth,screenHeight));
			//设置笔记面板的背景图片
			mainLayout.setBackgroundResource(RResource.getDrawable("mark_content_bg"));
			
			//三个按钮
			markReturn = new ImageView(this.getContext());
			content = new ImageView(this.getContext());
			mark=new ImageView(this.getContext());
			//set marrk content button image
			markReturn.setImageResource(RResource.getDrawable("reader_return_check"));
			content.setImageResource(RResource.getDrawable("reader_content_select"));
			mark.setImageResource(RResource.getDrawable("reader_mark"));
			
			// Header buttons are 15.4% of the width by 7.5% of the height; on a 480x800 screen
			// that is 73x60 px.
			RelativeLayout.LayoutParams r_return=new RelativeLayout.LayoutParams((int)(screenWidth*0.154166f), (int) (screenHeight*0.075f));   							//第二个参数是高度 
			r_return.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			r_return.addRule(RelativeLayout.ALIGN_TOP);
			markReturn.setLayoutParams(r_return);
			ViewGroup.MarginLayoutParams contentParams = new ViewGroup.MarginLayoutParams( (int)(screenWidth*0.154166f), (int) (screenHeight*0.075f));  
			// Left margin of 69.166% places the contents tab at x=331 on a 480-wide screen, just
			// left of the right-aligned bookmark tab at x=407.
			contentParams.setMargins((int)(screenWidth*0.69166f), 0, 0, 0);
			RelativeLayout.LayoutParams contentLay=new RelativeLayout.LayoutParams(contentParams);  
			contentLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			content.setLayoutParams(contentLay); 
			RelativeLayout.LayoutParams r_mark=new RelativeLayout.LayoutParams((int)(screenWidth*0.154166f), (int) (screenHeight*0.075f));   							//第二个参数是高度
			r_mark.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			r_mark.addRule(RelativeLayout.ALIGN_TOP);
			mark.setLayoutParams(r_mark);
			
			mainLayout.addView(markReturn);
			mainLayout.addView(content);
			mainLayout.addView(mark);

			//滚动条
			final ScrollView scrollView = new ScrollView(mainLayout.getContext());
			ViewGroup.MarginLayoutParams scrollParams = new ViewGroup.MarginLayoutParams( screenWidth, (int) (screenHeight*0.9375f));
			// Top margin equal to the header height (60 px at 800 high) starts the list below the
			// three buttons.
			scrollParams.setMargins(0, (int) (screenHeight*0.075f), 0, 0);
			RelativeLayout.LayoutParams scrollLay=new RelativeLayout.LayoutParams(scrollParams);  
			scrollLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			scrollView.setLayoutParams(scrollLay); 
			
			mainLayout.addView(scrollView);

			//显示笔记列表
			linearList = new LinearLayout(scrollView.getContext());
			ViewGroup.MarginLayoutParams linearparams = new ViewGroup.MarginLayoutParams( screenWidth, (int) (screenHeight*0.9375f));
			linearparams.setMargins(0, (int) (screenHeight*0.075f), 0, 0);
			RelativeLayout.LayoutParams linearLay=new RelativeLayout.LayoutParams(linearparams);  
			linearLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			linearList.setLayoutParams(linearLay); 
			// Vertical orientation stacks rows in the order the builders add them.
			linearList.setOrientation(LinearLayout.VERTICAL);
			scrollView.addView(linearList);
			
			markReturn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The return button closes the dialog the same way the back key does.
					onBackPressed();
				}
			});
			
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						// Tab images are swapped first so the selected look follows the list that
						// is about to be built.
						mark.setImageResource(RResource.getDrawable("reader_mark"));
						content.setImageResource(RResource.getDrawable("reader_content_select"));
						doDefaultQueryTitle();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			
			mark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						content.setImageResource(RResource.getDrawable("reader_content"));
						mark.setImageResource(RResource.getDrawable("reader_mark_select"));
						doDefaultQuery();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			});
			//默认显示目录
			doDefaultQueryTitle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示目录
	 */
	private void doDefaultQueryTitle(){
		// Adds, for each title in epubTable, a text row followed by a divider image, in list
		// order. A row keeps only its title in titleNm; its page index is looked up when tapped,
		// through pageFactory.getPageIndexByTitle, and stored back in the row's pageNo. An
		// exception stops the build and leaves the rows already added.
		try{
			linearList.removeAllViews();
			for(int i=0;i<epubTable.getListTitle().size();i++){
				//标题
				titleName=(String) epubTable.getListTitle().get(i);
				final BookMarkTextView contents = new BookMarkTextView(linearList.getContext());
				contents.titleNm=titleName;
				contents.setTextSize(18.0f);		                               
				contents.setTextColor(Color.BLACK);
				contents.setGravity(Gravity.CENTER_VERTICAL);
				// Four leading spaces indent the title inside its row.
				contents.setText("    "+titleName);
				// Transparent is the unselected state that updateSelected restores.
				contents.setBackgroundColor(Color.parseColor("#00000000"));
				
				ViewGroup.MarginLayoutParams contentsParams = new ViewGroup.MarginLayoutParams( -2, -2);
				contentsParams.setMargins((int)(screenWidth*0.04375f), 0, 0, 0);
				RelativeLayout.LayoutParams contentsLay=new RelativeLayout.LayoutParams(contentsParams);  
				contentsLay.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				contents.setLayoutParams(contentsLay); 

				// Each row is 8.625% of the screen height, 69 px on an 800-high display.
				linearList.addView(contents, new LinearLayout.LayoutParams(screenWidth, (int) (screenHeight*0.08625f)));
				//获取当前目录对应的textView对象
				contents.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						BookMarkTextView temp = (BookMarkTextView) v;
						updateSelected(temp);

						// Without a contents listener a tap only highlights the row and the page
						// lookup is skipped.
						if (null != bookContentDialogListener) {
							temp.pageNo=pageFactory.getPageIndexByTitle(temp.titleNm);
							bookContentDialogListener.onPageSelected(temp.pageNo);
						}
					}
				});
				
				//标题的横线
				ImageView line = new ImageView(linearList.getContext());
				line.setScaleType(ImageView.ScaleType.FIT_XY);
				linearList.addView(line,new RelativeLayout.LayoutParams(screenWidth, (int)ViewGroup.LayoutParams.WRAP_CONTENT));
				line.setImageResource(RResource.getDrawable("mark_line"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示书签
	 */
	private void doDefaultQuery() {
		// Lists this book's EPUB bookmarks from ebook2.data, ordered by page, one text row and one
		// divider each. Every row keeps its saved page and percent text for the tap and long-press
		// handlers. The connection opened here is closed after the loop.
		try {
			linearList.removeAllViews();
			DBFactory dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
			List<Map<String, Object>> list = null;
			// The ebookId is compared as a quoted text literal and passed through escapeSql so a
			// quote inside it is doubled instead of ending the literal.
			list = dbFactory.queryList("select _PageNo,_Percent,_Name from T_EPUB_BookMark where _ebookId='"+escapeSql(ebookId)+"' order by _PageNo");

			for (int i = 0; i < list.size(); i++) {
				// Columns are read under upper-case keys; a page value that is not an integer
				// throws and ends the build through the outer catch.
				int pageNo = Integer.parseInt(String.valueOf(list.get(i).get("_PAGENO")));
				String markName = String.valueOf(list.get(i).get("_NAME"));
				String percent = String.valueOf(list.get(i).get("_PERCENT"));

				final BookMarkTextView bookMarkTextView = new BookMarkTextView(linearList.getContext());
				linearList.addView(bookMarkTextView,new LinearLayout.LayoutParams(screenWidth, (int) (screenHeight*0.08625f)));
				bookMarkTextView.setTextSize(18.0f);		                               
				bookMarkTextView.setTextColor(Color.BLACK);
				bookMarkTextView.setGravity(Gravity.CENTER_VERTICAL);
				// The long run of spaces pushes the percent text to the right of the bookmark
				// name.
				bookMarkTextView.setText("    "+markName+"                                               "+percent);
				bookMarkTextView.pageNo = pageNo;
				bookMarkTextView.percent = percent;
				bookMarkTextView.setBackgroundColor(Color.parseColor("#00000000"));

				//获取当前书签对应的textView对象
				bookMarkTextView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						BookMarkTextView temp = (BookMarkTextView) v;
						updateSelected(temp);

						if (null != bookMarkDialogListener) {
							// Bookmark text ends in a percent such as "42%"; the digits before the
							// first '%' are parsed, so a percent without '%' or with a non-numeric
							// prefix is only printed here and nothing is selected.
							int perNo;
							try{
								perNo=Integer.parseInt(temp.percent.substring(0, temp.percent.indexOf("%")));
							}catch(RuntimeException e){
								e.printStackTrace();
								return;
							}
							// The percent is turned into a page of the current pagination,
							// rounding half up: 42% of 200 pages gives 0.42*200+0.5 = 84.5, so
							// page 84.
							int sumCount=pageFactory.getCount();
							int pageN=(int) (((float)perNo/100)*sumCount+0.5f);
							//防止由于百分比不准，导致跳页
							//如果书签在正负3页的范围，则使用保存的页码数
							int pageNum=pageN;
							// The saved page wins only when it is strictly within 3 of the
							// computed one: with 84 computed, saved pages 82 to 86 are kept, while
							// 81 or 87 give way to 84.
							if(temp.pageNo+3>pageN && temp.pageNo-3<pageN){
								pageNum=temp.pageNo;
							}
							bookMarkDialogListener.onPageSelected(pageNum);
						}
					}
				});
				
				//长按删除当前书签
				bookMarkTextView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						BookMarkTextView temp = (BookMarkTextView) v;
						updateSelected(temp);
						// Stored in fields because the confirm dialog answers asynchronously,
						// after this handler has returned.
						selectPageNO = temp.pageNo;
						percentNO=temp.percent;
						ebookActivity.confirm("确认删除本条书签", new ConfirmListener(){
							@Override
							public void onConfirmReault(boolean confirmResult) {
								if (confirmResult) {
									try{
									DBFactory dbFactory=new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
									// Deletes only rows of this book whose page and percent text
									// both match the pressed bookmark, with the percent escaped
									// like the id.
									String sql="delete from T_EPUB_BookMark where _ebookId='"
										+ escapeSql(ebookId) + "' and _PageNo="+ selectPageNO + " and _Percent='"+escapeSql(percentNO)+"'";
										dbFactory.executeUpdate(sql);
										//关闭数据库
										dbFactory.close();
										//刷新书签
										doDefaultQuery();
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							}
						});
						return true;
					}
				});

				//横线
				ImageView line = new ImageView(linearList.getContext());
				line.setScaleType(ImageView.ScaleType.FIT_XY);
				linearList.addView(line,new RelativeLayout.LayoutParams(screenWidth, (int)ViewGroup.LayoutParams.WRAP_CONTENT));
				line.setImageResource(RResource.getDrawable("mark_line"));
			}

			//关闭连接
			dbFactory.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 转义SQL字符串常量中的单引号
	 * @param value
	 */
	private static String escapeSql(String value) {
		// String.valueOf turns a null into the text "null", and each single quote is doubled, so
		// it's becomes it''s inside a SQL literal.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 更新被选择的控件
	 * @param temp
	 */
	private void updateSelected(BookMarkTextView temp) {
		// Restores the previous row to transparent before the new one is stored and tinted.
		if (null != selectedBookMarkTextView) {
			selectedBookMarkTextView.setBackgroundColor(Color.parseColor("#00000000"));
			selectedBookMarkTextView = null;
		}

		selectedBookMarkTextView = temp;
		selectedBookMarkTextView.setBackgroundColor(Color.parseColor("#DFD9D5"));
	}

	@Override
	protected void onStop() {
		// Only delegates to Dialog; nothing is released here.
		super.onStop();
	}

	/**
	 * 设置监听器
	 * @param bookMarkDialogListener 书签监听器
	 */
	public void setBookMarkDialogListener(BookMarkDialogListener bookMarkDialogListener) {
		// Replaces any earlier bookmark listener; with null, bookmark taps only highlight the row.
		this.bookMarkDialogListener = bookMarkDialogListener;
	}
	
	/**
	 * 设置监听器
	 * @param bookContentDialogListener 内容监听器
	 */
	public void setBookContentDialogListener(BookContentDialogListener bookContentDialogListener) {
		// Replaces any earlier contents listener; with null, title taps only highlight the row.
		this.bookContentDialogListener = bookContentDialogListener;
	}	
	
	
	/**
	 * 自定义书签监听器
	 */
	public  interface BookMarkDialogListener {
		/**
		 * 选择一页
		 * @param pageNo
		 */
		public void onPageSelected(int pageNo);
	}
	
	/**
	 * 自定义内容监听器
	 */
	public  interface BookContentDialogListener {
		/**
		 * 选择一页
		 * @param pageNo
		 */
		public void onPageSelected(int pageNo);
	}
}
