/*
 * Fetches the details of one book from the server and keeps a local copy of them. doAction packs
 * the logged-in reader's credentials, a fixed set of search parameters and the requested _BookID
 * into a request, sends it through SocketHandler, then walks the reply with a running offset that
 * reads fixed-width fields in order. The parsed record is inserted into T_Home_Data, or written
 * over the row with the same _ID, and then BookConvertAction runs for that id. The database handle
 * from getDBFactory is closed on both the success and exception paths, and the inherited
 * actionResult is returned.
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

public class QueryOneBookAction extends ADCAction {

	public QueryOneBookAction(Context context) {
		super(context);
	}

	// 转义 SQL 字符串中的单引号
	private static String escapeSql(String value) {
		// Doubling each single quote keeps a value inside its quoted SQL literal, e.g. O'Neil
		// becomes O''Neil; null passes through as null, which string concatenation then writes as
		// the text null.
		return value == null ? null : value.replace("'", "''");
	}

	// 检查数据区的偏移和长度是否在返回数据范围内
	private static void checkRange(ByteData data, int offset, int length) throws Exception {
		// The test is written as length > size - offset rather than offset + length > size, so a
		// huge length cannot overflow int and slip past; e.g. with 600 bytes, offset 594 and
		// length 10 gives 10 > 6 and throws.
		if (offset < 0 || length < 0 || length > data.size() - offset) {
			throw new Exception("返回数据长度错误");
		}
	}

	@Override
	public ActionResult doAction(Bundle params) {
		DBFactory fbFactory		   = getDBFactory();

		try
		{
			// The reader comes from the most recent login; the password goes out only as its MD5
			// hash, and userId is also stored with the book row.
			Reader reader = sdu.getLatestLoginReader();
			int bookId = params.getInt("_BookID");
			// 拼接请求图书包
			ByteBuffer buffer = new ByteBuffer(57);
			// Fields are appended in the order the server reads them, each at the given byte
			// width: 36 for the device id, 64 for the user id and 32 for the hash.
			buffer.addBodyStringValue(IdDataUtil.AndroidId, 36);
			buffer.addBodyStringValue(reader.userId, 64);
			buffer.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			buffer.addBodyIntegerValue(92400, 4);          		// 图书市场接口编号
			buffer.addBodyIntegerValue(14, 4);            	// 进行详细搜索查询图书
			buffer.addBodyIntegerValue(0, 4);                 // 0.全部 1.文学 2.计算机 3. xx
			buffer.addBodyIntegerValue(0, 4);               // 0.全部 1.中文图书 2.外文图书
			buffer.addBodyIntegerValue(0, 4);                // 0 大少 20 50 100 300
			buffer.addBodyIntegerValue(0, 4);               // 0 按照图书名称进行排序
			// The requested book id; Bundle.getInt yields 0 when the _BookID key is absent.
			buffer.addBodyIntegerValue(bookId, 4);
			buffer.addBodyIntegerValue(12, 4);
			// String.getBytes() uses the platform default charset, and the same byte count serves
			// as both this length field and the width of the keyword that follows, so the two
			// always agree.
			buffer.addBodyIntegerValue("北".getBytes().length, 4);     // 进行搜索查询用到字节的长度
			buffer.addBodyStringValue("北","北".getBytes().length);     // 进行图书搜索查询的关键字
			// 向服务器发送信息包
			SocketHandler handler = new SocketHandler();
			ByteData resData =  handler.sendByteArray(buffer.toByteArray());
			
			   // These header values are only logged; parsing does not use them to bound the
			   // record.
			   int    returnLength  = resData.getInteger(0, 4)	;              // 返回信息数据区域长度
		       MyLog.d("MyLog", "HomeDataTotalAction returnLength is  = "+returnLength);
		       
				int    returnNum	  = resData.getInteger(4, 4);   // 信息条目数量
				 MyLog.d("MyLog", "HomeDataTotalAction returnNum is = "+returnNum);
		       int    returnFlush 	   = resData.getInteger(8, 4);   
		       MyLog.d("MyLog", "HomeDataTotalAction returnFlush is = "+returnFlush);
		       
			    // The record starts at fixed offset 52 with two counters, so the book fields begin
			    // at 60; tracing the widths below puts _ID at 60, the ISBN at 149, the name at
			    // 180, ios_key at 526 and the introduction length at 590, with its text from 594.
			    int templength = 52;
			    
			    int sums = resData.getInteger(templength, 4);//总下载数
				  int downsum = resData.getInteger(templength+4, 4);//下载数量
				  templength +=8;
					   
					   MyLog.d("MyLog", "-----------------------------start--"+templength+"-----------------");
					   
					   int   _ID	 	= resData.getInteger(templength, 4);// 4 书籍ID
					   MyLog.d("MyLog", "HomeDataTotalAction 书籍ID  = "+_ID	+"-----------"+(templength+4));
					   templength +=4; 
						String   _OriginalBookId = resData.getString(templength, 64);  // 原书唯一ID
						MyLog.d("MyLog", "HomeDataTotalAction 原书唯一ID  = "+_OriginalBookId+"-----------"+(templength+64));
						templength +=64;
						
				
						int  _Type		= resData.getInteger(templength, 4);// 4 业务类型
						MyLog.d("MyLog", "HomeDataTotalAction 业务类型  = "+_Type+"-----------"+(templength+4));
						templength +=4;
						int  _RrecomendID	= resData.getInteger(templength, 4);// 4 推荐ID
						MyLog.d("MyLog", "HomeDataTotalAction 推荐ID  = "+_RrecomendID+"-----------"+(templength+4));
						templength +=4;
						int  _SortID	= resData.getInteger(templength, 4);// 4 排行ID
						MyLog.d("MyLog", "HomeDataTotalAction 排行ID/购买版本 = "+_SortID+"-----------"+(templength+4));
						templength +=4;
						int  _Width		= resData.getInteger(templength, 4);// 4 分辨率宽
						MyLog.d("MyLog", "HomeDataTotalAction 分辨率宽  = "+_Width+"-----------"+(templength+4));
						templength +=4;
						int  _Height	= resData.getInteger(templength, 4);// 4 分辨率高
						MyLog.d("MyLog", "HomeDataTotalAction 分辨率高  = "+_Height+"-----------"+(templength+4));
						templength +=4;
					    // This flag is a single byte, which is why the offsets after it are no
					    // longer multiples of four (the ISBN starts at 149).
					    int  _NewOrOldInWeek	= resData.getInteger(templength, 1);// 1 是一周内的新书
						MyLog.d("MyLog", "HomeDataTotalAction 是一周内的新书 = "+_NewOrOldInWeek+"-----------"+(templength+1));
						templength +=1;
						String _ISBN	= resData.getString(templength, 31)	;  // 31 ISBN
						MyLog.d("MyLog", "HomeDataTotalAction ISBN  = "+_ISBN+"-----------"+(templength+31));
						templength +=31;
						
						String _Name	= resData.getString(templength, 64)	;  // 64 书籍/期刊名称称
						MyLog.d("MyLog", "HomeDataTotalAction 书籍/期刊名称称  = "+_Name+"-----------"+(templength+64));
						templength +=64;

						int  _CommonType	= resData.getInteger(templength, 4);// 4 书籍格式
						MyLog.d("MyLog", "HomeDataTotalAction 书籍格式  = "+_CommonType+"-----------"+(templength+4));
						templength +=4;
						int  _BookBigType		= resData.getInteger(templength, 4);// 4 图书分类ID
						MyLog.d("MyLog", "HomeDataTotalAction 图书分类ID	 = "+_BookBigType+"-----------"+(templength+4));
						templength +=4;
						int  _BookSmallType	= resData.getInteger(templength, 4);// 4 书籍字节数大小
						MyLog.d("MyLog", "HomeDataTotalAction书籍字节数大小 = "+_BookSmallType+"-----------"+(templength+4));
						templength +=4;
						int  _BookConvertLength = resData.getInteger(templength, 4);// 4 书籍封面图片长度
						MyLog.d("MyLog", "HomeDataTotalAction 书籍封面图片长度  = "+_BookConvertLength+"-----------"+(templength+4));
						templength +=4;
						int  _CashStatus	= resData.getInteger(templength, 4);// 4 书籍购买状态
						MyLog.d("MyLog", "HomeDataTotalAction 书籍购买状态    = "+_CashStatus+"-----------"+(templength+4));
						templength +=4;
						int _ReferencePrice	= resData.getInteger(templength, 4)	;  // 4 书籍参考价钱
						MyLog.d("MyLog", "HomeDataTotalAction 书籍参考价钱	 = "+_ReferencePrice+"-----------"+(templength+4));
						templength +=4;
						int  _Price		= resData.getInteger(templength, 4);// 4 书籍现价/书籍已购买价
						MyLog.d("MyLog", "HomeDataTotalAction 书籍现价/书籍已购买价  = "+_Price+"-----------"+(templength+4));
						templength +=4;
						String   _Author	= resData.getString(templength, 64)	;  // 64作者信息
						MyLog.d("MyLog", "HomeDataTotalAction 作者信息  = "+_Author+"-----------"+(templength+64));
						templength +=64;
						 
						String  _Translator		=  resData.getString(templength, 64);// 64 译者信息
						MyLog.d("MyLog", "HomeDataTotalAction 译者信息  = "+_Translator+"-----------"+(templength+64));
						templength +=64;
						String  _OtherInfo		= resData.getString(templength, 32);// 32 期刊的期别信息
						MyLog.d("MyLog", "HomeDataTotalAction 期刊的期别信息  = "+_OtherInfo+"-----------"+(templength+32));
						templength +=32;
						String  _BookSellTime		= resData.getString(templength, 15);// 15 书籍上架时间
						MyLog.d("MyLog", "HomeDataTotalAction 书籍上架时间	  = "+_BookSellTime+"-----------"+(templength+15));
						templength +=15;
						String   _BuyTime		= resData.getString(templength, 15);// 15 购买时间
						MyLog.d("MyLog", "HomeDataTotalAction 购买时间  = "+_BuyTime+"-----------"+(templength+15));
						templength +=15;
						String  _BookPubllisher	= resData.getString(templength, 64);// 64 出版社
						MyLog.d("MyLog", "HomeDataTotalAction 出版社  = "+_BookPubllisher+"-----------"+(templength+64));
						templength +=64;
						
						// ios_key is read only to step past its 64 bytes and log it; it is not
						// stored.
						String ios_key = resData.getString(templength, 64);// 64 ios_key
						MyLog.d("MyLog", "ios_key = "+ios_key);
						templength +=64;
						
						int  _BookInfoIntroduceLength	= resData.getInteger(templength, 4);// 4 书籍简介长度
						MyLog.d("MyLog", "HomeDataTotalAction 书籍简介长度	  = "+_BookInfoIntroduceLength+"-----------"+(templength+4));
						templength +=4;
						// The introduction is the only variable-length field, so its declared
						// length is checked against the reply size before reading; an out-of-range
						// value throws into the catch block before any database write.
						checkRange(resData, templength, _BookInfoIntroduceLength);
					   String _BookInfoIntroduceContent = resData.getString(templength,_BookInfoIntroduceLength);// N 简介内容
						MyLog.d("MyLog", "HomeDataTotalAction 书籍简介内容	  = "+_BookInfoIntroduceContent+"-----------"+templength);
						templength = (templength+_BookInfoIntroduceLength);	
						
						   MyLog.d("MyLog", "-----------------------------end--"+templength+"-----------------");					   
				   
				   // _ID is embedded as a number, and a null result from queryMap is what selects
				   // insert over update.
				   String sql_cursor = "select _ID,_Name from T_Home_Data where"
						+ " _ID="
						+ _ID;
		          	if(fbFactory.queryMap(sql_cursor) == null)
		          	{
						// New rows get every parsed field through ContentValues, with the sell
						// time stored in the _Time column and the reader's userId in _ReaderId.
						ContentValues values = new ContentValues();
						values.put("_ID", _ID);
						values.put("_OriginalBookId", _OriginalBookId);
						values.put("_Type", _Type);
						values.put("_ISBN", _ISBN);
						values.put("_RrecomendID", _RrecomendID);
						values.put("_SortID", _SortID);
						values.put("_Width", _Width);
						values.put("_Height", _Height);
						values.put("_NewOrOldInWeek", _NewOrOldInWeek);
						values.put("_Name", _Name);
						values.put("_CommonType", _CommonType);
						values.put("_BookBigType", _BookBigType);
						values.put("_BookSmallType", _BookSmallType);
						values.put("_BookConvertLength", _BookConvertLength);
						values.put("_CashStatus", _CashStatus);
						values.put("_ReferencePrice", _ReferencePrice);
						values.put("_Price", _Price);
						values.put("_Author", _Author);
						values.put("_Translator", _Translator);
						values.put("_OtherInfo", _OtherInfo);
						values.put("_Time", _BookSellTime);
						values.put("_BuyTime",_BuyTime);
						values.put("_BookPubllisher", _BookPubllisher);
						values.put("_BookInfoIntroduceLength", _BookInfoIntroduceLength);
						values.put("_BookInfoIntroduceContent", _BookInfoIntroduceContent);
						values.put("_ReaderId", reader.userId);
						fbFactory.insert("T_Home_Data", null, values);
					
		          	}else
		    		{
		    			// Existing rows are overwritten with a hand-built UPDATE: text values pass
		    			// through escapeSql, numbers are quoted as they are, and _SortID is not in
		    			// the SET list, so an existing row keeps its stored value for it.
		    			String sql = "update T_Home_Data set _OriginalBookId='"+escapeSql(_OriginalBookId)+"' ,"
		    				+ "_Type='"+_Type+"' ,"
		    				+ "_ISBN='"+escapeSql(_ISBN)+"' ,"
		    				+ "_RrecomendID='"+_RrecomendID+"' ,"
		    				+ "_Width='"+_Width+"' ,"
		    				+ "_Height='"+_Height+"' ,"
		    				+ "_NewOrOldInWeek='"+_NewOrOldInWeek+"' ,"
		    				+ "_Name='"+escapeSql(_Name)+"' ,"
		    				+ "_CommonType='"+_CommonType+"' ,"
		    				+ "_BookBigType='"+_BookBigType+"' ,"
		    				+ "_BookSmallType='"+_BookSmallType+"' ,"
		    				+ "_BookConvertLength='"+_BookConvertLength+"' ,"
		    				+ "_CashStatus='"+_CashStatus+"' ,"
		    				+ "_ReferencePrice='"+_ReferencePrice+"' ,"
		    				+ "_Price='"+_Price+"' ,"
		    				+ "_Author='"+escapeSql(_Author)+"' ,"
		    				+ "_Translator='"+escapeSql(_Translator)+"' ,"
		    				+ "_OtherInfo='"+escapeSql(_OtherInfo)+"' ,"
		    				+ "_Time='"+escapeSql(_BookSellTime)+"' ,"
		    				+ "_BuyTime='"+escapeSql(_BuyTime)+"' ,"
		    				+ "_BookPubllisher='"+escapeSql(_BookPubllisher)+"' ,"
		    				+ "_BookInfoIntroduceLength='"+_BookInfoIntroduceLength+"' ,"
		    				+ "_BookInfoIntroduceContent='"+escapeSql(_BookInfoIntroduceContent)+"' ,"
		    				+ "_ReaderId='"+escapeSql(reader.userId)+"' "
		    			+ "where _ID="+_ID;
		    			
		    			MyLog.i("queryonebook", "sql:"+sql);
		    			fbFactory.executeUpdate(sql);
		    		}
		          	
		          	// 图书下载
		          	Context context = getContext();
		    		// The local row is already written when BookConvertAction runs; _ID is passed
		    		// as a string under KEY_BOOK_ID.
		    		BookConvertAction bookAction = new BookConvertAction(context);
		    		Bundle bundle = new Bundle();
		    		bundle.putString("KEY_BOOK_ID", _ID + "");
		    		ActionResult result1 = bookAction.doAction(bundle);
		    		// A nonzero returnCode from the download is only logged; it does not change
		    		// this action's actionResult.
		    		if(result1.returnCode != 0)
		    		{
		    			// 下载图书失败
		    			MyLog.e(HomeDataSubBookAction.class.getName(), "下载图书失败 "+ result1.returnMessage);
		    		}
	    		
			fbFactory.close();
		}
		catch(Exception ex)
		{
			fbFactory.close();
			// On any failure the exception message is copied into actionResult, with
			// String.valueOf turning a null message into the text null.
			actionResult.returnMessage = String.valueOf(ex.getMessage());
			MyLog.e("ZhuanTiAction", "下载专题广告出错", ex);
		}
		return actionResult;
	}
}
