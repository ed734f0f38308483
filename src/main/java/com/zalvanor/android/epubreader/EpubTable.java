/*
 * Collects a book's content as four independent string lists: titles, HTML bodies, image paths and
 * hrefs. size and getHtml look only at the HTML list, and image paths are stored without
 * duplicates.
 */
package com.zalvanor.android.epubreader;

import com.mivizo.android.common.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 所有保存的Html txt信息
 */
public class EpubTable {
	public List<String> listTitle = new ArrayList<String>();
	public List<String> listHtml = new ArrayList<String>();
	public List<String> listImgPath = new ArrayList<String>();
	public List<String> listHref = new ArrayList<String>();

	public EpubTable() {

	}

	public void clear() {
		listTitle.clear();
		listHtml.clear();
		listImgPath.clear();
		listHref.clear();
	}

	public void addImgPath(String path) {
		if (!listImgPath.contains(path)) {
			listImgPath.add(path);
		}
	}

	public String getImageAbsolutePath(String fileName) {
		String temp = null;
		for (int i = 0; i < listImgPath.size(); i++) {
			// This is a substring match, and the loop does not stop at the first hit, so when
			// several paths contain fileName the last one wins; if none matches, it returns null.
			if (listImgPath.get(i).indexOf(fileName) > -1) {
				temp = listImgPath.get(i) ;
			}
		}
		return temp;
	}

	public void addTitle(String title) {
		MyLog.i("epublib", "title = "+title);
		listTitle.add(title);

	}

	public int size() {
		return listHtml.size();
	}

	public void setHtml(String html) {
		listHtml.add(html);
	}

	public String getHtml(int index) {
		String html = null;
		// An index outside the list yields null instead of throwing.
		if (index > -1 && index < listHtml.size()) {
			html = listHtml.get(index);
		}
		return html;
	}

	public List<String> getListTitle() {
		return listTitle;
	}
}
