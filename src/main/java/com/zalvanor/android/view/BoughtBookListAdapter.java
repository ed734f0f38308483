/*
 * Adapter for a list of bought books. Each row shows a cover read from the SD card folder, the
 * name, the author and a download button. getView builds or recycles a row and sizes its views
 * from the display dimensions given to the constructor. It then queries the local shelf table to
 * see whether the book is already shelved and not deleted. If the book is not shelved, a tap on
 * the button opens a confirm dialog. Confirming writes shelf, cash and download rows to the same
 * database file. The mutable fields holder, dbFactory and shelfList are overwritten on every
 * getView call, so their values only hold for the row being built.
 */
package com.zalvanor.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DateUtil;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class BoughtBookListAdapter extends BaseAdapter {

	/**
	 * Opened and closed within a single getView call or a single confirm click, and set back to
	 * null afterwards on both the success and the exception path.
	 */
	private	DBFactory dbFactory = null;
	private LayoutInflater mInflater;
	/**
	 * Computed once from the display size; the name text uses this value minus 5 and the author
	 * text uses it minus 6.
	 */
	private float textSizedp;
	/**
	 * Each map is read for the keys _ID, _NAME, _AUTHOR, _PRICE and _ORIGINALBOOKID. getView calls
	 * toString on the first three, so a missing key throws NullPointerException.
	 */
	private List<Map<String, Object>> mData;
	private RelativeLayout bought_book_layout;
	private RelativeLayout download_bt_layout;
	private Context mContext;
	private Reader reader;
	private EbookActivity ebookActivity=null;
	private ViewHolder holder = null;
	private float displayWidth,displayHeight;
	/**
	 * Result of the most recent shelf query. If that query throws, the field keeps the previous
	 * call's list, and that list then decides the button state.
	 */
	private List<Map<String, Object>> shelfList;
	/**
	 * Given to the inflated cover layout so the description layout's RIGHT_OF rule can refer to it
	 * by this id.
	 */
	private static final int ID_BOUGHTBOOKLAYOUT = 999;
	private static final int ID_BOUGHTBOOKDESCRILAYOUT = 998;
	/**
	 * Decoded once in the constructor and shared by the download button of every not-yet-shelved
	 * row.
	 */
	private Bitmap bttp;
	@SuppressWarnings("deprecation")
	public BoughtBookListAdapter(EbookActivity ebookActivity,
			List<Map<String, Object>> list, Reader reader,DBFactory db,float displayWidth,float displayHeight,Typeface face) {
		super();
		mContext = ebookActivity;
		this.ebookActivity = ebookActivity;
		this.mData = list;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		mInflater = (LayoutInflater) ebookActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		textSizedp = ShowConstant.adjustFontSize(displayWidth, displayHeight);
		this.reader = reader;
		InputStream noIs = mContext.getResources().openRawResource(R.drawable.downloadbt);
		bttp = BitmapFactory.decodeStream(noIs);
	}
	/**
	 * Only swaps the list reference; the caller must call notifyDataSetChanged for the ListView to
	 * redraw.
	 */
	public void setmData(List<Map<String, Object>> mData) {
	        this.mData = mData;
	}
	
	@Override
	public int getCount() {
		// A null list yields zero rows, so getView is never asked for a position.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position rather than the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		try {
			// A fresh row is inflated and sized once and its holder is stored as the tag. A
			// recycled row just reads that holder back, keeping the earlier sizing.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.g_bought_list_item,null);
				convertView.setFocusable(false);
				// Row height is 0.2968 of the width passed in, so a width of 720 gives (int)213.7
				// = 213 px.
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT,
						(int)(displayWidth*0.2968)); 
				convertView.setLayoutParams(layoutParams);
				bought_book_layout = (RelativeLayout)convertView.findViewById(R.id.bought_book_layout);
				bought_book_layout.setBackgroundColor(Color.parseColor("#c4c4c4"));
				bought_book_layout.setId(ID_BOUGHTBOOKLAYOUT);
				// These sizes read ShowConstant.displayWidth, not the constructor argument. With
				// 720 the cover box is (int)123.7 x (int)180.3 = 123 x 180.
				RelativeLayout.LayoutParams itemBookLP = new RelativeLayout.LayoutParams(
		    			(int)(ShowConstant.displayWidth*0.1718),
		    			(int)(ShowConstant.displayWidth*0.2504));
		    	// Adding 0.5 before the int cast rounds to the nearest pixel: 720*0.03 = 21.6
		    	// becomes 22.
		    	itemBookLP.setMargins((int)(displayWidth*0.03f+0.5f), 0, 0, 0);
		    	itemBookLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		    	itemBookLP.addRule(RelativeLayout.CENTER_IN_PARENT); 
				bought_book_layout.setLayoutParams(itemBookLP);
				bought_book_layout.setPadding(1, 1, 1, 1);
				holder.bought_book = (ImageView) bought_book_layout.findViewById(R.id.bought_book_pic);
	    		RelativeLayout.LayoutParams itemBookP = new RelativeLayout.LayoutParams((int)(ShowConstant.displayWidth*0.1718),
	    				(int)(ShowConstant.displayWidth*0.2504));
	    		itemBookP.addRule(RelativeLayout.CENTER_IN_PARENT);
	    		holder.bought_book.setLayoutParams(itemBookP);
	    		holder.bought_book.setScaleType(ImageView.ScaleType.FIT_XY);
	    		
	    		LinearLayout bookdescri = (LinearLayout)convertView.findViewById(R.id.bought_book_descriplayout);
	    		bookdescri.setId(ID_BOUGHTBOOKDESCRILAYOUT);
	    		@SuppressWarnings("deprecation")
				android.widget.RelativeLayout.LayoutParams itemBookDescLP = new android.widget.RelativeLayout.LayoutParams((int)(displayWidth*0.5f+0.5f),
				    			RelativeLayout.LayoutParams.FILL_PARENT);
	    		// Relies on the id set a few lines earlier, so the description sits to the right
	    		// of the cover box.
	    		itemBookDescLP.addRule(RelativeLayout.RIGHT_OF, ID_BOUGHTBOOKLAYOUT);
	    		bookdescri.setGravity(Gravity.CENTER_VERTICAL);
	    		itemBookDescLP.setMargins((int)(displayWidth*0.0375f+0.5f), 0, 0, 0);
	    		bookdescri.setLayoutParams(itemBookDescLP);
				holder.bought_book_name = (TextView) convertView.findViewById(R.id.bought_book_name);
				LinearLayout.LayoutParams bought_book_nameP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				holder.bought_book_name.setLayoutParams(bought_book_nameP);
				holder.bought_book_name.setTextSize(textSizedp-5);
		    	
				holder.bought_book_author = (TextView) convertView.findViewById(R.id.bought_book_author);
				LinearLayout.LayoutParams bought_book_authorP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				holder.bought_book_author.setPadding(0, (int)(displayHeight*0.0075f+0.5f), 0, 0);
				holder.bought_book_author.setLayoutParams(bought_book_authorP);
				holder.bought_book_author.setTextSize(textSizedp-6);
				
				download_bt_layout = (RelativeLayout)convertView.findViewById(R.id.download_bt_layout);
				@SuppressWarnings("deprecation")
				RelativeLayout.LayoutParams downloadBtLP = new RelativeLayout.LayoutParams((int)(displayWidth*0.2f+0.5f),
						(int)(displayHeight*0.14f+0.5f));
				downloadBtLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				download_bt_layout.setLayoutParams(downloadBtLP);
				holder.download_btnpic = (ImageView) download_bt_layout.findViewById(R.id.download_btnpic);
				RelativeLayout.LayoutParams downloadBtnP = new RelativeLayout.LayoutParams((int)(displayWidth*0.1437f),
						(int)(displayWidth*0.0812));
		    		downloadBtnP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		    		downloadBtnP.addRule(RelativeLayout.CENTER_VERTICAL);
		    		downloadBtnP.rightMargin = (int)(displayWidth*0.0375f+0.5f);
				holder.download_btnpic.setLayoutParams(downloadBtnP);
				holder.download_btnpic.setFocusable(true);
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
		}catch (Exception e) {
		}
		//  创建图片
		String ID = mData.get(position).get("_ID").toString();
		// The cover file is named by the row's _ID under img_cover.
		Bitmap bookCoverBitmap = createBookCoverBitmap(ID);
		holder.bought_book.setImageBitmap(bookCoverBitmap);
		//  名字作者
		holder.bought_book_name.setText(mData.get(position).get("_NAME").toString());
		holder.bought_book_author.setText(mData.get(position).get("_AUTHOR").toString());
		try{
			// A connection is opened for each getView call, so scrolling runs one query per shown
			// row.
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
			// toSqlInteger parses _ID as a long before it goes into the SQL text. A non-numeric
			// _ID throws NumberFormatException, which the catch below absorbs.
			String haveBoughtSql = "Select * from T_Reader_Space_Shelf where _ID="+toSqlInteger(mData.get(position).get("_ID"))+" and _IsDeleted=0 group by _ID";
			shelfList = dbFactory.queryList(haveBoughtSql);
			dbFactory.close();
			dbFactory = null;
		}catch(Exception e){
			if(null != dbFactory){
				dbFactory.close(); 
				dbFactory = null;
			}
		}
