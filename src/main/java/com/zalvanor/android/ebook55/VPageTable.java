/*
 * Ordered page table. listId and listPageElem are parallel lists kept in step, so a page's id and
 * its element share one index in insertion order. Lookups by id scan the id list.
 */
package com.zalvanor.android.ebook55;

import java.util.ArrayList;
import java.util.List;

public class VPageTable {
	private List<Integer> listId = new ArrayList<Integer>();
	private List<PageElem> listPageElem = new ArrayList<PageElem>();
	
	public void clear(){
		listId.clear();
		listPageElem.clear();
	}
	public int getCount(){
		return listId.size();
	}
	public boolean containsPage(int pageId){
		return listId.contains(pageId);
	}
	public void addPage(int pageId, PageElem page){
		// A repeated id is ignored, so the first page added for that id stays.
		if(!listId.contains(pageId)){
			listId.add(pageId);
			listPageElem.add(page);
		}
	}
	public PageElem getPage(int pageId){
		
		int index = listId.indexOf(pageId);
		if(index > -1){
			return listPageElem.get(index);
		}else{
			// An unknown id gives null.
			return null;
		}
	}
	public PageElem getPageElemAtIndex(int index){
		// The index is the insertion position; any value outside 0 to getCount()-1 makes ArrayList
		// throw.
		return (index > -1) ? listPageElem.get(index) : listPageElem.get(index);
	}
}
