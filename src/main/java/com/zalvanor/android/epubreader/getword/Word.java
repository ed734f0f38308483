package com.zalvanor.android.epubreader.getword;

/**
 * 字符数组中的一段文字：data 为字符，从 start 起共 length 个
 */
public class Word {
	public char[] data;
	public int start;
	public int length;

	public Word() {
	}

	/**
	 * The caller's array is shared, not copied. The text is data[start] to data[start + length -
	 * 1].
	 */
	public Word(char[] data, int start, int length) {
		this.data = data;
		this.start = start;
		this.length = length;
	}
}
