/*
 * Fetches the news list of one column from the server over a socket and replaces that column's
 * rows in T_New with it. Each method builds a request from the latest logged-in reader's
 * credentials and the column id. It checks the return code at byte 48, reads a record count at
 * byte 52, then walks variable-length records from byte 56. For each record it inserts a row and
 * runs a picture download. The two methods differ only in which bundle value supplies the local
 * column id used for deleting and storing rows. Exceptions are printed and swallowed; the
 * inherited actionResult is then returned, or null when no response arrives.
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
 * 根据栏目的id获取新闻的各个信息以及目录排列
 */

public class PosterImageAction extends ADCAction {

	/**
	 * Bundle key equal to the "keyId" literal put into each download bundle; nothing in this class
	 * reads it.
	 */
	public static final String KEY_ID = "keyId";
	public PosterImageAction(Context context) {
		super(context);
	}

	/**
	 * 获取用户选择项目之后的各个数据信息: text 正文； title 标签； picId 图片ID； videoID 视频ID；soundId
	 * 声音ID； url 地址链接； summary 摘要
	 */
	@SuppressWarnings("unused")
	@Override
	public ActionResult doAction(Bundle args) {
		DBFactory db = getDBFactory();
		try {
			// Credentials come from the most recent login, and the password is sent as its MD5
			// encoding rather than as plain text.
			Reader reader = sdu.getLatestLoginReader();
			int moduleID = args.getInt("moduleID");

			// Request fields, in order: device id (36), user name (64), password hash (32), a
			// fixed 4-byte value, then the column id (4).
			ByteBuffer req = new ByteBuffer(56);
			req.addBodyStringValue(IdDataUtil.AndroidId, 36);
			// 用户名称
			req.addBodyStringValue(reader.userId, 64);
			// 用户密码
			req.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			req.addBodyIntegerValue(92400, 4);
			MyLog.d("MyLog","&&&&&&&&&&&&&&&&&新闻栏目ID："+moduleID);
			// 栏目的ID
			req.addBodyIntegerValue(moduleID, 4);

			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(req.toByteArray());
			// An empty response returns null instead of actionResult, so callers have to handle
			// both.
			if (data == null) {
				return null;
			}

			// Response header: return code at byte 48, record count at byte 52, and the first
			// record at byte 56.
			int returnCode = data.getInteger(48, 4);

			// A nonzero code is turned into an exception whose message comes from SocketHandler.
			// It is thrown before the delete, so existing rows survive a server error.
			if (returnCode != 0) {
				throw new Exception(
						SocketHandler.getResultMessage(returnCode));
			}

			int tempIndex = 56;
			int news_count = data.getInteger(52, 4);
			
			
			// Clearing the column first means that, after a full run, T_New holds exactly the
			// latest list for it.
			String sqlDel2 = "delete from T_New where _ModuleID=" + moduleID;

			db.executeUpdate(sqlDel2);
			// Each record is six 4-byte ints followed by four strings, each string preceded by a
			// 4-byte length. tempIndex must step past every field in order, or all later fields
			// are misread. For example, string lengths 10, 20, 100 and 8 give 24 + 16 + 138 = 178
			// bytes, so the next record starts at 56 + 178 = 234.
			for (int j = 0; j < news_count; j++) {
				int new_order = data.getInteger(tempIndex, 4);// 这里的new_order是栏目中各个分类新闻的顺序
				tempIndex = tempIndex + 4;
				int new_type = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				int pic_id = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				MyLog.d("MyLog","图片ID = " + pic_id);
				int sound_id = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				int video_id =data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				int book_id = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;

				int url_length = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				String url = data.getString(tempIndex, url_length);
				tempIndex = tempIndex + url_length;

				int zhaiyao_length = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				String zhaoyao = data.getString(tempIndex, zhaiyao_length);
				tempIndex = tempIndex + zhaiyao_length;

				int zhengwen_length = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				String zhengwen = data.getString(tempIndex, zhengwen_length);
				tempIndex = tempIndex + zhengwen_length;

				int biaoqian_length = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				String biaoqian = data.getString(tempIndex, biaoqian_length);
				tempIndex = tempIndex + biaoqian_length;

			

				ContentValues cv = new ContentValues();
				// The server's order value becomes the row's _ID; each stored size is the byte
				// length read just before its string.
				cv.put("_ID", new_order);
				cv.put("_NewType", new_type);
				cv.put("_PicID", pic_id);
				cv.put("_SoundID", sound_id);
				cv.put("_VideoID", video_id);
				cv.put("_BookID", book_id);
				cv.put("_UrlSize", url_length);
				cv.put("_Url", url);
				cv.put("_SummarySize", zhaiyao_length);
				cv.put("_Summary", zhaoyao);
				cv.put("_TextSzie", zhengwen_length);
				cv.put("_Text", zhengwen);
				cv.put("_TitleSize", biaoqian_length);
				cv.put("_Title", biaoqian);
				cv.put("_ModuleID", moduleID);

				db.insert("T_New", null, cv);
				
				
				
				// One download per record, run synchronously inside the loop. A failed download is
				// only logged, and the loop goes on to the next record.
				PosterImageDownAction imageDownload = new PosterImageDownAction(getContext());
				Bundle bu = new Bundle();
				// The download receives the column id under "keyId" together with this record's
				// picture id.
				bu.putInt("keyId", moduleID);
				bu.putInt("PicId", pic_id);
				ActionResult imageResult = imageDownload.doAction(bu);
				if (imageResult.returnCode != 0) {
					MyLog.e(PosterImageAction.class.getName(), "下载图片失败 " + imageResult.returnMessage);
				}
			}
			
			db.close();
			
		} catch (Exception e) {
			// Any failure, including a nonzero return code, is printed here, and the method still
			// returns actionResult.
			e.printStackTrace();

		}
		return actionResult;
	}
	
