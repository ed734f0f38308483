/*
 * Runs a paged picture-book reader on an ABSGallery and ties it to the reader's menu, bookmark
 * table and shelf record in the local ebook2.data database. Callers set contextView, layoutParams,
 * ebook2, ebookActivity and orientation, then call onCreated, which creates the gallery, before
 * beginRead, which loads the shelf row, installs the page adapter and jumps to the starting page.
 * While reading, canLookBook2 checks each page against the free-reading range and offers a
 * purchase outside it, and each newly created page gets a bookmark icon. onDestroy writes the
 * current page and a percentage back to the shelf.
 */
package com.zalvanor.android.ebook55;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DateUtil;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.app.ebookreader.BookMarkDialog;
import com.zalvanor.android.app.ebookreader.BrightnessSetPdfDialog;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.EbookMenuViewListener;
import com.zalvanor.android.app.ebookreader.OnMenuKeyListener;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.ReaderSpaceTableActivity;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.epubreader.BuyBookDialog;
import com.zalvanor.android.epubreader.MenuTopBar;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EbookWidget {
	/**
	 * True when the page most recently built by the gallery's onCreate callback is bookmarked;
	 * onMark flips it and setMenuClick passes it to the menu.
	 */
	private boolean isMark;
	/**
	 * Bookmark marker; a new one is made for each created page and the old one is removed first,
	 * so parentVg holds at most one.
	 */
	private ImageView bookMarkImg;
	/**
	 * Set from the adapter's parent in getView and used as the container for the bookmark icon.
	 */
	private ViewGroup parentVg;
	// 最外层布局
	public AbsoluteLayout contextView = null;
	public EbookActivity ebookActivity = null;
	// 布局参数
	public AbsoluteLayout.LayoutParams layoutParams = null;
	// 数据源
	public Ebook2 ebook2 = null;
	// 画廊
	public ABSGallery gallery = null;
	// 屏幕方向
	public int orientation = 0;
	// 0显示模式0:按置顶比例显示; 1:按设置比例显示 ,2:一视同仁
	public int openMode = 0;
	private EbookPicRevDialog ebookPicRevDialog2 = null;
	/**
	 * Latest logged-in reader; its userId controls commenting and scopes updateReadedHistory.
	 */
	private Reader reader = null;
	private PageView selectedPageView = null;
	/**
	 * "1" when the shelf price is 0; together with cashStatus "1" or a non-positive freeReadCount,
	 * it lifts every page limit.
	 */
	private String isFree="0";
	private String cashStatus="0";
	/**
	 * freeReadCountBefore to freeReadCount is the inclusive, 1-based range of pages readable
	 * without buying.
	 */
	private int freeReadCountBefore=0;
	private int freeReadCount=0;
	private String bookName = "";
	private int price=0;
	private int referencePrice=0;
	
	/**
	 * Must run before beginRead, because it assigns gallery; any exception here is printed and
	 * swallowed, which leaves gallery null.
	 */
	public void onCreated() {
		try {
			reader = new SDCardUtil().getLatestLoginReader();
			/* 初始化画廊控件 */
			gallery = (ABSGallery) findViewById(R.id.gallery);
			// Gives the gallery both the container size and the fixed page size, so it can place
			// pages.
			gallery.init(this.layoutParams.width, this.layoutParams.height, ebook2.ebookWidth, ebook2.ebookHeight);
			gallery.setOnItemChangedListener(new ABSGallery.OnItemChangedListener() {
				@Override
				public void onItemSelected(int position, PageView contextView) {
					contextView.pageWidget.onVisible();
				}

				@Override
				public void onItemRemove(PageView contextView) {
					contextView.pageWidget.onDestroy();
				}

				@Override
				public void onOutOfFrontSide() {
					Toast.makeText(ebookActivity, "已经是第一页", Toast.LENGTH_SHORT)
							.show();
				}

				@Override
				public void onOutOfBackSide() {
					Toast.makeText(ebookActivity, "已经是最后一页", Toast.LENGTH_SHORT)
							.show();
				}

				@Override
				public void onCreate(int position, PageView contextView) {
					contextView.pageWidget.onCreated();
					contextView.pageWidget.gallery = EbookWidget.this.gallery;
					
					if(parentVg!= null&&bookMarkImg!=null){
						parentVg.removeView(bookMarkImg);
					}
					// Icon size is 8.75% of the screen width by 7.625% of the height, placed at
					// 87.5% of the width; on an 800-pixel-wide screen it is 70 pixels wide at x =
					// 700.
					AbsoluteLayout.LayoutParams p_bookMarkImg = new AbsoluteLayout.LayoutParams(
							(int) (EbookActivity.width * 0.0875f),
							(int) (EbookActivity.height * 0.07625f),
							(int) (EbookActivity.width * 0.875f),
							AbsoluteLayout.LayoutParams.WRAP_CONTENT);
					bookMarkImg = new ImageView(ebookActivity);
					// Gallery positions are 0-based, while bookmark rows store 1-based page
					// numbers.
					isMark = isMark(position+1);
					if(isMark){
						bookMarkImg.setVisibility(View.VISIBLE);
						MyLog.i("e123","1111111111111111111111");
					}else {
						bookMarkImg.setVisibility(View.GONE);
						MyLog.i("e123","222222222222222222222222");
					}
					bookMarkImg.setImageResource(R.drawable.book_mark_img);
					bookMarkImg.setLayoutParams(p_bookMarkImg);
					
					
					parentVg.addView(bookMarkImg);
				}
				
				@Override
				public boolean canLookBook(int currPage) {
					return canLookBook2(currPage);
				}
			});
			// The menu key opens the reader menu through setMenuClick.
			ebookActivity.setOnMenuKeyListener(new OnMenuKeyListener() {
				@Override
				public void onClick() {
					setMenuClick();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows the menu with handlers for items 0 to 4 and for the top bar, passing the book name and
	 * the current bookmark state.
	 */
	public void setMenuClick(){
		ebookActivity.showEbookMenuView(new EbookMenuViewListener() {
					// Item 4 lists bookmarks; a picked 1-based page is turned into a 0-based
					// gallery position, and the page already shown is not selected again.
					public void onMenu4Click() {
						BookMarkDialog menuDialog = null;
						menuDialog = new BookMarkDialog(ebookActivity, 0,
								ebook2.ebookId, gallery
										.getSelectedItemPosition() + 1);
						menuDialog
								.setBookMarkDialogListener(new BookMarkDialog.BookMarkDialogListener() {
									@Override
									public void onPageSelected(int pageNo) {
										if (gallery.getSelectedItemPosition() == pageNo - 1) {
											
										} else {
											gallery.setSelection(pageNo - 1);
										}
									}
								});
						menuDialog.show();
					}

					public void onMenu3Click() {
						// Commenting needs a real login; a null, empty or "tempUser" id only gets
						// a toast.
						if(reader.userId == null || "".equals(reader.userId) 
								|| "tempUser".equals(reader.userId)){
							Toast.makeText(ebookActivity, "您还未登录，无法参与评论！", Toast.LENGTH_LONG).show();
						}else{
							ebookActivity.removeEbookMenuView();
							com.zalvanor.android.epubreader.SendReviewDialog sendDialog = new com.zalvanor.android.epubreader.SendReviewDialog(
									ebookActivity, ebook2.ebookId+"",bookName);
							sendDialog.setReviewContext("");
							sendDialog.show();
							Window window = sendDialog.getWindow();
							WindowManager.LayoutParams lp = window.getAttributes();
							// A dim of 0 leaves the page behind the dialog undimmed; the other
							// dialogs do the same.
							lp.dimAmount = 0f;
							window.setAttributes(lp);
						}
					}
					public void onMenu2Click() {
						BrightnessSetPdfDialog setPdfDialog = new BrightnessSetPdfDialog(
								ebookActivity, ebookActivity);
						setPdfDialog.show();
						Window window = setPdfDialog.getWindow();
						window.setWindowAnimations(R.style.downdialogWindowAnim);
						WindowManager.LayoutParams lp = window.getAttributes();
						lp.dimAmount = 0;
						window.setAttributes(lp);
					}
					@Override
					public void onMenu0Click() {
						ebookActivity.removeEbookMenuView();
						/* 快速书签 */
						final EbookMarkDialog ebookMarkDialog2 = new EbookMarkDialog(
								ebookActivity,1,
								ebook2.ebookId+"",
								gallery.getSelectedItemPosition() + 1,
								gallery.getCount());
						ebookMarkDialog2.show();
						ebookMarkDialog2
								.setBookMarkDialogListenerF(new EbookMarkDialog.BookMarkDialogListenerF() {
									@Override
									public void onPageSelected(int pageNo) {
										if (gallery
												.getSelectedItemPosition() == pageNo - 1) {

										} else {
											gallery.oldPageView.pageWidget
													.onDestroy();
											gallery.setSelection(pageNo - 1);
										}
										ebookMarkDialog2.dismiss();
									}
								});

						Window window = ebookMarkDialog2.getWindow();
						WindowManager.LayoutParams lp = window.getAttributes();
						lp.dimAmount = 0f;
						window.setAttributes(lp);
					}

					// Item 1 toggles the thumbnail dialog: a press while it is showing closes it,
					// otherwise it is rebuilt.
					public void onMenu1Click() {
						if (ebookPicRevDialog2 != null
								&& ebookPicRevDialog2.isShowing()) {
							ebookPicRevDialog2.dismiss();
							ebookPicRevDialog2 = null;
						} else {
							List<String> listPath = new ArrayList<String>();
							// Picks icons as getView picks page tables: landscape uses the
							// horizontal list for types 0 and 1 and the vertical list for type 2,
							// while portrait uses the vertical list for types 0 and 2 and the
							// horizontal list for type 1. Any other orientation or type leaves the
							// list empty.
							if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
								if (ebook2.orientationType == 0) {
									for (int i = 0; i < ebook2.hPageIconList.size(); i++) {
										// Each thumbnail path is
										// APP_FORDER_PATH/temp/res/<ebookId>/image/<icon name>.
										String path = SDCardUtil.APP_FORDER_PATH
												+ "/temp/res/"
												+ ebook2.ebookId
												+ "/image/"
                                                + ebook2.hPageIconList.get(i);
										listPath.add(path);
									}
								} else if (ebook2.orientationType == 2) {
									for (int i = 0; i < ebook2.vPageIconList.size(); i++) {
										String path = SDCardUtil.APP_FORDER_PATH
												+ "/temp/res/"
												+ ebook2.ebookId
												+ "/image/"
                                                + ebook2.vPageIconList.get(i);
										listPath.add(path);
									}
								} else if (ebook2.orientationType == 1) {
									for (int i = 0; i < ebook2.hPageIconList.size(); i++) {
										String path = SDCardUtil.APP_FORDER_PATH
												+ "/temp/res/"
												+ ebook2.ebookId
												+ "/image/"
                                                + ebook2.hPageIconList.get(i);
										listPath.add(path);
									}
								}
							} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
								if (ebook2.orientationType == 0) {
									for (int i = 0; i < ebook2.vPageIconList.size(); i++) {
										String path = SDCardUtil.APP_FORDER_PATH
												+ "/temp/res/"
												+ ebook2.ebookId
												+ "/image/"
                                                + ebook2.vPageIconList.get(i);
										listPath.add(path);
									}
								} else if (ebook2.orientationType == 2) {
									for (int i = 0; i < ebook2.vPageIconList.size(); i++) {
										String path = SDCardUtil.APP_FORDER_PATH
												+ "/temp/res/"
												+ ebook2.ebookId
												+ "/image/"
                                                + ebook2.vPageIconList.get(i);
										listPath.add(path);
									}
								} else if (ebook2.orientationType == 1) {
									for (int i = 0; i < ebook2.hPageIconList.size(); i++) {
										String path = SDCardUtil.APP_FORDER_PATH
												+ "/temp/res/"
												+ ebook2.ebookId
												+ "/image/"
                                                + ebook2.hPageIconList.get(i);
										listPath.add(path);
									}
								}
							}
							// An empty list, whether from no icons or an unmatched orientation,
							// gives an alert instead of a dialog.
							if (listPath.size() == 0) {
								ebookActivity.alert("没有可用缩略图");
							} else {
								ebookPicRevDialog2 = new EbookPicRevDialog(
										ebookActivity, ebookActivity);
								// The dialog opens at the current position and reports 0-based
								// indexes, which go straight to setSelection.
								ebookPicRevDialog2.initValue(listPath,
										gallery.getSelectedItemPosition());
								ebookPicRevDialog2.show();
								ebookPicRevDialog2
										.setEbookPicRevDialogListener(new EbookPicRevDialog.EbookPicRevDialogListener() {
											@Override
											public void onSelected(int index) {
												gallery.setSelection(index);
												ebookPicRevDialog2.dismiss();
											}
										});
								Window window = ebookPicRevDialog2.getWindow();
								window.setWindowAnimations(R.style.downdialogWindowAnim);
								WindowManager.LayoutParams lp = window
										.getAttributes();
								lp.dimAmount = 0;
								window.setAttributes(lp);
							}
						}
					}
				}, new MenuTopBar.MenuTopBarListener() {
					// Return opens the shelf activity.
					public void onReturn() {
						ebookActivity.startActivityProcess(
								ReaderSpaceTableActivity.class, null);

					}

					@Override
					public void onBuyBook() {

					}

					@Override
					public void onMark() {
						ebookActivity.removeEbookMenuView();
						int ebookId = ebook2.ebookId;
						int pageNo = gallery.getSelectedItemPosition() + 1;
						String sql = "";
						if (isMark) {
							isMark = false;
							bookMarkImg.setVisibility(View.GONE);
							sql = "delete from T_US_BookMark where _ebookId=" + ebookId + " and _PageNo="+pageNo;
						} else {
							isMark = true;
							bookMarkImg.setVisibility(View.VISIBLE);
							DateUtil du = new DateUtil();
							sql = "insert into T_US_BookMark (_ebookId,_PageNo,_Name,_Time) values ";
							sql += "(" + ebookId + "," + pageNo + "," + "'第"
									+ pageNo + "页','"
									+ du.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss)
									+ "')";
						}
						// A connection is opened for each operation and closed on success, or on
						// failure if it is still open.
						DBFactory dbFactory = null;
						try {
							dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH
									+ "/data/ebook2.data");
							dbFactory.executeUpdate(sql);
							dbFactory.close();
						} catch (Exception e) {
							e.printStackTrace();
							if (dbFactory == null || dbFactory.isClosed()) {
							} else {
								dbFactory.close();
							}
						}
					}
				},bookName,isMark);
	}

	/**
	 * Looks only inside contextView, so contextView must be set before onCreated.
	 */
	private View findViewById(int id) {
		return contextView.findViewById(id);
	}

	public void onStart() {

	}

	public void onStop() {

	}

	/**
	 * Removes the menu-key hook, destroys the last page widget, then stores progress.
	 */
	public void onDestroy() {
		ebookActivity.setOnMenuKeyListener(null);
		if (gallery.oldPageView != null) {
			gallery.oldPageView.pageWidget.onDestroy();
		}
		
		/*读取完毕后完成阅读记录或者退出*/
		DecimalFormat df = new DecimalFormat("###.0");
		float pen = ((float)(gallery.getSelectedItemPosition()+1)/gallery.getCount())*100.0f;
		String per = "";
		if(df.format(pen).substring(0, 1).equals(".")){
			per+="0"+df.format(pen)+"%";
		}else{
			per+=df.format(pen)+"%";
		}
		String sql="";
		
		// Created outside the try, so a failure while opening the database goes to the caller.
		DBFactory factory = new DBFactory(SDCardUtil.APP_FORDER_PATH+ "/data/ebook2.data");
		try{
			// Saves both the page and the percentage. Unlike updateReadedHistory, the page is
			// written as quoted text.
			sql="update T_Reader_Space_Shelf set _CurrentPageNo='"+(gallery.getSelectedItemPosition()+1)+"',_Percent='"+per+"' where _ID="+ebook2.ebookId;
			
			
			factory.executeUpdate(sql);
			factory.close();
			
		}catch (Exception e) {
			factory.close();
			e.printStackTrace();
		}

	}

	/**
	 * Loads the shelf row for this book, then sets the adapter and the starting page. Result keys
	 * are read in upper case. Without a row, reading starts at page 1 with the default prices and
	 * a free book left at "0". A parse or cast failure is printed, and the fields set before it
	 * are kept.
	 */
	public void beginRead() {
		int currentPageNo = 1;
		DBFactory factory = new DBFactory(SDCardUtil.APP_FORDER_PATH+ "/data/ebook2.data");
		try{
			String sql = "select _Name,_CurrentPageNo,_CashStatus,_Price,_referenceprice,_FreeReadCountBefore,_FreeReadCount from T_Reader_Space_Shelf where _ID="+ebook2.ebookId;
			Map<String, Object> map = factory.queryMap(sql);
			if(map==null){
				currentPageNo = 1;
			}else{
				this.bookName = (String) map.get("_NAME");
				String tempValue = (String) map.get("_CURRENTPAGENO");
				// An empty stored page means page 1; a non-numeric one throws and ends the loading
				// early.
				if("".equals(tempValue)){
					currentPageNo = 1;
				}else{
					currentPageNo= Integer.parseInt(tempValue);
				}
				
				this.price=Integer.parseInt(map.get("_PRICE").toString());
				
				// A price above 9999998 is replaced by the reference price, and this happens
				// before the zero check.
				if(this.price>9999998){
					this.price=Integer.parseInt(map.get("_REFERENCEPRICE").toString());
				}
				
				if(this.price==0){
					this.isFree="1";
				}
				this.cashStatus=(String) map.get("_CASHSTATUS");
				this.freeReadCountBefore=Integer.parseInt(map.get("_FREEREADCOUNTBEFORE").toString());
				this.freeReadCount=Integer.parseInt(map.get("_FREEREADCOUNT").toString());
				this.referencePrice=Integer.parseInt(""+map.get("_REFERENCEPRICE"));
			}
			factory.close();
		}catch (Exception e) {
			if(factory == null || factory.isClosed()){
			}else{
				factory.close();
			}
			e.printStackTrace();
		}
		/* 设置适配器 */
		gallery.setAdapter(new BaseAdapter() {
			// Positions are 0 to pageCount-1; getView builds a page only when no convertView is
			// given, and returns a recycled view unchanged.
			@Override
			public int getCount() {
				return ebook2.pageCount;
			}

			@Override
			public Object getItem(int position) {
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				View contextView = convertView;
				if (contextView == null) {
					PageElem localPageElem = null;
					PageWidget pageWidget = new PageWidget(ebookActivity);
					pageWidget.contextView = new PageView(ebookActivity);
					pageWidget.contextView.pageWidget = pageWidget;
					pageWidget.parent = EbookWidget.this;
					
					// Picks the page table from screen orientation and book type, the same way
					// onMenu1Click picks icons; with no match localPageElem stays null.
					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (ebook2.orientationType == 0) {//横板书
							int pageId = ebook2.hPageIndexList.get(position);
							localPageElem = ebook2.hPageTable.getPage(pageId);
						} else if (ebook2.orientationType == 2) {
							int pageId = ebook2.vPageIndexList.get(position);
							localPageElem = ebook2.vPageTable.getPage(pageId);
						} else if(ebook2.orientationType==1){//竖版书
							int pageId = ebook2.hPageIndexList.get(position);
							localPageElem = ebook2.hPageTable.getPage(pageId);
						}
					} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
						if (ebook2.orientationType == 0) {
							int pageId = ebook2.vPageIndexList.get(position);
							localPageElem = ebook2.vPageTable.getPage(pageId);
						} else if (ebook2.orientationType == 2) {
							int pageId = ebook2.vPageIndexList.get(position);
							localPageElem = ebook2.vPageTable.getPage(pageId);
						} else if(ebook2.orientationType==1){
							int pageId = ebook2.hPageIndexList.get(position);
							localPageElem = ebook2.hPageTable.getPage(pageId);
						}
					}
					// Centers the page in the container; a 768x1024 page in an 800x1280 container
					// sits at x = 16, y = 128.
					int x = (layoutParams.width - ebook2.ebookWidth) / 2;
					int y = (layoutParams.height - ebook2.ebookHeight) / 2;
					pageWidget.layoutParams = new AbsoluteLayout.LayoutParams(
							ebook2.ebookWidth, ebook2.ebookHeight, x, y);
					MyLog.i("EbookWidget","======ebook2.ebookHeight:"+ pageWidget.layoutParams.height+"  ebook2.ebookWidth:"+ pageWidget.layoutParams.width);
					pageWidget.elemData = localPageElem;
					// The page id comes from the element's "elemId" entry; pageNo is the 1-based
					// position.
					pageWidget.pageId = (Integer) localPageElem.get("elemId");
					pageWidget.pageNo = position + 1;
					pageWidget.ebookId = ebook2.ebookId;
					contextView = pageWidget.contextView;
					parentVg = parent;

				}

				return contextView;
			}
		});
		MyLog.i("EbookWidget", "开始阅读当前页，上次记录=" + currentPageNo+" 总页数="+gallery.getCount());
		// The start page is the stored page when there is no limit or it lies in the free range.
		// Otherwise it is page 1 when the range starts at 0 or 1, else the range's first page.
		// With a range of 5 to 10 and a stored page of 12, selection is position 4, which is page
		// 5.
		if(isFree.equals("1") || cashStatus.equals("1") || freeReadCount<=0){
			gallery.setSelection(currentPageNo - 1);
		}else if(currentPageNo<=freeReadCount && currentPageNo>=freeReadCountBefore){//本次阅读的是自由页
			gallery.setSelection(currentPageNo - 1);
		}else if(freeReadCountBefore==1 || freeReadCountBefore==0){
			gallery.setSelection(0);
		}else{
			gallery.setSelection(freeReadCountBefore-1);
		}

	}

	/**
	 * 保存当前阅读页码
	 */
	private void updateReadedHistory() {
		// Stores the 1-based page as a number and matches only the row for the logged-in reader,
		// unlike onDestroy.
		DBFactory factory = new DBFactory(SDCardUtil.APP_FORDER_PATH+ "/data/ebook2.data");
		try{
			String sql="update T_Reader_Space_Shelf set _CurrentPageNo="+(gallery.getSelectedItemPosition()+1)+" where _ID="+ebook2.ebookId+" and _ReaderId='"
			+reader.userId+"'";
			factory.executeUpdate(sql);
			factory.close();
		}catch (Exception e) {
			factory.close();
			e.printStackTrace();
		}
	}
	
	/**
	 * True with no limit or when currPage lies within the free range. Otherwise it shows the
	 * purchase dialog, which closes on an outside touch, and returns false; with range 1 to 10,
	 * page 11 is refused.
	 */
	public boolean canLookBook2(int currPage){
		boolean isLook = false;
		if(this.isFree.equals("1")|| this.cashStatus.equals("1") || freeReadCount<=0){
			isLook=true;
		}else{
			if(currPage<=freeReadCount && currPage>=this.freeReadCountBefore){
				isLook=true;
			}else{
				BuyBookDialog buyDialog= new BuyBookDialog(ebookActivity,ebook2.ebookId+"",ebook2.originalBookId,this.bookName,this.price,this.referencePrice);
				buyDialog.show();
				buyDialog.setCanceledOnTouchOutside(true);
				Window window = buyDialog.getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				lp.dimAmount = 0f;
				window.setAttributes(lp);
			}
		}
		return isLook;
	}
	/**
	 * The page number is compared as quoted text, any matching row counts as bookmarked, and a
	 * database error gives false.
	 */
	private boolean isMark(int currPage){
		boolean isMark= false;
		DBFactory factory = new DBFactory(SDCardUtil.APP_FORDER_PATH+ "/data/ebook2.data");
		try{
			String sql = "select _PageNo from T_US_BookMark where _EbookId=" +ebook2.ebookId+" and _PageNo='"+currPage+"'";
			Map<String, Object> map = factory.queryMap(sql);
			if(map!=null){
				isMark=true;
			}
			factory.close();
		}catch (Exception e) {
			if(factory == null || factory.isClosed()){
			}else{
				factory.close();
			}
			e.printStackTrace();
		}
		MyLog.i("e123", "isMark:"+isMark);
		return isMark;
	}
	
}
