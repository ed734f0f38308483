/*
 * Orders WordArea objects by end position, row first: smaller mEndY sorts earlier, equal mEndY
 * falls back to smaller mEndX, and identical ends compare as 0.
 */
package com.zalvanor.android.epubreader.getword;

import java.util.Comparator;

public class ComparatorWordArea implements Comparator {
	public int compare(Object arg0, Object arg1) {
		int flag = 0;
		WordArea p1 = (WordArea)arg0;
		WordArea p2 = (WordArea)arg1;

		if(p2.mEndY > p1.mEndY) {
			flag = -1;
		} else if(p2.mEndY == p1.mEndY) {
			if(p2.mEndX > p1.mEndX) {
				flag = -1;
			} else if(p2.mEndX < p1.mEndX) {
				flag = 1;
			} else {
				flag = 0;
			}
		} else {
		    flag = 1;
		}
		return flag;
	}
}
