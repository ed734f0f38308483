/*
 * Holds one note button's tap area, inclusive on all four edges so a tap exactly on the border
 * counts as a hit.
 */
package com.zalvanor.android.epubreader;

/**
 * 页面上的一个注释按钮：所在区域和注释文字
 */
public class HrefElem {
	public float fromX;
	public float fromY;
	public float toX;
	public float toY;
	public float charWidth;
	public String noteStr;

	/** 点击位置是否落在注释按钮上 */
	public boolean isOnClick(float x, float y) {
		return x >= fromX && x <= toX && y >= fromY && y <= toY;
	}
}
