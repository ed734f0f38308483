/*
 * Holds one action's outcome. returnCode starts at -1 and actions set it to 0 on success;
 * returnMessage carries error text, and the other fields carry returned data.
 */
package com.zalvanor.android.adc32;

import android.os.Bundle;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 联网调用接口返回结果
 */
public class ActionResult implements Serializable {
	/**
	 * 序列化
	 */
	private static final long serialVersionUID = 1L;
	public int returnCode = -1;// 返回编码
	public String returnMessage = "";// 返回消息
	public Bundle result = new Bundle();// 返回数据
	public List<Map<String, Object>> ActionData;//返回数据

	//是否还有（用于查询电子书）
	public boolean stillHava = false;
}
