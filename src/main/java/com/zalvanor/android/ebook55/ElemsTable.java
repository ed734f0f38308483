/*
 * Keeps element maps keyed by integer id in two parallel lists, where an id's index in the first
 * list locates its map in the second. Every lookup scans the id list linearly, and both lists must
 * always change together to stay aligned.
 */
package com.zalvanor.android.ebook55;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ElemsTable {
	
	private List<Integer> listElemId = new ArrayList<Integer>();
	private List<HashMap<String, Object>> listHashMap = new ArrayList<HashMap<String, Object>>();
	
	public void clear()
	{
		listElemId.clear();
		listHashMap.clear();
	}
	
	public boolean containsElem(int elemId)
	{
		return listElemId.contains(elemId);
	}
	
	public void addElem(int elemId, HashMap<String, Object> elem)
	{
		// Re-adding a known id replaces its map at the same index, so ids stay unique and
		// insertion order is kept.
		if (listElemId.contains(elemId))
		{
			int idx = listElemId.indexOf(elemId);
			listHashMap.set(idx, elem);
		}
		else
		{
			listElemId.add(elemId);
			listHashMap.add(elem);
		}
	}
	
	public HashMap<String, Object> getElem(int elemId)
	{
		int idx = listElemId.indexOf(elemId);
		return ( (idx > -1) ? listHashMap.get(idx) : null);
	}
	
	/**
	 * Returns the live list; changing it alone breaks the pairing with the map list.
	 */
	public List<Integer> getListElemId()
	{
		return listElemId;
	}
	
	public List<HashMap<String, Object>> getListHashMap()
	{
		return listHashMap;
	}
}