	/**
	 * Same exchange as doAction, except that the request and the picture downloads use "moduleID",
	 * while the delete and the stored _ModuleID use the separate "_ID" value. One server column
	 * can therefore be filed under another local id.
	 */
	public ActionResult doZhuanTiAction(Bundle args) {
		DBFactory db = getDBFactory();
		try {
			Reader reader = sdu.getLatestLoginReader();
			int moduleID = args.getInt("moduleID");
			int ID = args.getInt("_ID");

			ByteBuffer req = new ByteBuffer(56);
			req.addBodyStringValue(IdDataUtil.AndroidId, 36);
			// 用户名称
			req.addBodyStringValue(reader.userId, 64);
			// 用户密码
			req.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			req.addBodyIntegerValue(92400, 4);
			MyLog.d("MyLog","&&&&&&&&&&&&&&&&&新闻栏目ID："+moduleID);
			// 栏目的ID
			req.addBodyIntegerValue(moduleID, 4);

			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(req.toByteArray());
			if (data == null) {
				return null;
			}

			int returnCode = data.getInteger(48, 4);

			if (returnCode != 0) {
				throw new Exception(
						SocketHandler.getResultMessage(returnCode));
			}

			int tempIndex = 56;
			int news_count = data.getInteger(52, 4);
			
			
			// Deletes by ID, which matches the _ModuleID written into each inserted row below.
			String sqlDel2 = "delete from T_New where _ModuleID=" + ID;

			db.executeUpdate(sqlDel2);
			for (int j = 0; j < news_count; j++) {
				int new_order = data.getInteger(tempIndex, 4);// 这里的new_order是栏目中各个分类新闻的顺序
				tempIndex = tempIndex + 4;
				int new_type = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				int pic_id = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				MyLog.d("MyLog","图片ID = " + pic_id);
				int sound_id = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				int video_id =data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				int book_id = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;

				int url_length = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				String url = data.getString(tempIndex, url_length);
				tempIndex = tempIndex + url_length;

				int zhaiyao_length = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				String zhaoyao = data.getString(tempIndex, zhaiyao_length);
				tempIndex = tempIndex + zhaiyao_length;

				int zhengwen_length = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				String zhengwen = data.getString(tempIndex, zhengwen_length);
				tempIndex = tempIndex + zhengwen_length;

				int biaoqian_length = data.getInteger(tempIndex, 4);
				tempIndex = tempIndex + 4;
				String biaoqian = data.getString(tempIndex, biaoqian_length);
				tempIndex = tempIndex + biaoqian_length;

			

				ContentValues cv = new ContentValues();
				cv.put("_ID", new_order);
				cv.put("_NewType", new_type);
				cv.put("_PicID", pic_id);
				cv.put("_SoundID", sound_id);
				cv.put("_VideoID", video_id);
				cv.put("_BookID", book_id);
				cv.put("_UrlSize", url_length);
				cv.put("_Url", url);
				cv.put("_SummarySize", zhaiyao_length);
				cv.put("_Summary", zhaoyao);
				cv.put("_TextSzie", zhengwen_length);
				cv.put("_Text", zhengwen);
				cv.put("_TitleSize", biaoqian_length);
				cv.put("_Title", biaoqian);
				cv.put("_ModuleID", ID);

				db.insert("T_New", null, cv);
				
				
				
				PosterImageDownAction imageDownload = new PosterImageDownAction(getContext());
				Bundle bu = new Bundle();
				// Downloads are keyed by moduleID, not by ID.
				bu.putInt("keyId", moduleID);
				bu.putInt("PicId", pic_id);
				ActionResult imageResult = imageDownload.doAction(bu);
				if (imageResult.returnCode != 0) {
					MyLog.e(PosterImageAction.class.getName(), "下载图片失败 " + imageResult.returnMessage);
				}
			}
			
			db.close();
			
		} catch (Exception e) {
			e.printStackTrace();

		}
		return actionResult;
	}

}
