/*
 * Sends a heartbeat request to the server and, based on the version numbers in the reply, decides
 * which local data to refresh. The request carries the device id, the latest logged-in reader's id
 * and MD5-hashed password, the screen size and the four client version bytes. The reply's status
 * code must be 0, after which version numbers are read from fixed offsets and compared with the
 * versions stored in the database. For categories ("DAXIAOLEI") and rotating images ("GUANGGAO"),
 * a newer server version runs the matching sync action, and the stored version is raised only if
 * that action returns code 0. For "JINGPIN", the version is raised directly.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;

import java.util.Map;
import java.util.Properties;

public class HeartbeatAction extends ADCAction {
	
	public HeartbeatAction(Context context) {
		super(context);
	}
	
	@Override
	public ActionResult doAction(Bundle bundle) {
		// The factory is closed both at the end of the try block and in the catch, so it is closed
		// whether the heartbeat succeeds or throws.
		DBFactory dbFactory = getDBFactory();
		try {
			Properties config = sdu.loadConfig();
			Reader reader = sdu.getLatestLoginReader();
			//当前版本
			Map<String, Integer> versionMap = dbFactory.getVersionMap();
			
			ByteBuffer byteBuffer = new ByteBuffer(18 + 135);
			byteBuffer.addBodyStringValue(IdDataUtil.AndroidId, 36);
			byteBuffer.addBodyStringValue(reader.userId, 64);
			byteBuffer.addBodyStringValue(MD5.getMD5Encode(reader.userPwd), 32);
			byteBuffer.addBodyIntegerValue(92400, 32);
			
			byteBuffer.addBodyIntegerValue(3, 4);
			
			//设备宽度和大小
			int width = Integer.parseInt(config.getProperty("screenWidth"));
			int height = Integer.parseInt(config.getProperty("screenHeight"));
			// The smaller side is always sent first, so orientation does not change the request:
			// 1080x1920 and 1920x1080 both send 1080, then 1920.
			if (width < height) {
				byteBuffer.addBodyIntegerValue(width, 4);
				byteBuffer.addBodyIntegerValue(height, 4);
			} else {
				byteBuffer.addBodyIntegerValue(height, 4);
				byteBuffer.addBodyIntegerValue(width, 4);
			}
			
			//client应用版本
			byteBuffer.addBodyIntegerValue(IdDataUtil.ClientVersion[0], 1);
			byteBuffer.addBodyIntegerValue(IdDataUtil.ClientVersion[1], 1);
			byteBuffer.addBodyIntegerValue(IdDataUtil.ClientVersion[2], 1);
			byteBuffer.addBodyIntegerValue(IdDataUtil.ClientVersion[3], 1);

			SocketHandler socketHandler = new SocketHandler();
			//接收的字节
			ByteData byteData = socketHandler.sendByteArray(byteBuffer.toByteArray());
			// Offset 48 of the reply holds the status code; a nonzero code becomes an exception
			// carrying SocketHandler's message, so no version is updated.
			int statusCode = byteData.getInteger(48, 4);
			if (statusCode != 0) {
				throw new Exception(SocketHandler.getResultMessage(statusCode));
			}
			
			// The six server versions are consecutive 4-byte integers at offsets 52, 56, 60, 64,
			// 68 and 72.
			int LanMuVersionNo = byteData.getInteger(52, 4);
			int lingGanVersionNo = byteData.getInteger(56, 4);
			int GuangGaoVersionNo = byteData.getInteger(60, 4);
			int DaXiaoLeiVersionNo = byteData.getInteger(64, 4);
			int ZhuanTiVersionNo = byteData.getInteger(68, 4);
			int ZhuanTiXiangXiVersionNo = byteData.getInteger(72, 4);
			
			// 以下更新大小类别
			{
				// The map value is auto-unboxed, so a missing key throws a NullPointerException
				// that the catch below turns into the result message.
				int versionNo = versionMap.get("DAXIAOLEI");
				if (DaXiaoLeiVersionNo > versionNo) {
					SyncDaXiaoLeiAction ggad = new SyncDaXiaoLeiAction(getContext());
					ActionResult actionResult = ggad.doAction(null);
					if (actionResult.returnCode != 0) {
						MyLog.e("HeartbeatAction", actionResult.returnMessage);
					} else {
						// The new version is stored only after a successful sync; after a failure
						// the old number stays, and the next heartbeat tries again.
						dbFactory.updateVersion("DAXIAOLEI", DaXiaoLeiVersionNo);
					}
				}
			}
			
			// 以下更新官编版块
			{
				int versionNo = versionMap.get("JINGPIN");
				if (LanMuVersionNo > versionNo) {
					dbFactory.updateVersion("JINGPIN", LanMuVersionNo);
				}
			}
			
			// 以下更新专题
			{
				versionMap.get("ZHUANTI").intValue();
			}
			
			// 以下更新轮转图片
			{
				int versionNo = versionMap.get("GUANGGAO");
				if (GuangGaoVersionNo > versionNo) {
					GuangGaoAction ggad = new GuangGaoAction(getContext());
					ActionResult actionResult = ggad.doAction(null);
					if (actionResult.returnCode != 0) {
						MyLog.e("HeartbeatAction", actionResult.returnMessage);
					} else {
						dbFactory.updateVersion("GUANGGAO", GuangGaoVersionNo);
					}
				}
			}
			
			//以下更新读者卡充值（现金）
			{
				versionMap.get("READER_CASH").intValue();
			}
			
			//以下更新读者卡充值（包月）
			{
				versionMap.get("READER_MONTH").intValue();
			}
						
			// The loaded config is written back unchanged by this method before the database is
			// closed.
			sdu.storeConfig(config);
			dbFactory.close();
		} catch (Exception e) {
			dbFactory.close();
			actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("HeartbeatAction", "心跳出错", e);
		}
		
		return actionResult;
	}

}
