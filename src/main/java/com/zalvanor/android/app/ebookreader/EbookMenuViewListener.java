/*
 * Declares five press callbacks, one per menu slot, numbered 0 to 4.
 */
package com.zalvanor.android.app.ebookreader;

public interface EbookMenuViewListener {
	public void onMenu0Click();

	public void onMenu1Click();

	public void onMenu2Click();

	public void onMenu3Click();

	public void onMenu4Click();
}
