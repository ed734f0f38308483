/*
 * A Word that also carries the screen coordinates of its start and end.
 */
package com.zalvanor.android.epubreader.getword;

public class WordArea extends Word {

	/*字符串中单词的位置*/
	public int mStartX;
	public int mStartY;
	public int mEndX;
	public int mEndY;
	
	public WordArea(char[] data, int offset, int length) {
		super(data, offset, length);
	}
	
	/**
	 * Takes the coordinates as startX, endX, startY, endY, in that order.
	 */
	public WordArea(char[] data, int offset, int length,int startx,int endx,int starty,int endy){
		this(data, offset, length);
		mStartX=startx;
		mStartY=starty;
		mEndX=endx;
		mEndY=endy;
	}

}