//		判断是否已经下载
		if(shelfList ==null || shelfList.size()==0){
			// An empty or null result means the book is not on the shelf, so the button is active.
			holder.download_btnpic.setImageBitmap(bttp);
			holder.download_btnpic.setBackgroundResource(R.drawable.button_press_white1);
			
		holder.download_btnpic.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The clicked view is captured so the dialog callback updates that exact
					// button, not whatever holder points to by then.
					final ImageView vvv = (ImageView)v;
					
					AlertDialog.Builder alder = new AlertDialog.Builder(mContext);
					alder.setTitle("提示");
					alder.setMessage("是否重新下载本书");
					
					alder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The icon changes and the listener is removed before any database
							// work. The button therefore stays marked as downloaded even if the
							// inserts below fail.
							vvv.setImageResource(R.drawable.isdownload);
							vvv.setOnClickListener(null);
							
							try {  
								dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
								String _ID = toSqlInteger(mData.get(position).get("_ID"));
								// quotes doubled so the values can sit inside an SQL string literal
								String _OriginalBookId = escapeSqlLiteral(mData.get(position).get("_ORIGINALBOOKID"));
								String _NAME = escapeSqlLiteral(mData.get(position).get("_NAME"));
								String _ReaderId = escapeSqlLiteral(reader.userId);
								// Marked free only when the price text is exactly "0"; "0.0" or
								// "0.00" leaves it 0.
								int _isFree = 0;
								if(mData.get(position).get("_PRICE").toString().equals("0"))
								{
									_isFree = 1;
								}
								//	本地进行添加数据到数据库
								String sql = "";
								// A missing shelf row is copied from T_Book_Data by INSERT ...
								// SELECT with fixed values such as _Mode 1 and _IsDeleted 0. If
								// T_Book_Data has no row for this _ID and reader, nothing is
								// inserted.
								if(dbFactory.getCount("T_Reader_Space_Shelf", "_ID","_ID="+_ID+" and _ReaderId='"+_ReaderId+"'") ==0){
									sql = "";
									sql += "Insert Into T_Reader_Space_Shelf (";
									sql += "_ReaderId,_Mode,_FreeReadCount,_ID,_OriginalBookId,_Name,_ISBN,";
									sql += "_Type,_PublisherId,_ClassId,";
									sql += "_Author,_Translator,_Time,";
									sql += "_ReferencePrice,_Price,_CashStatus,";
									sql += "_OtherInfo,_Note,_TuiJianLevel,";
									sql += "_RankingLevel,_IsTuiJian,_IsNew,";
									sql += "_IsScale,_IsFree,_Width,_Height,"; 
									sql += "_BuyTime,_OriginalPublisherName,_ExtendNameType,_IsDeleted) ";
									
									sql += "Select ";
									sql += "'"+_ReaderId+"'"+",1,0,_ID,_OriginalBookId,_Name,_ISBN,_Type,0,_BookSmallType,_Author,";
									sql += "_Translator,_Time,_ReferencePrice,_Price,_CashStatus,";
									sql += "_OtherInfo,_BookInfoIntroduceContent,_RrecomendID,_SortID,0, 0,";
									sql += "0,"+_isFree+",_Width,_Height,_BuyTime,_BookPubllisher,0,0 ";
									sql += "From T_Book_Data ";
									sql += "where _ID="+_ID+" and _ReaderId='"+_ReaderId+"'";
									dbFactory.executeUpdate(sql);	
								}
								else{
									// An existing row is undeleted, but this is matched on
									// _OriginalBookId, not on the _ID used by the count above.
									sql = "UPDATE T_Reader_Space_Shelf SET _IsDeleted=0 WHERE _OriginalBookId='"+_OriginalBookId+"' AND _ReaderId='"+_ReaderId+"'";
									dbFactory.executeUpdate(sql);
								}
								// One cash row per original book and reader, written with
								// _BuyState 1 and _RealPrice 0.
								if(dbFactory.getCount("T_Reader_Space_Cash", "_OriginalBookId", "_OriginalBookId='"+_OriginalBookId+"' and _ReaderId='"+_ReaderId+"'") ==0){
									
									sql = "";
									sql += "Insert Into T_Reader_Space_Cash (";
									sql += "_OriginalBookId,_OriginalBookName,_ReaderId,_SyncState,_Version,"; 
									sql += "_BuyState,_RealPrice,_Source)";
									sql += " values ";
									sql += " ('"+_OriginalBookId+"','"+_NAME+"','"+_ReaderId+"',0,0,1,0,0)";
									dbFactory.executeUpdate(sql);	
								}
								// One download request per _ID, original book and reader, with
								// _Status 1 and all counters zero. The request time uses the
								// format named by the DateUtil constant.
								if(dbFactory.getCount("T_Reader_Space_Download", "_ID","_ID="+_ID+" and _OriginalBookId='"+_OriginalBookId+"' and _ReaderId='"+_ReaderId+"'") ==0){
									
									DateUtil du = new DateUtil();
									String time = du.getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);
									sql = "";
									sql += "Insert Into T_Reader_Space_Download (";
									sql += "_ID,_OriginalBookId,_RequestTime,_ReaderID,_Status,"; 
									sql += " "+"_PackageCount,_RecieveCount,_FileLength,_ConverIndex,_ConvertLength,_TimeLength)";
									sql += " values ";
									sql += "("+_ID+",'"+_OriginalBookId+"','"+time+"','"+_ReaderId+"',1,0,0,0,0,0,0)";
									dbFactory.executeUpdate(sql);
								}
								// Reached only when every statement above succeeded; any exception
								// skips the toast and goes to the catch.
								Toast.makeText(ebookActivity, "已添加到书架中", Toast.LENGTH_SHORT).show();
								dbFactory.close();
								dbFactory = null;
							} catch (Exception e) {
								if(null != dbFactory){
									dbFactory.close(); 
									dbFactory = null;
								}
								e.printStackTrace(); 
							}
						}
					});
					
					alder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					}).create().show();
					
				}
				
			});
		}
		else{
			// A recycled row may still carry a listener from a not-yet-shelved book, so clearing
			// it here stops the dialog from appearing for shelved books.
			holder.download_btnpic.setImageResource(R.drawable.isdownload);
			holder.download_btnpic.setOnClickListener(null);
			holder.download_btnpic.setBackgroundColor(Color.WHITE);
		}
		return convertView;
	}
	
	/**
	 * A bounds-only pass reads the image size, then a second pass decodes at reduced quality.
	 * Without a cover file it falls back to default_book.png; if that is also missing the result
	 * is null, which clears the ImageView.
	 */
	public Bitmap createBookCoverBitmap(String dataId){
		Bitmap fircomb = null;
		String path = SDCardUtil.APP_FORDER_PATH+"/img_cover/"+dataId;
		File file = new File(path);
		FileInputStream s = null;
		if(file.exists()){
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
		// allocating pixels.
		options.inJustDecodeBounds = true;
		
		try {
			s = new FileInputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		BitmapFactory.decodeStream(s,null,options);
		if(s != null){
			try {
				s.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Keeps the cover's aspect ratio at a target width of 0.145 of display width. For a 720
		// width the target is 104, so a 400x600 cover gets a height of 600*104/400 = 156. An
		// unreadable file leaves outWidth non-positive, and a zero width makes this division
		// throw.
		int height = options.outHeight*(int)(displayWidth*0.145f+0.5f)/options.outWidth;
		int width =  (int)(displayWidth*0.145f+0.5f);
		
		options.outWidth = width;
		options.outHeight = height;
		options.inJustDecodeBounds = false;
		// Divides the target width by 0.145 of display height. With 720x1280 that is 104/186 = 0,
		// and BitmapFactory treats any value of 1 or less as no subsampling.
		options.inSampleSize = options.outWidth / (int)(displayHeight*0.145f+0.5f);
		// ARGB_4444 uses two bytes per pixel instead of four.
		options.inPreferredConfig=Bitmap.Config.ARGB_4444;
		options.inPurgeable = true;
		options.inInputShareable   = true;        
		fircomb = BitmapFactory.decodeFile(path,options);
	    }
		else{
			fircomb = BitmapFactory.decodeFile(SDCardUtil.APP_FORDER_PATH+"/default_book.png");
		}
	    return fircomb;
	}
	/**
	 * Doubling quotes lets the value sit inside a '...' literal: O'Neil becomes O''Neil. A null
	 * value becomes the text "null".
	 */
	private static String escapeSqlLiteral(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	private static String toSqlInteger(Object value) {
		// Parsing and reprinting yields digits with an optional minus sign only: " 42 " becomes
		// "42", while "4a" throws NumberFormatException.
		return String.valueOf(Long.parseLong(String.valueOf(value).trim()));
	}
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1; the caller keeps ownership and
	 * must close the stream.
	 */
	private byte[] getBytes(InputStream is) throws IOException { 
        ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
        byte[] b = new byte[1024]; 
        int len = 0; 
        while((len=is.read(b, 0, 1024))!=-1) { 
            baos.write(b, 0, len); 
            baos.flush(); 
        } 
        byte[] bytes = baos.toByteArray(); 
        return bytes; 
    }
	/**
	 * Caches the four child lookups so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		ImageView bought_book;
		TextView bought_book_name;
		TextView bought_book_author;
		ImageView download_btnpic;
	}

}
