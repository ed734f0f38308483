/*
 * Keeps video resource entries keyed by data id. Adding an existing id replaces it, getResData
 * gives null when nothing is stored, and callers of getResMap share the same map.
 */
package com.zalvanor.android.ebook55;

import java.util.HashMap;
import java.util.Map;

public class ResVideoTable
{
	private Map<Integer, ResData> map = new HashMap<Integer, ResData>();

	public Map<Integer, ResData> getResMap()
	{
		return map;
	}

	public void clear()
	{
		map.clear();
	}

	public boolean containsResData(int key)
	{
		return map.containsKey(key);
	}

	public void addResData(int dataId, ResData resData)
	{
		map.put(dataId, resData);
	}

	public ResData getResData(int dataId)
	{
		return map.get(dataId);
	}
}
