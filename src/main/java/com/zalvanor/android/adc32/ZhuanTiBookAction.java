/*
 * Fetches one page of books for a module from the server and stores them locally. doAction builds
 * a fixed-layout request from the logged-in reader's credentials, the module ID and the start
 * position, sends it through SocketHandler, then walks the reply record by record. Each record is
 * decoded at fixed offsets, written into T_Book_Data as an update or an insert, and then passed to
 * BookConvertAction. The database handle is closed on both the success and the failure path, and
 * bookCount is set only when the whole reply was parsed.
 */
package com.zalvanor.android.adc32;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;

/**
 * One doAction call fetches and stores one page; the start position comes from the request bundle
 * each time.
 */
public class ZhuanTiBookAction extends ADCAction {

	
	public ZhuanTiBookAction(Context context) {
		super(context);
	}

	public String KEY_BOOK_ID = "bookID";
	public String KEY_USER_ID = "userId";
	public String KEY_USER_PASSWORD = "userPassword";
	/**
	 * Set from the request on each doAction call and sent as the query start position; parsing the
	 * reply does not advance it.
	 */
	private int nextStartID = 0;

	@Override
	public ActionResult doAction(Bundle req) {
		DBFactory db = getDBFactory();
		try {
			Reader reader = sdu.getLatestLoginReader();
			// _ID is sent in the request and also written to every stored book as _ModuleID, which
			// ties the rows to that module.
			int ID = req.getInt("_ID");
			nextStartID = req.getInt("_nextStartID");
			// Fields are appended in this order with these byte widths, and that order and those
			// widths make up the request layout, so changing either changes what the server
			// receives.
			ByteBuffer rq = new ByteBuffer(57);
			rq.addBodyStringValue(IdDataUtil.AndroidId, 36);
			rq.addBodyStringValue(reader.userId, 64);
			rq.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			rq.addBodyIntegerValue(92400, 4);
			rq.addBodyIntegerValue(11, 4);
			rq.addBodyIntegerValue(ID, 4);
			rq.addBodyIntegerValue(0, 4);
			rq.addBodyIntegerValue(0, 4);
			rq.addBodyIntegerValue(0, 4);
			rq.addBodyIntegerValue(nextStartID, 4);// 起始ID
			rq.addBodyIntegerValue(10, 4);// 查询总数
			// Length-prefixed string: the byte count in the platform default charset comes first,
			// then that many bytes.
			rq.addBodyIntegerValue("北".getBytes().length, 4);
			rq.addBodyStringValue("北", "北".getBytes().length);
			
			SocketHandler sh = new SocketHandler();
			ByteData rs = sh.sendByteArray(rq.toByteArray());
			
			//从接收的int数组里获取到报文长度
			int returnLength = rs.getInteger(0, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnLength is  = "+returnLength);
			//从接收的int数组里获取到选项个数
			int returnNum = rs.getInteger(4, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnNum is = "+returnNum);
		 	//从接收的int数组里获取到刷新字段
			int returnFlush = rs.getInteger(8, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnFlush is = "+returnFlush);
			// query_count is what the caller receives as bookCount, while bookTotal below is what
			// drives the parse loop.
			int query_count =rs.getInteger(52, 4);
			MyLog.d("MyLog", "HomeDataTotalAction query_count is = "+query_count);
			//从接收的int数组里获取到图书总数
			int bookTotal =rs.getInteger(56, 4);
			MyLog.d("MyLog", "HomeDataTotalAction bookTotal is = "+bookTotal);
			// Book records start at byte 60. Each has 534 fixed bytes plus a variable
			// introduction, so with a 100-byte introduction the second record starts at 60 + 534 +
			// 100 = 694.
			int templength = 60 ;
			for( int i = 0 ; i < bookTotal ; i++ ){
				MyLog.d("MyLog","-----------------------------start--"+templength+"-----------------");
				int bookId=rs.getInteger(templength, 4) ; //图书id
				templength+=4 ;
				String orgBookId=rs.getString(templength, 64) ; 
				templength+=64 ;
				int businessType=rs.getInteger(templength, 4) ;
				templength+=4 ;
				int tuijianId=rs.getInteger(templength, 4) ;
				templength+=4 ;
				int paihangId=rs.getInteger(templength, 4) ;
				templength+=4 ;
				int width=rs.getInteger(templength, 4) ;
				templength+=4 ;
				int height=rs.getInteger(templength, 4) ;
				templength+=4 ;
				int newbook= rs.getInteger(templength,1);
				templength+=1 ;
				String isbn=rs.getString(templength, 31) ;
				templength+=31 ;
				String bookname=rs.getString(templength, 64) ; 
				templength+=64 ;
				int bookFormat=rs.getInteger(templength, 4) ; 
				templength+=4 ;
				int classifyId=rs.getInteger(templength, 4) ;
				templength+=4 ;
				int size=rs.getInteger(templength, 4) ;
				templength+=4 ;
				int bookCoverLength=rs.getInteger(templength, 4) ;
				templength+=4 ;
				int buyStatus=rs.getInteger(templength, 4) ;
				templength+=4 ;
				int bookPrice=rs.getInteger(templength, 4) ; 
				templength+=4 ;
				int bookPrice_Now=rs.getInteger(templength, 4) ;
				templength+=4 ;
				String author=rs.getString(templength, 64) ; 
				templength+=64 ;
				String translate=rs.getString(templength, 64) ; 
				templength+=64 ;
				String magazine=rs.getString(templength, 32) ; 
				templength+=32 ;
				String bookSellTime=rs.getString(templength, 15) ; 
				templength+=15 ;
				String BuyTime=rs.getString(templength, 15) ; 
				templength+=15 ;
				String press=rs.getString(templength, 64) ; 
				templength+=64 ;
				String readerId=rs.getString(templength, 64) ; 
				templength+=64 ;
				int introduction_length=rs.getInteger(templength, 4) ; 
				templength+=4 ; 
				// A negative length, or one running past the received bytes, aborts the whole
				// call; books stored before this record stay in the table.
				if (introduction_length < 0 || introduction_length > rs.getByteArray().length - templength) {
					throw new Exception("图书简介长度错误: " + introduction_length);
				}
				String introduction=rs.getString(templength, introduction_length) ;
				templength+=introduction_length ;
				// Upsert keyed on the server book ID: an existing row is overwritten field by
				// field, otherwise a new row is inserted.
				if (db.queryMap("select _ID,_Name from T_Book_Data where _ID="+bookId) !=null)
				{	String update="update T_Book_Data set " +
							"_OriginalBookId='"+escapeSql(orgBookId)+"' ," +
							"_Type='"+businessType+"' ," +
							"_ISBN='"+escapeSql(isbn)+"' ," +
							"_RrecomendID='"+tuijianId+"' ," +
							"_SortID='"+paihangId+"' ," +
							"_Width='"+width+"' ," +
							"_Height='"+height+"' ," +
							"_NewOrOldInWeek='"+newbook+"' ," +
							"_Name='"+escapeSql(bookname)+"' ," +
							"_CommonType='"+bookFormat+"' ," +
							"_BookBigType='"+classifyId+"' ," +
							"_BookSmallType='"+size+"' ," +
							"_BookConvertLength='"+bookCoverLength+"' ," +
							"_CashStatus='"+buyStatus+"' ," +
							"_ReferencePrice='"+bookPrice+"' ," +
							"_Price='"+bookPrice_Now+"' ," +
							"_Author='"+escapeSql(author)+"' ," +
							"_Translator='"+escapeSql(translate)+"' ," +
							"_OtherInfo='"+escapeSql(magazine)+"' ," +
							"_Time='"+escapeSql(bookSellTime)+"' ," +
							"_BuyTime='"+escapeSql(BuyTime)+"' ," +
							"_BookPubllisher='"+escapeSql(press)+"' ," +
							"_BookInfoIntroduceLength='"+introduction_length+"' ," +
							"_BookInfoIntroduceContent='"+escapeSql(introduction)+"' ," +
							"_ReaderId='"+escapeSql(reader.userId)+"' ," +
							"_ModuleID='"+ID+"' " +
									"where _ID="+bookId;
					// Every value in the hand-built UPDATE is quoted, and string fields pass
					// through escapeSql so an apostrophe in a title keeps the statement valid.
					db.executeUpdate(update);
				}
				else
				{
					// ContentValues binds the values itself, so the insert path needs no escaping.
					ContentValues cv = new ContentValues();
					cv.put("_ID",bookId);
					cv.put("_OriginalBookId",orgBookId);
					cv.put("_Type",businessType);
					cv.put("_ISBN",isbn);
					cv.put("_RrecomendID",tuijianId);
					cv.put("_SortID",paihangId);
					cv.put("_Width",width);
					cv.put("_Height",height);
					cv.put("_NewOrOldInWeek",newbook);
					cv.put("_Name",bookname);
					cv.put("_CommonType",bookFormat);
					cv.put("_BookBigType",classifyId);
					cv.put("_BookSmallType",size);
					cv.put("_BookConvertLength",bookCoverLength);
					cv.put("_CashStatus",buyStatus);
					cv.put("_ReferencePrice",bookPrice);
					cv.put("_Price",bookPrice_Now);
					cv.put("_Author",author);
					cv.put("_Translator",translate);
					cv.put("_OtherInfo",magazine);
					cv.put("_Time",bookSellTime);
					cv.put("_BuyTime",BuyTime);
					cv.put("_BookPubllisher",press);
					cv.put("_BookInfoIntroduceLength",introduction_length);
					cv.put("_BookInfoIntroduceContent",introduction);
					cv.put("_ReaderId",reader.userId);
					cv.put("_ModuleID",ID);
					db.insert("T_Book_Data", null,cv);
				}
				// Each stored book is handed to BookConvertAction by its ID; a failure there is
				// only logged and the loop goes on to the next record.
				BookConvertAction bca =  new BookConvertAction(getContext());
				Bundle baq = new Bundle();
				baq.putString("KEY_BOOK_ID", bookId+"");
				ActionResult bcar = bca.doAction(baq);
				if (bcar.returnCode!=0){
					MyLog.e(HomeDataSubBookAction.class.getName(),"下载图书失败 "+bcar.returnMessage);
				}
			}
				// Closed once after all records; the catch below closes it on the failure path
				// instead.
				db.close();
				actionResult.result.putInt("bookCount",query_count);
				} catch (Exception e) {
				db.close();
			// On failure only returnMessage carries the exception text, and bookCount is not set.
			actionResult.returnMessage = e.getMessage() + "";
			MyLog.e("ZhuanTiAction", "下载专题广告出错",e);
		}
		return actionResult;
	}

	// 转义SQL字符串中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote, so it's becomes it''s; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

}
