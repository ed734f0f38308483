/*
 * Fetches a server's home-page category list over a socket and, for each category of type 0, sends
 * a second request and stores the returned tag text and order in the local T_Home_Search table.
 * doAction reads the user id and password from the Bundle into fields, builds a fixed-width
 * request and parses the binary reply with a moving byte offset. hotWord reuses those fields, so
 * it only works after doAction has set them. Both replies share one header layout with a status
 * code at offset 48. A nonzero code or any parse error is caught, the database is closed and the
 * stack trace printed.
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
 * 查询热搜词并保存到本地数据库
 *
 */
public class HomeSearchHotAction extends ADCAction {

    
    public static final String KEY_USER_ID = "userId";   
    public static final String KEY_USER_PASSWORD="userPassword";

    /**
     * Set in doAction and read again by hotWord to authenticate each follow-up request.
     */
    private String userId;   
    private String userPassword;
    
    
    /**
     * Opened in doAction, passed to hotWord and closed on both the success and the failure paths.
     */
    private DBFactory dbFactory = null;
    
    public HomeSearchHotAction(Context c) {
        super(c);
    }
    

	@Override
	public ActionResult doAction(Bundle bd) {
		dbFactory = getDBFactory();
		try {            		          		           		        

			userId = bd.getString(KEY_USER_ID);  
			userPassword = bd.getString(KEY_USER_PASSWORD);

			// The request body is fixed-width: a 36-byte device id, a 64-byte user id, the
			// 32-character MD5 of the password, then three 4-byte integers, 144 bytes in all.
			ByteBuffer buffer = new ByteBuffer(55);
			buffer.addBodyStringValue(IdDataUtil.AndroidId,36);
			buffer.addBodyStringValue(userId,64);
			MyLog.i("HomeDataTotalAction",userId);	
			buffer.addBodyStringValue(MD5.getMD5Encode(userPassword),32);
			buffer.addBodyIntegerValue(92400,4);
			buffer.addBodyIntegerValue(1511,4);//模块编号	

			buffer.addBodyIntegerValue(0,4);//本地最新版本
			SocketHandler sh = new SocketHandler();
			ByteData byteData = sh.sendByteArray(buffer.toByteArray());
			int index = 0;

			int returnLength=byteData.getInteger(index, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnLength is  = " + returnLength);
			index = index+4;
			int returnNum=byteData.getInteger(index, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnNum is = " + returnNum);
			index = index+4;
			int returnFlush=byteData.getInteger(index, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnFlush is = " + returnFlush);
			// Header values sit at offsets 0, 4 and 8, then 40 bytes are skipped, so the status
			// code is at 48, the record count at 52 and the first record at 56.
			index = index+40;
			actionResult.returnCode=byteData.getInteger(index, 4);//成功标志
			
			 MyLog.d("MyLog", "HomeDataTotalAction actionResult.returnCode is = " + actionResult.returnCode);
			// A nonzero status becomes an exception, so the catch block closes the database and
			// parsing is skipped; actionResult still holds the code.
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}
			index = index+4;
			int mes_count=byteData.getInteger(index, 4);//数据条数
			MyLog.d("MyLog", "mes_count = " + mes_count);
			index = index+4;
			int dataLength = byteData.getByteArray().length;
			// Rejects a negative count, or one larger than the number of bytes left after offset
			// 56.
			checkLength(dataLength, index, mes_count);
			// Each category record is fixed-size: 4 + 64 + 256 + 4 + 4 + 4 = 336 bytes, so record
			// i starts at 56 + 336 * i.
			for (int i = 0; i < mes_count; i++) {

				int lanmu=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "lanmu = " + lanmu);
				String lanmu_name=byteData.getString(index, 64);
				index = index+64;
				MyLog.d("MyLog", "lanmu_name = " + lanmu_name);
				String lanmu_title=byteData.getString(index, 256);
				index =index+256;
				MyLog.d("MyLog", "lanmu_title = " + lanmu_title);
				int lanmu_type=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "lanmu_type = " + lanmu_type);
				int lanmu_status=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "lanmu_status = " + lanmu_status);
				int lanmu_picId=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "lanmu_picId = " + lanmu_picId);
				
				
				// Only type 0 categories trigger a second request, keyed by the category id lanmu.
				if(lanmu_type ==0){//热搜词
					
					hotWord(lanmu,dbFactory);
					
					
				}

			}
			dbFactory.close();
			
		} catch (Exception e) {
			if(dbFactory != null){
				dbFactory.close();
			}
			e.printStackTrace();
		}
		// Returned even after an exception, so the caller sees whatever returnCode was set before
		// the failure.
		return actionResult;
	}        	


	/**
	 * Compares against dataLength - index rather than index + length, so a huge length cannot
	 * overflow int; for example, dataLength 100, index 56 and length 50 throws because 50 > 44.
	 */
	private static void checkLength(int dataLength, int index, int length) throws Exception {
		if (length < 0 || index < 0 || length > dataLength - index) {
			throw new Exception("数据长度错误: " + length);
		}
	}

	//热搜词
	private void hotWord(int id, DBFactory dbFactory){
		// Requests the entries of one category and inserts each tag string with its order; the
		// body matches doAction's but ends after the category id, so it is 140 bytes.
		try {       		
			ByteBuffer buffer2 = new ByteBuffer(56);
			buffer2.addBodyStringValue(IdDataUtil.AndroidId,36);
			buffer2.addBodyStringValue(userId,64);
			MyLog.i("HomeDataTotalAction",userId);	
			buffer2.addBodyStringValue(MD5.getMD5Encode(userPassword),32);
			buffer2.addBodyIntegerValue(92400,4);
			buffer2.addBodyIntegerValue(id,4);//模块编号	

			SocketHandler sh = new SocketHandler();
			ByteData byteData = sh.sendByteArray(buffer2.toByteArray());
			int index = 0;

			int returnLength=byteData.getInteger(index, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnLength is  = " + returnLength);
			index = index+4;
			int returnNum=byteData.getInteger(index, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnNum is = " + returnNum);
			index = index+4;
			int returnFlush=byteData.getInteger(index, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnFlush is = " + returnFlush);
			// Uses the same offsets as doAction: the status is at 48, the count at 52 and the
			// entries start at 56.
			index = index+40;
			int returnCode=byteData.getInteger(index, 4);//成功标志
			MyLog.d("MyLog", "HomeDataTotalAction actionResult.returnCode is = " + returnCode);
			if (returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(returnCode));
			}
			index = index+4;
			int news_count=byteData.getInteger(index, 4);//数据总数
			index = index+4;
			int dataLength = byteData.getByteArray().length;
			checkLength(dataLength, index, news_count);

			// Each entry holds seven 4-byte integers, then four variable-length strings, and each
			// length is checked against the remaining bytes before it is read; for example,
			// url_length 10 read for the first entry moves the offset from 84 to 94 before the
			// next length.
			for (int i = 0; i < news_count; i++) {

				int new_order=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "新闻序号  = " + new_order);
				int new_type=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "数据类型  = " + new_type);
				int pic_id=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "图片ID = " + pic_id);
				int sound_id=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "音频ID  = " + sound_id);
				int video_id=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "视频ID  = " + video_id);
				int url_length=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "URL内容长度  = " + url_length);
				int book_id=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "书籍ID  = " + book_id);
				checkLength(dataLength, index, url_length);
				String url =byteData.getString(index,url_length );
				index = index+url_length;
				MyLog.d("MyLog", "URL内容 = " + url);
				int zhaiyao_length=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "摘要内容长度   = " + zhaiyao_length);
				checkLength(dataLength, index, zhaiyao_length);
				String zhaoyao=byteData.getString(index, zhaiyao_length);
				index = index+zhaiyao_length;
				MyLog.d("MyLog", "摘要内容   = " + zhaoyao);
				int zhengwen_length=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "正文内容长度  = " + zhengwen_length);
				checkLength(dataLength, index, zhengwen_length);
				String zhengwen=byteData.getString(index, zhengwen_length);
				index = index+zhengwen_length;
				MyLog.d("MyLog", "正文内容  = " + zhengwen);
				int biaoqian_length=byteData.getInteger(index, 4);
				index = index+4;
				MyLog.d("MyLog", "标签内容长度\t = " + biaoqian_length);
				checkLength(dataLength, index, biaoqian_length);
				String biaoqian=byteData.getString(index, biaoqian_length);
				index = index+biaoqian_length;
				MyLog.d("MyLog", "标签内容  = " + biaoqian);
				
				// Only the tag text and order are stored; _SearchTime is 0 for every inserted row.
				ContentValues cv = new ContentValues();
				cv.put("_KeyWord", biaoqian);
				cv.put("_Order",new_order);
				cv.put("_SearchTime",0);
				dbFactory.insert("T_Home_Search", null,cv);
				
				

			}
			dbFactory.close();
			
		} catch (Exception e) {
			// A failure stops the loop at that entry, but the exception is not rethrown, so
			// doAction goes on to the next category.
			if(dbFactory != null){
				dbFactory.close();
			}
			e.printStackTrace();
		}
	}



}
