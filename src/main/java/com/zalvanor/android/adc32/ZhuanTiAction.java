/*
 * Fetches the topic column list from the server and stores it locally. doAction sends a request
 * with operation 1108 and sub-type 2, checks the reply code, and deletes every T_Module row marked
 * with specialId. It then reads each fixed-size column record, inserts type-2 columns into
 * T_Module under that mark, and runs ImageAction for each column's picture. Any failure is logged
 * and its message kept in returnMessage.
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

/**
 * specialId serves as both the _ModuleMark of stored topic rows and the keyId passed to
 * ImageAction, so one value links the rows to their pictures.
 */
public class ZhuanTiAction extends ADCAction {	
	//专题标识与模块键值id保存一样的
	private int specialId=5493;
	public ZhuanTiAction(Context context) {
		super(context);
	}

	@Override
	public ActionResult doAction(Bundle args){
		//数据库工厂类
		DBFactory dbFactory = getDBFactory();
		// The request buffer is built before the try block. A missing reader throws inside the try
		// and is reported through returnMessage.
		ByteBuffer bb = new ByteBuffer(55);
		ArrayList<Integer> newList=new ArrayList<Integer>();
		try {
			Reader reader = sdu.getLatestLoginReader();
			//1.设置请求参数
			//1.1设置AndroidId(36)
			bb.addBodyStringValue(IdDataUtil.AndroidId, 36);
			//1.2设置reader的id(64)
			bb.addBodyStringValue(reader.userId, 64);
			//1.3获取密码md5
			bb.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			//1.4设置图书馆Id(4)
			bb.addBodyIntegerValue(92400, 4);
			//1.5设置操作类型
			bb.addBodyIntegerValue(1108, 4);
			//1.6设置getModules_Type=2,表示获取专题
			bb.addBodyIntegerValue(2, 4);

			//2.访问服务端获取数据
			SocketHandler sh = new SocketHandler();
			ByteData bd = sh.sendByteArray(bb.toByteArray());

			// A null reply returns actionResult unchanged and leaves the existing T_Module rows in
			// place.
			if(bd == null){
				return actionResult;
			}
			// Header fields at offsets 0, 4 and 8 are only logged. The code at offset 48 decides
			// success.
			int returnLength = bd.getInteger(0, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnLength is  = " + returnLength);
			int returnNum = bd.getInteger(4, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnNum is = " + returnNum);
			int returnFlush = bd.getInteger(8, 4);
			MyLog.d("MyLog", "HomeDataTotalAction returnFlush is = " + returnFlush);
			int returnCode = bd.getInteger(48, 4);
			MyLog.d("MyLog", "HomeDataTotalAction actionResult.returnCode is = " + returnCode);

			if (returnCode != 0)// 判断是否成功获取数据
				throw new Exception(SocketHandler.getResultMessage(returnCode));

			//====================准备工作完，开始返回值解析=========================
			//==解析返回值栏目总数
			int mes_count=bd.getInteger(52, 4);
			MyLog.d("MyLog", "mes_count = " + mes_count);

			//解析具体名称
			int tempIndex=56;	
			//删除相关专题
			String sqlDel2="delete from T_Module where _ModuleMark="+specialId;
			// Old topic rows are deleted only after a zero code, so a failed request keeps the
			// previous list. Because deletion happens before parsing, an exception partway through
			// the loop leaves only the rows inserted so far.
			dbFactory.executeUpdate(sqlDel2);
			//循环
			for(int i=0;i<mes_count;i++){
				//1.栏目键值
				int lanmu=bd.getInteger(tempIndex, 4);
				// Each record is 4+64+256+4+4+4 = 336 bytes, starting at offset 56, so record i
				// begins at 56+336*i; the third record (i=2) starts at 728.
				tempIndex+=4;
				MyLog.d("MyLog", "lanmu = " + lanmu);

				//2.栏目名称
				String lanmu_name=bd.getString(tempIndex, 64);
				tempIndex+=64;
				MyLog.d("MyLog", "lanmu_name = " + lanmu_name);

				//3.栏目标题
				String lanmu_title=bd.getString(tempIndex, 256);
				tempIndex+=256;
				MyLog.d("MyLog", "lanmu_title = " + lanmu_title);

				//4.栏目对应类型
				int lanmu_type=bd.getInteger(tempIndex, 4);
				tempIndex+=4;
				MyLog.d("MyLog", "lanmu_type = " + lanmu_type);

				//5.栏目状态
				int lanmu_status=bd.getInteger(tempIndex, 4);
				tempIndex+=4;
				MyLog.d("MyLog", "lanmu_status = " + lanmu_status);
				
				//6.栏目对应的图片id
				int lanmu_picId=bd.getInteger(tempIndex, 4);
				tempIndex+=4;
				MyLog.d("MyLog", "lanmu_picId = " + lanmu_picId);
				
				// Only type 2 is saved as a topic, and type-0 ids are collected in newList.
				// Records of other types are not stored, but their pictures are still downloaded.
				if(lanmu_type==2){
					//保存相应的专题栏目=======================================
					ContentValues cv = new ContentValues();
					cv.put("_ID", lanmu);
					cv.put("_ModuleName", lanmu_name);
					cv.put("_ModuleTitle", lanmu_title);
					cv.put("_ModuleType", lanmu_type);
					cv.put("_ModuleStatus", lanmu_status);
					cv.put("_ModulePicID", lanmu_picId);
					cv.put("_ModuleMark", specialId);
					dbFactory.insert("T_Module", null, cv);	
				}
				else if(lanmu_type==0){
					//记录电子书栏目
					newList.add(lanmu);
				}								
				//保存栏目对应的图片====================================================		 
				ImageAction imageDownload = new ImageAction(getContext());
				// A picture is requested for every record under keyId specialId. A non-zero result
				// is logged and the loop continues.
				Bundle bu=new Bundle();
				bu.putInt("keyId",specialId);
				bu.putInt("PicId",lanmu_picId);
				ActionResult imageResult = imageDownload.doAction(bu);
				if (imageResult.returnCode != 0) {
					MyLog.e(ZhuanTiAction.class.getName(), "下载图片失败 " + imageResult.returnMessage);
				}
			}	
			dbFactory.close();
		}catch (Exception e) {
			dbFactory.close();
			actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("ZhuanTiAction", "专题出错", e);
		}	
		return actionResult;
	}
}
