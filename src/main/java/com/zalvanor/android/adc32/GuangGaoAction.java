/*
 * Requests advertisement records from the server and stores them locally. doAction takes the
 * latest logged-in reader and the config properties and calls downloadGuangGao with publisher id
 * 0. Any exception becomes returnCode -1 with its message, and the database is closed on both
 * paths. downloadGuangGao builds a fixed-width request and sends it through SocketHandler, then
 * walks the reply record by record, inserting each record into T_GuangGao and running
 * GuangGaoImageAction to fetch that record's image.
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
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.Properties;

public class GuangGaoAction extends ADCAction {
	
	public static final String KEY_PUBLISHER_ID = "publisherId";

	public GuangGaoAction(Context context) {
		super(context);
	}

	/**
	 * 请求参数：用户ID，登录密码，读者版本号，屏幕宽度，屏幕高度，广告最大版本号
	 */
	public ActionResult doAction(Bundle bundle) {
		DBFactory dbFactory = getDBFactory();
		try{
			Reader reader = sdu.getLatestLoginReader();
			Properties propConfig = sdu.loadConfig();
			
			// The publisher id is fixed at 0 and sent as the last request field.
			int publisherId = 0;
			
			downloadGuangGao(reader, dbFactory, publisherId, propConfig);
			
			
			dbFactory.close();
		}catch (Exception e) {
			dbFactory.close();
			actionResult.returnCode = -1;
			// String.valueOf turns a null message into the text "null".
			actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("GuangGaoAction", "下载广告出错", e);
		}
		return actionResult;
	}

	/**
	 * 下载广告
	 * @param reader
	 * @param dbFactory
	 * @param publisherId
	 * @param propConfig
	 * @throws Exception
	 */
	private void downloadGuangGao(Reader reader, DBFactory dbFactory, int publisherId, Properties propConfig) throws Exception {
		// Fields are appended in order with fixed widths, and that order and width form the
		// request layout the server parses.
		ByteBuffer req = new ByteBuffer(32);
		req.addBodyStringValue(IdDataUtil.AndroidId,36);
		req.addBodyStringValue(reader.userId, 64);
		// The password is sent as its MD5 hash in a 32-character field.
		req.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
		req.addBodyIntegerValue(92400, 4);//读者版本
		
        int screenwidth = Integer.parseInt(propConfig.getProperty("screenWidth"));

        int screenHeight = Integer.parseInt(propConfig.getProperty("screenHeight"));
		// The smaller dimension always goes first, so 1280x720 and 720x1280 both send 720 then
		// 1280.
		if(screenwidth < screenHeight){
			req.addBodyIntegerValue(screenwidth, 4);
			req.addBodyIntegerValue(screenHeight, 4);
		}else{
			req.addBodyIntegerValue(screenHeight, 4);
			req.addBodyIntegerValue(screenwidth, 4);
		}
		// The highest stored version is sent, cast to int, along with the request.
		long maxVersion = dbFactory.getMaxValue("T_GuangGao", "_Version");
		req.addBodyIntegerValue((int)maxVersion, 4);
		req.addBodyIntegerValue(publisherId, 4);
		
		SocketHandler sh = new SocketHandler();
		ByteData data = sh.sendByteArray(req.toByteArray());
		
		// The reply holds the return code at byte 48 and the record count at byte 52; a non-zero
		// code throws with the server's message, which doAction catches.
		actionResult.returnCode = data.getInteger(48, 4);
		if(actionResult.returnCode != 0){
			throw new Exception(SocketHandler.getResultMessage(actionResult.returnCode));
		}
		int _guanggaoCount = data.getInteger(52, 4);
		MyLog.d(GuangGaoAction.class.getSimpleName(), "广告数量=" + _guanggaoCount);
		// Each record has 75 bytes of fixed fields followed by the URL; a first record with a
		// 20-byte URL spans bytes 56 to 150, so the next one starts at 151.
		int tempStartIndex = 56;
		for(int i=0; i<_guanggaoCount; i++){
			// 逐条解析广告记录
			int _id = data.getInteger(tempStartIndex, 4);
			tempStartIndex+=4;
			int _type = data.getInteger(tempStartIndex, 1);
			tempStartIndex+=1;
			int _version = data.getInteger(tempStartIndex, 4);
			tempStartIndex+=4;
			int _guanggaoLevel = data.getInteger(tempStartIndex, 4);
			tempStartIndex+=4;
			int _taskType = data.getInteger(tempStartIndex, 4);
			tempStartIndex+=4;
			int _issuedType = data.getInteger(tempStartIndex, 4);
			tempStartIndex+=4;
			int _bookTypeFlag = data.getInteger(tempStartIndex, 4);
			tempStartIndex+=4;
			int _bookPublisherId = data.getInteger(tempStartIndex, 4);
			tempStartIndex+=4;
			int _bookClassId = data.getInteger(tempStartIndex, 4);
			tempStartIndex+=4;
			int _ebookId = data.getInteger(tempStartIndex, 4);
			tempStartIndex+=4;
			String _startTime = data.getString(tempStartIndex, 15);
			tempStartIndex+=15;
			String _endTime = data.getString(tempStartIndex, 15);
			tempStartIndex+=15;
			int _urlLength = data.getInteger(tempStartIndex, 4);
			tempStartIndex+=4;
			String _url = data.getString(tempStartIndex, _urlLength);
			tempStartIndex+=_urlLength;
			
			ContentValues cv = new ContentValues();
			cv.put("_ID", _id);
			cv.put("_Type", _type);
			cv.put("_Version", _version);
			cv.put("_GuanggaoLevel", _guanggaoLevel);
			cv.put("_TaskType", _taskType);
			cv.put("_IssuedType", _issuedType);
			cv.put("_BookTypeFlag", _bookTypeFlag);
			cv.put("_BookPublisherId", _bookPublisherId);
			cv.put("_BookClassId", _bookClassId);
			cv.put("_EbookId", _ebookId);
			cv.put("_StartTime", _startTime);
			cv.put("_EndTime", _endTime);
			cv.put("_URL", _url);
			dbFactory.insert("T_GuangGao", null, cv);
			
			//下载广告图片
			GuangGaoImageAction action = new GuangGaoImageAction(getContext());
			Bundle reqImage = new Bundle();
			reqImage.putInt(GuangGaoImageAction.KEY_GUANGGAO_ID, _id);
			reqImage.putString(GuangGaoImageAction.KEY_PATH, 
					SDCardUtil.APP_FORDER_PATH + "/temp/img_guanggao/" + _id);
			
			ActionResult imageResult = action.doAction(reqImage);
			if(imageResult.returnCode != 0){
				MyLog.e(GuangGaoAction.class.getName(), "下载图片失败 " + imageResult.returnMessage);
			}
		}
	}
}
