/*
 * Fetches ad entries for each requested type id over a socket and rebuilds the T_GuangGao table
 * from them, one row per entry. doAction takes a user id, a password and an integer list of type
 * ids from the bundle. It deletes every existing row first, then sends one binary request per type
 * and walks the variable-length reply with a moving offset. For each entry it inserts a row,
 * records the picture id in list_picId and runs Ad_PicAction to download that picture. The
 * inherited actionResult carries the last return code back to the caller.
 */
package com.zalvanor.android.adc32;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;

import java.util.ArrayList;
import java.util.List;

public class NewsAction extends ADCAction {

    public NewsAction(Context context) {
        super(context);
    }

    public static final String KEY_USER_ID = "userId";

    public static final String KEY_USER_PASSWORD = "userPassword";
    
    /**
     * The value under this key must be an ArrayList<Integer> of type ids; a null list fails at
     * size() and lands in the catch below.
     */
    public static final String KEY_TYPE_IDS = "booktype";

    /**
     * Used only in the sub-request to Ad_PicAction, where it carries the picture id as a string.
     */
    public static final String KEY_BOOK_ID = "bookID";

    @Override
    public ActionResult doAction(Bundle bundle) {
        // The same DBFactory serves the delete and every insert, and is closed on both the success
        // path and the exception path.
        DBFactory dbFactory = getDBFactory();
        try {
            String userId = bundle.getString(KEY_USER_ID);
            String userPassword = bundle.getString(KEY_USER_PASSWORD);
            ArrayList<Integer> typeidList = bundle.getIntegerArrayList(KEY_TYPE_IDS);

            int type_count = typeidList.size();
            String delGuanggao = "delete from T_GuangGao";
            // The delete runs before any request, so an error part-way leaves the table holding
            // only the rows inserted so far.
            dbFactory.executeUpdate(delGuanggao);
            for (int i = 0; i < type_count; i++) {
                // The body fields have fixed widths of 36, 64, 32, 4 and 4, giving 140 bytes. The
                // password goes as its MD5 encoding, sized to 32 characters.
                ByteBuffer req = new ByteBuffer(0x38);
                req.addBodyStringValue("DEVICE_ID_PLACEHOLDER", 36);
                req.addBodyStringValue(userId, 64);
                req.addBodyStringValue(MD5.getMD5Encode(userPassword), 32);
                req.addBodyIntegerValue(92400, 4);
                req.addBodyIntegerValue(typeidList.get(i), 4);

                SocketHandler sh = new SocketHandler();
                // A new SocketHandler is created for each type id, so each type is a separate
                // round trip.
                ByteData data = sh.sendByteArray(req.toByteArray());

                // The three header integers at offsets 0, 4 and 8 are only logged and do not steer
                // parsing.
                int returnLength = data.getInteger(0, 4);
                MyLog.d("MyLog", new StringBuilder().append("HomeDataTotalAction returnLength is  = ").append(returnLength).toString());

                int returnNum = data.getInteger(4, 4);
                MyLog.d("MyLog", new StringBuilder().append("HomeDataTotalAction returnNum is = ").append(returnNum).toString());

                int returnFlush = data.getInteger(8, 4);
                MyLog.d("MyLog", new StringBuilder().append("HomeDataTotalAction returnFlush is = ").append(returnFlush).toString());

                // A nonzero code at offset 48 throws with the server's message. The catch then
                // stops all remaining type ids, leaving that code in actionResult.
                actionResult.returnCode = data.getInteger(48, 4);

                actionResult.returnCode = data.getInteger(48, 4);
                if (actionResult.returnCode != 0) {
                    throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
                }                
                // The entry count sits at offset 52 and the entries begin right after it, at 56.
                int tempIndex = 56;
                int news_count = data.getInteger(52, 4);
                // Each entry holds seven 4-byte ints, the last being the URL length, followed by
                // three length-prefixed strings. With lengths 10, 20, 0 and 5, one entry is
                // 28+10+4+20+4+0+4+5 = 75 bytes, so the next one starts 75 bytes later.
                for (int j = 0; j < news_count; j++) {
                	
                	int new_order = data.getInteger(tempIndex, 4);
                	tempIndex += 4;
                	MyLog.d("MyLog", new StringBuilder().append("新闻序号  = ").append(new_order).toString());
                	
                	int new_type = data.getInteger(tempIndex, 4);
                	tempIndex += 4;
                	MyLog.d("MyLog", new StringBuilder().append("数据类型  = ").append(new_type).toString());
                    
                	int pic_id = data.getInteger(tempIndex, 4);
                	tempIndex += 4;
                	list_picId.add(pic_id);
                	MyLog.d("MyLog", new StringBuilder().append("图片ID = ").append(pic_id).toString());
                	
                	int sound_id = data.getInteger(tempIndex, 4);
                	tempIndex += 4;
                	MyLog.d("MyLog", new StringBuilder().append("音频ID  = ").append(sound_id).toString());
                	
                	int video_id = data.getInteger(tempIndex, 4);
                	tempIndex += 4;
                	MyLog.d("MyLog", new StringBuilder().append("视频ID  = ").append(video_id).toString());
                	
                	int bookId = data.getInteger(tempIndex, 4);
                	tempIndex += 4;
                	MyLog.d("MyLog", new StringBuilder().append("视频ID  = ").append(bookId).toString());
                	
                	int url_length = data.getInteger(tempIndex, 4);
                	tempIndex += 4;
                	MyLog.d("MyLog", new StringBuilder().append("URL内容长度  = ").append(url_length).toString());
                	
                	String url="";
                	// A URL of length 1000 or more is not read and url stays empty. The offset
                	// still moves by url_length, so later fields stay aligned.
                	if(url_length<1000){
                		url = data.getString(tempIndex, url_length);          	
                	}
                	tempIndex += url_length;
                	MyLog.d("MyLog", new StringBuilder().append("URL内容 = ").append(url).toString());
                	
                	int zhaiyao_length = data.getInteger(tempIndex, 4);
                	tempIndex += 4;
                	MyLog.d("MyLog", new StringBuilder().append("摘要内容长度   = ").append(zhaiyao_length).toString());
                	String zhaoyao = data.getString(tempIndex, zhaiyao_length);
                	tempIndex += zhaiyao_length;
                	MyLog.d("MyLog", new StringBuilder().append("摘要内容   = ").append(zhaoyao).toString());
                    
                	int zhengwen_length = data.getInteger(tempIndex, 4);
                	tempIndex += 4;
                	MyLog.d("MyLog", new StringBuilder().append("正文内容长度  = ").append(zhengwen_length).toString());
                	String zhengwen = data.getString(tempIndex, zhengwen_length);
                	tempIndex += zhengwen_length;
                	MyLog.d("MyLog", new StringBuilder().append("正文内容  = ").append(zhengwen).toString());
                	
                	
                	int biaoqian_length = data.getInteger(tempIndex, 4);
                	tempIndex += 4;
                	MyLog.d("MyLog", new StringBuilder().append("标签内容长度\t = ").append(biaoqian_length).toString());
                	String biaoqian = data.getString(tempIndex, biaoqian_length);
                	tempIndex += biaoqian_length;
                	MyLog.d("MyLog", new StringBuilder().append("标签内容  = ").append(biaoqian).toString());
                	
                	// The row type is chosen by what the entry carries. A non-empty URL gives 11
                	// with that URL; otherwise a nonzero bookId gives 12 with the id in _URL, e.g.
                	// bookId 7 gives _URL 7; otherwise it is 13 with an empty _URL.
                	ContentValues cv = new ContentValues();
                    cv.put("_ID", pic_id);
                    if(url != null && !url.equals("")){
                    	cv.put("_Type", 11);
                    	cv.put("_URL", url);
                    }else if(bookId!=0){
                    	cv.put("_Type", 12);
                    	cv.put("_URL", bookId);
                    }else{
                    	cv.put("_Type", 13);
                    	cv.put("_URL", "");
                    }
                    dbFactory.insert("T_GuangGao", null, cv);
                    
                	MyLog.d("MyLog", new StringBuilder().append("pic_id = ").append(pic_id).toString());
                	// The picture download reuses the same credentials. A failed download is only
                	// logged, and the loop goes on to the next entry.
                	Ad_PicAction action = new Ad_PicAction(getContext());
            		Bundle reqSubBookConvert = new Bundle();
            		reqSubBookConvert.putString(KEY_USER_ID, userId);
            		reqSubBookConvert.putString(KEY_USER_PASSWORD, userPassword);
            		reqSubBookConvert.putString(KEY_BOOK_ID, String.valueOf(pic_id));
            		ActionResult imageResult = action.doAction(reqSubBookConvert);
            		if (imageResult.returnCode != 0) {
            			MyLog.e(NewsAction.class.getName(),"NewAction 下载图书失败 " + imageResult.returnMessage);
            		}
                    
                }
            }
            dbFactory.close();
            // This clears the same list object the bundle returned.
            typeidList.clear();
        } catch (Exception e) {
            // The exception is not rethrown, so callers see only actionResult's returnCode.
            if (dbFactory != null) {
                dbFactory.close();
            }
        }

        return actionResult;
    }
    /**
     * Holds picture ids on the instance. Nothing in this class clears it, so ids build up across
     * doAction calls on the same object.
     */
    List<Integer> list_picId = new ArrayList<Integer>();

}
