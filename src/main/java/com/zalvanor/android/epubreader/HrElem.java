/*
 * Holds only the vertical position y of a horizontal rule.
 */
package com.zalvanor.android.epubreader;

public class HrElem {

	public float y;

	public HrElem() {
	}

}
