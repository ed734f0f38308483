/*
 * Abstract base for a panel shown inside a Dialog. It holds the content view, the owning activity,
 * layout parameters, a data map and a modeless flag. It reports as showing only while a parent
 * Dialog has been set and that Dialog is showing. Subclasses implement onCreated and onDestroy.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.Dialog;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.Map;
import java.util.UUID;

public abstract class EbookDialog {
	
	
	public String uid = UUID.randomUUID().toString();
	
	//默认尺寸
	public static final int Basic_P_Width = 510;
	/**
	 * 260+43+7 gives 310.
	 */
	public static final int Basic_P_Height = 260+43+7;
	
	public View contextView = null;
	
	public EbookActivity ebookActivity;
	
	
	public boolean visible = false;
	public AbsoluteLayout.LayoutParams layoutParams = null;
	
	
	public Map<String,Object> elemData = null;
	
	
	/**
	 * Separate from uid; each is its own random UUID, so the two differ.
	 */
	private String id = UUID.randomUUID().toString();
	
	public EbookDialog(EbookActivity ebookActivity,View contextView,boolean modaless){
		super();
		this.ebookActivity = ebookActivity;
		this.contextView = contextView;
		
		this.modaless = modaless;
	}
	
	
	public String getId() {
		return id;
	}
	
	public View findViewById(int id){
		// Returns null while no content view is set.
		return contextView==null?null:contextView.findViewById(id);
	}
	
	
	private boolean modaless = true;
	
	public boolean isModaless() {
		return modaless;
	}
	
	
	public boolean isShowing(){
		return parent==null?false:parent.isShowing();
	}
	
	public Dialog getParent() {
		return parent;
	}
	
	public void setParent(Dialog parent) {
		
		this.parent = parent;
		
	}
	
	private Dialog parent = null;
	
	public abstract void onCreated();
	
	public abstract void onDestroy();
	
}
