/*
 * Fetches the home-page column list from the server over a socket and hands parts of it to other
 * actions. All three methods build the same fixed-width request: device id, the latest reader's id
 * and MD5 password (or blanks), then three integers. Each checks the status at reply offset 48 and
 * walks a list of fixed-size records starting at offset 56. doAction clears the home tables,
 * stores type-1 records in T_Home_Subject and passes their ids to HomeDataSubBookAction.
 * doScaleAction passes type-0 ids to NewsAction. doSZhuanTiNewsAction sends a caller-given id and
 * hands the first type-0, status-0 record to PosterImageAction.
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

import java.util.ArrayList;

//首页数据简表
public class HomeDataTotalAction extends ADCAction {
	/**
	 * Bundle keys under which the credentials are passed to the follow-up actions.
	 */
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_USER_PASSWORD = "userPassword";
	/**
	 * Collects type-1 ids in doAction; nothing in this class clears it, so a second call on the
	 * same instance appends to the ids already there.
	 */
	private ArrayList<Integer> idList = new ArrayList<Integer>();
	/**
	 * Collects type-0 ids in doScaleAction; like idList, it is not cleared between calls.
	 */
	private ArrayList<Integer> newList = new ArrayList<Integer>();
	
	public HomeDataTotalAction(Context context) {
		super(context);
	}

	@Override
	public ActionResult doAction(Bundle bundle) {
		DBFactory dbFactory = getDBFactory();
		try {
			String delSql = "Delete from T_Home_Data";
			
			Reader reader = sdu.getLatestLoginReader();
			String userId = reader.userId;
			String userPassword = reader.userPwd;
			
			// Both home tables are emptied before the request is sent, so they stay empty if the
			// request or parsing fails.
			dbFactory.executeUpdate(delSql);

			String delsql = "delete from T_Home_Subject";
			dbFactory.executeUpdate(delsql);

			ByteBuffer byteBuffer = new ByteBuffer(55);
			byteBuffer.addBodyStringValue(IdDataUtil.AndroidId, 36);
			// If either credential is null, both fields are blank-filled at full width, so the
			// layout stays 36 + 64 + 32 bytes followed by three 4-byte integers.
			if(userId != null && userPassword != null){
				byteBuffer.addBodyStringValue(userId, 64);
				byteBuffer.addBodyStringValue(MD5.getMD5Encode(userPassword),32);
			}else{
				byteBuffer.addBodyStringValue("", 64);
				byteBuffer.addBodyStringValue("", 32);
			}
			byteBuffer.addBodyIntegerValue(92400, 4);
			byteBuffer.addBodyIntegerValue(1035, 4);
			byteBuffer.addBodyIntegerValue(0, 4);

			SocketHandler socketHandler = new SocketHandler();
			ByteData byteData = socketHandler.sendByteArray(byteBuffer.toByteArray());

			// With no reply, the method returns null rather than actionResult, so callers must
			// handle a null result.
			if (byteData == null) {
				return null;
			}

			int totalLength = 0;
			int returnLength = 0;

			// The first three header integers are read at offsets 0, 4 and 8 (the += inside the
			// argument advances the offset before each read) and are only logged.
			returnLength = byteData.getInteger(totalLength, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnLength is  = " + returnLength);
			int returnNum = byteData.getInteger(totalLength+=4, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnNum is = " + returnNum);
			int returnFlush = byteData.getInteger(totalLength+=4, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnFlush is = " + returnFlush);

			// The code is stored in actionResult before the check, so on failure the caller sees
			// both the server code and the message set in the catch.
			actionResult.returnCode = byteData.getInteger(48, 4);
			MyLog.d("MyLog", "HomeDataTotalAction actionResult.returnCode is = " + actionResult.returnCode);
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}

			// The record count sits at offset 52; the records follow from offset 56.
			totalLength = 52;
			int mes_count = byteData.getInteger(totalLength, 4);
			MyLog.d("MyLog", "mes_count = " + mes_count);
			totalLength += 4;

			int lanmu_id = 0;
			String lanmu_name;
			String lanmu_title;
			int lanmu_type;
			int lanmu_status;
			int lanmu_picId = 0;

			// One timestamp is taken before the loop, so every row inserted in this pass gets the
			// same time.
			long inserttime = System.currentTimeMillis();

			// Each record is 336 bytes: id 4, name 64, title 256, type 4, status 4, picId 4. For
			// example, the second record starts at 56 + 336 = 392. A count of 0 or less skips the
			// loop.
			for (int i = 0; i < mes_count; i++) {
				lanmu_id = byteData.getInteger(totalLength, 4);
				totalLength += 4;
				MyLog.d("MyLog", "lanmu = " + lanmu_id);

				lanmu_name = byteData.getString(totalLength, 64);
				totalLength += 64;
				MyLog.d("MyLog", "lanmu_name = " + lanmu_name);

				lanmu_title = byteData.getString(totalLength, 256);
				totalLength += 256;
				MyLog.d("MyLog", "lanmu_title = " + lanmu_title);

				lanmu_type = byteData.getInteger(totalLength, 4);
				totalLength += 4;
				MyLog.d("MyLog", "lanmu_type = " + lanmu_type);

				lanmu_status = byteData.getInteger(totalLength, 4);
				totalLength += 4;
				MyLog.d("MyLog", "lanmu_status = " + lanmu_status);

				lanmu_picId = byteData.getInteger(totalLength, 4);
				totalLength += 4;
				MyLog.d("MyLog", "lanmu_picId = " + lanmu_picId);

				// Only type-1 records become subject rows, keyed by the server id with their name;
				// title, status and picId are read only to advance the offset.
				if (lanmu_type == 1) {
					idList.add(lanmu_id);

					ContentValues cv = new ContentValues();
					cv.put("_ID", lanmu_id);
					cv.put("Name", lanmu_name);
					cv.put("time", inserttime);

					dbFactory.insert("T_Home_Subject", null, cv);
				}
			}

			// The collected ids go under "booktype" together with the credentials.
			HomeDataSubBookAction hsdu = new HomeDataSubBookAction(getContext());
			Bundle bd = new Bundle();
			bd.putString(HomeDataTotalAction.KEY_USER_ID, userId);
			bd.putString(HomeDataTotalAction.KEY_USER_PASSWORD, userPassword);
			bd.putIntegerArrayList("booktype", idList);
			
			ActionResult actionResult = hsdu.doAction(bd);
			// A failure in the sub-action is only logged; the method still returns the inherited
			// actionResult, which holds code 0 at this point.
			if (actionResult.returnCode != 0) {
				MyLog.e(HomeDataTotalAction.class.getName(),"下载图片失败 "+actionResult.returnMessage);
			}
			dbFactory.close();

		} catch (Exception e) {
			dbFactory.close();
			actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("HomeDataTotalAction", "登录出错", e);
		}

		return actionResult;
	}
	
	/**
	 * Sends the same request as doAction but leaves the database untouched; ids of type-0 records
	 * are gathered into newList and passed on to NewsAction.
	 */
	public ActionResult doScaleAction() {
		try {
			Reader reader = sdu.getLatestLoginReader();
			String userId = reader.userId;
			String userPassword = reader.userPwd;
			
			ByteBuffer byteBuffer = new ByteBuffer(55);
			byteBuffer.addBodyStringValue(IdDataUtil.AndroidId, 36);
			if(userId != null && userPassword != null){
				byteBuffer.addBodyStringValue(userId, 64);
				byteBuffer.addBodyStringValue(MD5.getMD5Encode(userPassword),32);
			}else{
				byteBuffer.addBodyStringValue("", 64);
				byteBuffer.addBodyStringValue("", 32);
			}
			byteBuffer.addBodyIntegerValue(92400, 4);
			byteBuffer.addBodyIntegerValue(1035, 4);
			byteBuffer.addBodyIntegerValue(0, 4);
			
			SocketHandler socketHandler = new SocketHandler();
			ByteData byteData = socketHandler.sendByteArray(byteBuffer.toByteArray());

			// As in doAction, a missing reply returns null.
			if (byteData == null) {
				return null;
			}

			int totalLength = 0;
			int returnLength = 0;

			returnLength = byteData.getInteger(totalLength, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnLength is  = " + returnLength);
			int returnNum = byteData.getInteger(totalLength+=4, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnNum is = " + returnNum);
			int returnFlush = byteData.getInteger(totalLength+=4, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnFlush is = " + returnFlush);

			actionResult.returnCode = byteData.getInteger(48, 4);
			MyLog.d("MyLog", "HomeDataTotalAction actionResult.returnCode is = " + actionResult.returnCode);
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}

			totalLength = 52;
			int mes_count = byteData.getInteger(totalLength, 4);
			MyLog.d("MyLog", "mes_count = " + mes_count);
			totalLength += 4;

			int lanmu_id = 0;
			String lanmu_name;
			String lanmu_title;
			int lanmu_type;
			int lanmu_status;
			int lanmu_picId = 0;

			for (int i = 0; i < mes_count; i++) {
				lanmu_id = byteData.getInteger(totalLength, 4);
				totalLength += 4;
				MyLog.d("MyLog", "lanmu = " + lanmu_id);

				lanmu_name = byteData.getString(totalLength, 64);
				totalLength += 64;
				MyLog.d("MyLog", "lanmu_name = " + lanmu_name);

				lanmu_title = byteData.getString(totalLength, 256);
				totalLength += 256;
				MyLog.d("MyLog", "lanmu_title = " + lanmu_title);

				lanmu_type = byteData.getInteger(totalLength, 4);
				totalLength += 4;
				MyLog.d("MyLog", "lanmu_type = " + lanmu_type);

				lanmu_status = byteData.getInteger(totalLength, 4);
				totalLength += 4;
				MyLog.d("MyLog", "lanmu_status = " + lanmu_status);

				lanmu_picId = byteData.getInteger(totalLength, 4);
				totalLength += 4;
				MyLog.d("MyLog", "lanmu_picId = " + lanmu_picId);
				
				// Here type 0 is selected, the opposite of the type-1 filter in doAction.
				if (lanmu_type == 0) {
					newList.add(lanmu_id);
				}
			}
			   
			if(newList != null){
				//下载图片
				NewsAction zta = new NewsAction(getContext());
				Bundle bd = new Bundle();
				bd.putString(HomeDataTotalAction.KEY_USER_ID, userId);
				bd.putString(HomeDataTotalAction.KEY_USER_PASSWORD, userPassword);
				// NewsAction receives newList under the same "booktype" key that doAction uses for
				// its id list.
				bd.putIntegerArrayList("booktype", newList);
				ActionResult actionResult = zta.doAction(bd);
				// A NewsAction failure is only logged; the returned actionResult keeps the
				// server's code of 0.
				if (actionResult.returnCode != 0) {
					MyLog.e(HomeDataTotalAction.class.getName(),"下载图片失败 "+actionResult.returnMessage);
				}
			}
		} catch (Exception e) {		
			actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("HomeDataTotalAction", "登录出错", e);
		}

		return actionResult;
	}
	
	/**
	 * The bundle must not be null; a missing "_ID" reads as 0 from Bundle.getInt. The id is sent
	 * where the other methods send 1035.
	 */
	public ActionResult doSZhuanTiNewsAction(Bundle bundle) {
		try {
			Reader reader = sdu.getLatestLoginReader();
			String userId = reader.userId;
			String userPassword = reader.userPwd;
			int ID = bundle.getInt("_ID");

			ByteBuffer byteBuffer = new ByteBuffer(55);
			byteBuffer.addBodyStringValue(IdDataUtil.AndroidId, 36);
			if(userId != null && userPassword != null){
				byteBuffer.addBodyStringValue(userId, 64);
				byteBuffer.addBodyStringValue(MD5.getMD5Encode(userPassword),32);
			}else{
				byteBuffer.addBodyStringValue("", 64);
				byteBuffer.addBodyStringValue("", 32);
			}
			byteBuffer.addBodyIntegerValue(92400, 4);
			byteBuffer.addBodyIntegerValue(ID, 4);
			byteBuffer.addBodyIntegerValue(0, 4);
			
			SocketHandler socketHandler = new SocketHandler();
			ByteData byteData = socketHandler.sendByteArray(byteBuffer.toByteArray());

			if (byteData == null) {
				return null;
			}

			int totalLength = 0;
			int returnLength = 0;

			returnLength = byteData.getInteger(totalLength, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnLength is  = " + returnLength);
			int returnNum = byteData.getInteger(totalLength+=4, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnNum is = " + returnNum);
			int returnFlush = byteData.getInteger(totalLength+=4, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnFlush is = " + returnFlush);
			
			actionResult.returnCode = byteData.getInteger(48, 4);
			MyLog.d("MyLog", "HomeDataTotalAction actionResult.returnCode is = " + actionResult.returnCode);
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
			}

			totalLength = 52;
			int mes_count = byteData.getInteger(totalLength, 4);
			MyLog.d("MyLog", "mes_count = " + mes_count);
			totalLength += 4;

			int lanmu_id = 0;
			String lanmu_name;
			String lanmu_title;
			int lanmu_type;
			int lanmu_status;
			int lanmu_picId = 0;

			for (int i = 0; i < mes_count; i++) {
				lanmu_id = byteData.getInteger(totalLength, 4);
				totalLength += 4;
				MyLog.d("MyLog", "lanmu = " + lanmu_id);

				lanmu_name = byteData.getString(totalLength, 64);
				totalLength += 64;
				MyLog.d("MyLog", "lanmu_name = " + lanmu_name);

				lanmu_title = byteData.getString(totalLength, 256);
				totalLength += 256;
				MyLog.d("MyLog", "lanmu_title = " + lanmu_title);

				lanmu_type = byteData.getInteger(totalLength, 4);
				totalLength += 4;
				MyLog.d("MyLog", "lanmu_type = " + lanmu_type);

				lanmu_status = byteData.getInteger(totalLength, 4);
				totalLength += 4;
				MyLog.d("MyLog", "lanmu_status = " + lanmu_status);

				lanmu_picId = byteData.getInteger(totalLength, 4);
				totalLength += 4;
				MyLog.d("MyLog", "lanmu_picId = " + lanmu_picId);
				
				// The loop stops at the first record with type 0 and status 0: its id goes to
				// PosterImageAction as "moduleID" with the request id as "_ID", and the method
				// returns at once, so at most one download runs per call.
				if (lanmu_type == 0 && lanmu_status == 0) {
					//下载图片
					PosterImageAction zta = new PosterImageAction(getContext());
					Bundle bd = new Bundle();
					bd.putInt("moduleID", lanmu_id);
					bd.putInt("_ID", ID);

					ActionResult imageResult = zta.doZhuanTiAction(bd);
					// The image result is kept separate from actionResult, so a download failure
					// is only logged, and the returned code stays 0.
					if (imageResult.returnCode != 0) {
						MyLog.e(PosterImageAction.class.getName(),"专题下载轮转图片失败 "+imageResult.returnMessage);
					}
					return actionResult;
				}
			}
		} catch (Exception e) {		
			actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("HomeDataTotalAction", "登录出错", e);
		}

		// Reached when no record matches or after an exception; without a match the result still
		// carries code 0 from the server.
		return actionResult;
	}
}
