/*
 * Callback that receives a publisher id and a class id as longs.
 */
package com.zalvanor.android.app.ebookreader;

public interface EbookFilterListener{
	
	void doFilter(long publisherId,long classId);
	
}
