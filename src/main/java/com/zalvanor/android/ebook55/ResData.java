/*
 * Public fields describing one resource entry, as stored in the resource tables.
 */
package com.zalvanor.android.ebook55;

public class ResData
{
	public int id = 0;
	public int type = 0;
	public String extName = null;
	public int startIndex;
	public int length;
}
