/*
 * Lazily created singleton holding the selected word, book name and ebook id that the popup reads.
 */
package com.zalvanor.android.epubreader.getword;

public class GetWord {
	
	public String mSelectWord = "";
	public String mBookName = "";
	public String mEbookId = "";

	static GetWord mGetWord;
	
	public static GetWord getInstance(){
		if(mGetWord ==null){
			mGetWord = new GetWord();
		}
		return mGetWord;
	}
}
