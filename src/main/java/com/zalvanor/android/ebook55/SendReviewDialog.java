/*
 * Lets the user write a review for one book, shows that book's cover, and sends the review through
 * the activity as a service request. The send button only issues the request. The dialog closes
 * when a broadcast with the SendReview action arrives, first sharing the title if the sync box is
 * checked. The receiver is registered from creation or start until stop.
 */
package com.zalvanor.android.ebook55;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.RResource;

public class SendReviewDialog extends Dialog {
	private EditText title = null;
	private EditText neirong = null;
	private ImageView img = null;
	private CheckBox sync = null;
	private EbookActivity ebookActivity = null;
	private int ebookId = 0;
	private BroadcastReceiver action = null;
	/**
	 * True while the receiver is registered with the activity. It keeps onStart from registering a
	 * second time and onStop from unregistering a receiver that is not registered.
	 */
	private boolean registered = false;
	
	public SendReviewDialog(Context context, int ebookId, EbookActivity ebookActivity) {
		super(context);
		
		try {
			this.ebookId = ebookId;
			this.ebookActivity = ebookActivity;
			getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			setCanceledOnTouchOutside(true);
			setContentView(RResource.getLayout("zalvanor_dialog_send_review"));
			ImageView send = (ImageView) findViewById(RResource.getId("send"));
			sync = (CheckBox)findViewById( RResource.getId("sync"));
			ImageView close  = (ImageView) findViewById(RResource.getId("close"));
			title = (EditText) findViewById(RResource.getId("title"));
			neirong = (EditText) findViewById(RResource.getId("neirong"));
			img = (ImageView) findViewById(RResource.getId("img"));
			// The cover is looked up by the book id converted to a string.
			img.setImageBitmap(ebookActivity.createBookCoverBitmap(""+ebookId));
			send.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					//把信息发送出去
					
					String textTitle = title.getText().toString();
					String textContext = neirong.getText().toString();
					// The fields are checked without trimming, so a title of only spaces passes.
					if(textTitle.equals("")){
						ebookActivity.alert("标题不能为空");
					}
					else if(textContext.equals("")){
						ebookActivity.alert("内容不能为空");
					}
					else{
						//发出分享请求
						Bundle req = new Bundle();
						req.putInt("type", 0);
						req.putInt("ebookId", ebookId);
						req.putInt("elemId", 0);
						req.putInt("originalElemId", 0);
						req.putString("reviewTitle", textTitle);
						req.putString("reviewContext", textContext);
						// This string is the same action the receiver's IntentFilter below listens
						// for.
						req.putString("permision", "zalvanor.permission.SendReview");
						req.putInt("actionCode", 6);
						ebookActivity.requestServiceAction(req);
					}
				}
			});
			
			
			close.setOnClickListener( new View.OnClickListener() {
				
				public void onClick(View v) {
					dismiss();	
				}
			});
			
			action = new BroadcastReceiver(){

				@Override
				public void onReceive(Context context, Intent intent) {
					
					if(sync.isChecked()){
						String textTitle = title.getText().toString();
						ebookActivity.share2SinaWeiBo(textTitle ,  null);
					}				
					// Any broadcast matching the filter closes the dialog, whether or not the
					// share ran.
					dismiss();
				}
			};
			// Registered here and again in onStart after an onStop; the receiver must be paired
			// with exactly one unregister.
			ebookActivity.registerReceiver(action, new IntentFilter("zalvanor.permission.SendReview"));
			registered = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// On the first show, onCreate has already registered and set the flag, so this step is
		// skipped. After a dismiss and a new show, onStop has cleared the flag and Dialog does not
		// call onCreate again, so the registration happens here.
		if(action != null && !registered){
			ebookActivity.registerReceiver(action, new IntentFilter("zalvanor.permission.SendReview"));
			registered = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(action != null && registered){
			ebookActivity.unregisterReceiver(action);
			registered = false;
		}
		
	}
}
