/*
 * Lists choices in a dialog and reports the one the user touches. onCreated finds the itemsList
 * container. setListValue, called after that, fills the container with a leading no-choice row
 * followed by one row per map. Each row's touch handler passes the row's id and label to the
 * registered listener, then closes the dialog.
 */
package com.zalvanor.android.ebook55;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.mivizo.android.view.InfoText;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.EbookDialog;
import com.zalvanor.android.app.ebookreader.RResource;

import java.util.List;
import java.util.Map;

public class SelectDataDialog extends EbookDialog {

	private LinearLayout itemsList = null;
	private SelectDataDialogListener selectDataDialogListener = null;

	public SelectDataDialog(EbookActivity ebookActivity, View whereToShow, boolean modaless) {
		super(ebookActivity, whereToShow, modaless);
		try {
			contextView = ebookActivity.inflateView("zalvanor_dialog_select_publisher_or_class");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreated() {
		try {
			itemsList = (LinearLayout)findViewById(RResource.getId("itemsList"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {

	}

	/**
	 * Rows are appended to whatever itemsList already holds, so a second call adds another
	 * no-choice row and a second copy of the list. A null list throws after the no-choice row has
	 * been added, and that row stays.
	 */
	public void setListValue(List<Map<String, Object>> list) {
		try {
			//放入一个不选的InfoText
			{
				InfoText infoText = new InfoText(ebookActivity);
				itemsList.addView(infoText);
				infoText.setLayoutParams(new LinearLayout.LayoutParams(300, 44));
				infoText.getLabel().setText("不做任何选择");
				// A null id marks the no-choice row, so the listener receives null together with
				// this label.
				infoText.infoId = null;
				infoText.setOnTouchListener(new View.OnTouchListener() {
					
					public boolean onTouch(View v, MotionEvent event) {
						// The row acts on ACTION_DOWN and returns true to consume the rest of the
						// gesture. With no listener set, the dialog still closes.
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							if(selectDataDialogListener != null){
								InfoText temp = (InfoText)v;
								selectDataDialogListener.onDataSelected(temp.infoId, temp.getLabel().getText().toString());
							}
							ebookActivity.closeDialog( SelectDataDialog.this);
						}
						return true;
					}
				});
			}
			
			
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> data = list.get(i);
				InfoText infoText = new InfoText(ebookActivity);
				itemsList.addView(infoText);
				infoText.setLayoutParams(new LinearLayout.LayoutParams(300, 44));
				// Each map should hold String values under "_NAME" and "_ID". A missing key gives
				// a null id, and null is passed as the label text.
				infoText.getLabel().setText((String)data.get("_NAME"));
				infoText.infoId = (String)data.get("_ID");
				infoText.setOnTouchListener(new View.OnTouchListener() {
					
					public boolean onTouch(View v, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							if(selectDataDialogListener != null){
								InfoText temp = (InfoText)v;
								selectDataDialogListener.onDataSelected(temp.infoId, temp.getLabel().getText().toString());
							}
							ebookActivity.closeDialog( SelectDataDialog.this);
						}
						return true;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	public void setSelectDataDialogListener(SelectDataDialogListener selectDataDialogListener) {
		this.selectDataDialogListener = selectDataDialogListener;
	}



	public interface SelectDataDialogListener{
		public void onDataSelected(String infoId, String infoValue);
	}
}
