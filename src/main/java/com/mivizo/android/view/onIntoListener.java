/*
 * Single-method callback whose onInto takes no arguments and returns nothing.
 */
package com.mivizo.android.view;

public interface onIntoListener {
	public void onInto();
}
