/*
 * Keeps PageElem entries keyed by page id in two parallel lists, whose shared index links an id to
 * its page. Unlike ElemsTable, adding an id already present is ignored, so the first entry wins.
 */
package com.zalvanor.android.ebook55;

import java.util.ArrayList;
import java.util.List;

public class HPageTable {

	private List<Integer> listId = new ArrayList<Integer>();
	private List<PageElem> listPageElem = new ArrayList<PageElem>();

	public void clear() {
		listId.clear();
		listPageElem.clear();
	}

	public int getCount()
	{
		return listId.size();
	}
	
	public boolean containsPage(int pageId) {
		return listId.contains(pageId);
	}

	public void addPage(int pageId, PageElem elem) {
		if (!listId.contains(pageId)) {
			listId.add(pageId);
			listPageElem.add(elem);
		}
	}

	public PageElem getPage(int pageId) {
		int idx = listId.indexOf(pageId);
		return ((idx > -1) ? listPageElem.get(idx) : null);
	}

	public PageElem getPageElemAtIndex(int index) {
		// Both branches index directly, so a negative or out-of-range index throws
		// IndexOutOfBoundsException rather than returning null.
		return ((index > -1) ? listPageElem.get(index) : listPageElem.get(index));
	}
}
