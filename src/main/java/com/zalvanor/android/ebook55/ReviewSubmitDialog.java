/*
 * Collects a review title and body in an inflated dialog and, on submit, sends them through the
 * activity as an add-review request. The constructor supplies contextView, and onCreated binds the
 * fields and installs the submit handler. The public ebookId field must be set before submit, or
 * the request carries 0.
 */
package com.zalvanor.android.ebook55;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.EbookDialog;
import com.zalvanor.android.app.ebookreader.RResource;

public class ReviewSubmitDialog extends EbookDialog {
	//弹出评论输入框
	//单机输入评论后 弹出评论输入框
	private EditText title = null;
	private EditText text = null;
	private Button submit = null;
	public int reviewId = 0;
	public int ebookId = 0;
	
	/**
	 * Passed as the returnFlag of each submit request.
	 */
	public static final int FLAG_ADD_REVIEW = 0x01;
	
	public ReviewSubmitDialog(EbookActivity ebookActivity, View whereToShow, boolean modaless){
		super(ebookActivity, whereToShow, modaless);
		try {
			contextView = ebookActivity.inflateView("zalvanor_dialog_review");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreated() {
		
		try {
			
			title = (EditText) findViewById( RResource.getId("title"));
			text = (EditText) findViewById( RResource.getId("text"));
			submit = (Button) findViewById( RResource.getId("submit"));

			submit.setOnClickListener( new View.OnClickListener() {
				
				public void onClick(View v) {
					
					//得到标题和内容
					String titlevalue =  title.getText().toString().trim();
					// Both values are trimmed, so input made only of spaces counts as empty and is
					// rejected.
					String textValue= text.getText().toString().trim();
					
					if(titlevalue.equals("")){
						ebookActivity.alert("标题不能为空");
					}
					else if(textValue.equals("")){
						ebookActivity.alert("内容不能为空");
					}
					else{
						//以字符串、内容和ebookid、elemid
						Bundle bundle = new Bundle();
						bundle.putString("permision", "zalvanor.permission.ReaderSpaceTableActivity");
						bundle.putInt("actionCode", 6);
						bundle.putInt("returnFlag", FLAG_ADD_REVIEW);
						bundle.putInt("type", 0);
						bundle.putInt("ebookId", ebookId);
						bundle.putInt("elemId", 0);
						bundle.putInt("originalElemId", 0);
						bundle.putString("reviewTitle", titlevalue);
						bundle.putString("reviewContext", textValue);
						
						// The confirmation alert and the dismissal run straight after the request
						// call and do not wait for any reply.
						ebookActivity.requestServiceAction(bundle);
						ebookActivity.alert("点评信息已经提交，等待审核");
						//关闭对话框
						getParent().dismiss();
					}
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onDestroy() {
	}
}
