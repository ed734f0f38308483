/*
 * Downloads a poster image from a socket server in packets and appends each packet to a file under
 * the app folder's img_guanggao directory, named by picture id. doAction calls downloadPackage
 * repeatedly until the server's flag is 1. currentPackageIndex is shared between calls and carries
 * the packet index the server returned into the next request. Any exception sets return code -1
 * and deletes the partial file.
 */
package com.zalvanor.android.adc32;

import android.content.Context;
import android.os.Bundle;

import com.mivizo.android.common.IdDataUtil;
import com.mivizo.android.common.MD5;
import com.mivizo.android.common.MyLog;
import com.mivizo.android.common.SocketHandler;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 分包下载海报图片
 */

public class PosterImageDownAction extends ADCAction {
	public static final String KEY_PIC_ID = "PicId";

	/**
	 * Starts at 0 and is overwritten with the index from each response. It is kept across doAction
	 * calls on the same instance.
	 */
	private int currentPackageIndex = 0;

	public PosterImageDownAction(Context context) {
		super(context);
	}

	/**
	 * 下载海报图片
	 */
	@Override
	public ActionResult doAction(Bundle args) {
		File file = null;
		try {
			Reader reader = sdu.getLatestLoginReader();
			int picId = args.getInt(KEY_PIC_ID);
			MyLog.d("MyLog", "ddddddddd图片ID："+picId);

			String cfp;
			cfp = SDCardUtil.APP_FORDER_PATH+"/img_guanggao/"+picId;
			file = new File(cfp);

			// An existing file counts as already downloaded, so no request is sent.
			if (!file.exists()) {
				int flag;
				do {
					// 下载数据包传递用户信息和picId
					flag = downloadPackage(reader.userId, reader.userPwd, picId);
				} while (flag != 1);

				if (flag == 0) {
					file.delete();
				}
			}
		} catch (Exception e) {
			actionResult.returnCode = -1;
			actionResult.returnMessage = String.valueOf(e.getMessage());
			MyLog.e("ZhuantiImageAction", "下载专题图片出错", e);
			if (file != null)
				file.delete();
		}
		return actionResult;
	}

	/**
	 * 下载一个数据包并追加写入图片文件
	 * 
	 * @return 服务器返回的下载标志，1 时停止下载
	 * @throws Exception
	 */
	private int downloadPackage(String userId, String userPwd, int picId) throws Exception {
		RandomAccessFile raf = null;
		try {
			// 用户认证包
			ByteBuffer req = new ByteBuffer(53);
			req.addBodyStringValue(IdDataUtil.AndroidId, 36);
			req.addBodyStringValue(userId, 64);
			req.addBodyStringValue(MD5.getMD5Encode(userPwd), 32);
			req.addBodyIntegerValue(92400, 4);
			req.addBodyIntegerValue(picId, 4);
			// Sends the index last returned by the server, so the server can pick the next packet.
			req.addBodyIntegerValue(currentPackageIndex, 4);

			SocketHandler sh = new SocketHandler();
			ByteData data = sh.sendByteArray(req.toByteArray());
			actionResult.returnCode = data.getInteger(48, 4);
			// A non-zero code becomes an exception, which doAction turns into -1 and a deleted
			// file.
			if (actionResult.returnCode != 0) {
				throw new Exception(SocketHandler
						.getResultMessage(actionResult.returnCode));
			}
			// 下载文件程序

			int flag = data.getInteger(52, 4);

			// 下载包序
			currentPackageIndex = data.getInteger(56, 4);
			// 本包数据长度
			int bitLength = data.getInteger(60, 4);
			// 读byte数（长度：本包数据长度）
			ByteData bitByte = data.getByteData(64, bitLength);

			String cfp = SDCardUtil.APP_FORDER_PATH+"/img_guanggao/"+picId;
			raf = new RandomAccessFile(new File(cfp), "rw");
			// Seeking to the end appends packets in arrival order, so after a 1000-byte packet the
			// next one starts at offset 1000.
			raf.seek(raf.length());
			raf.write(bitByte.getByteArray());
			raf.close();

			return flag;
		} catch (Exception e) {
			// The file is closed before rethrowing, so the caller's delete works on a released
			// handle.
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e1) {

				}
			}
			throw e;
		}
	}
}
