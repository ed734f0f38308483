package com.zalvanor.android.epubreader.getword;

import android.os.Environment;

import com.mivizo.android.common.MyLog;

import java.util.ArrayList;

import org.vimgadgets.linebreak.LineBreaker;

/**
 * Splits text into WordArea pieces at whitespace and at positions the line breaker allows.
 */
public class LBWord extends Word {
	String pathString = Environment.getExternalStorageDirectory()+"/bug.txt";
	public String content = "";
	
	LineBreaker myLineBreaker = new LineBreaker("");
	//源数据
	private ArrayList<Word> listWords = new ArrayList<Word>();
	private final static int NO_SPACE = 0;
	private final static int HAVE_SPACE = 1;
	
	private int MAX_LENGTH = 0;
	public LBWord(){
		content = "查了一下资料，应该是当前操作数据库的进程没有获得数据库的锁，导致没有权限进行操作。实际上" +
		"可能也确实是这个原因。因为经过测试，A1是一个进程，A2通过AIDL进入到A1程序中，虽然是一个程序的代码，但是却是另外一个进程了（注意，是进程，不是线程）。";
		
		
		// The no-argument constructor always splits this fixed sample text.
		MAX_LENGTH = content.length();

		char[] data = new char[MAX_LENGTH];
		content.getChars(0, content.length(), data, 0);
		MyLog.d("", "===content:"+content);
		int offset = 0;
		int length = data.length;
		initContentData(data, offset, length);
	}
	
	public LBWord(char[] data, int offset, int length) {
		super(data, offset, length);
	}

	/*
	 * @param index Index any word in listWords
	 * @return Word
	 */
	public Word getIndexWord(int index){
		if(index<0 || index >= listWords.size())
			return null;
		return listWords.get(index);
	}
	
	public ArrayList<Word> getListWord(){
		return listWords;
	}
	
	/**
	 * Splits the characters into words at spaces and allowed line breaks.
	 */
	public void initContentData(char[] data, int offset, int length) {
		// Holds one break code per character, filled by the line breaker; code 2 at pos-1 blocks a
		// split before pos.
		byte[] breaks = new byte[data.length];
		char lastChar = 0;
		char curChar = 0;
		int curCharType = NO_SPACE;// current word type
		int s = 0;// location of the first char of the current word
		int pos = 0;
		myLineBreaker.setLineBreaks(data, offset, length, breaks);
		for ( ; pos<length; ++pos) {
			lastChar = curChar;
			curChar = data[pos];
			
			if(Character.isSpace(curChar)){
				if(pos>0 && curCharType == NO_SPACE){
					// The string built here is thrown away; whitespace is never stored as a word.
					new String(data, offset + s, pos-s);
				}
				curCharType = HAVE_SPACE;
				continue;
			}
			
			switch(curCharType){
			case NO_SPACE:
					if(pos>0
							&&breaks[pos-1]!=2){
						// A hyphen keeps the following character in the same word even where a
						// break is allowed.
						if(lastChar != '-'){
							if(pos!=s){//按照顺序把符号加入
								WordArea word = new WordArea(data, offset + s, pos-s);
								listWords.add(word);
								s = pos;
							}
						}
					}
				break;
		
			case HAVE_SPACE:
				// The first non-space after a run of spaces starts a new word; that word runs from
				// s and includes the spaces. For "ab cd", this gives "ab " and "cd".
				WordArea word = new WordArea(data, offset + s, pos-s);
				listWords.add(word);
				s = pos;
				break;
			}// switch
			curCharType = NO_SPACE;
		}// for
		
		// Trailing text is flushed as a last word; a trailing run of whitespace stays with that word.
		switch(curCharType){
		case NO_SPACE:
		case HAVE_SPACE:
			WordArea word = new WordArea(data, offset + s, length-s);
			listWords.add(word);
			break;
		} 
	}
}
