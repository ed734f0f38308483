/*
 * Single shared selection popup: getInstance creates it on the first call and ignores the context
 * and size passed on later calls.
 */
package com.zalvanor.android.epubreader.getword;

import android.content.Context;

import com.zalvanor.android.app.ebookreader.R;

class SelectionPopup extends ButtonsPopupPanel {
	final static String ID = "SelectionPopup";
	
	private static SelectionPopup mSelectionPopup;
	
	public static SelectionPopup getInstance(Context context, int width, int height){
		if(mSelectionPopup == null){
			mSelectionPopup = new SelectionPopup(context, width, height);
		}
		
		return mSelectionPopup;
	}
	
	SelectionPopup(Context context, int width, int height) {
		super(context, width, height);
	}

	public String getId() {
		return ID;
	}

	/**
	 * Adds copy, share, search and cancel buttons in that order. selectionClear matches no named
	 * action in onClick, so it takes the cancel path.
	 */
	public void createControlPanel() {
		addButton("selectionCopyToClipboard", true, R.string.epub_copy);
		addButton("selectionShare", true, R.string.epub_share);
		addButton("selectionTranslate", true, R.string.epub_search);
		addButton("selectionClear", true,R.string.epub_cancel);
	}

	/**
	 * Intentionally a no-op; the popup does not follow selection movement.
	 */
	public void move(int selectionStartY, int selectionEndY) {
		// do nothing
	}
}
