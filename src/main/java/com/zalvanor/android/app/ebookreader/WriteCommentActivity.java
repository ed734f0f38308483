/*
 * Screen for writing an ebook review of at most 140 characters. initView sizes the header and
 * controls as fractions of the screen, counts down the remaining characters while the user types,
 * and registers one receiver for two broadcasts. Send checks the network and the text, shows a
 * progress dialog and hands a request Bundle to requestServiceAction. The reply broadcast records
 * the result in dianping and then sends a close broadcast, which the same receiver handles by
 * showing a toast and dismissing the dialog. onDestroy unregisters the receiver.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.view.MyButton;
import com.zalvanor.android.view.ShowConstant;

public class WriteCommentActivity extends EbookActivity {
	
	private ProgressDialog loadDialog;
	
	/**
	 * Limit used by the text watcher; commentButtonOnClick checks the literal 140 separately, so
	 * both must change together.
	 */
	private final int TOTLETEXTSIZE = 140;
	private String mTextContext;
	/**
	 * Static, so the value is shared by all instances; it is only overwritten when the launching
	 * intent has extras.
	 */
	private static String mEbookId;
	private EditText mEdit;
	
	private BroadcastReceiver action = null;
	/**
	 * When false, the close broadcast reports the review result by itself; when true, it also
	 * waits for a share result.
	 */
	private boolean isChecked = false;
	/**
	 * -1 means no reply has arrived yet, and it produces no toast.
	 */
	private byte dianping = -1;// 0为没成功，1为点评成功
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.l_book_detail_writecomment);
		initView();
	}
	
	private void initView(){
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mEbookId = bundle.getString("ebookId");
		}
		
		// 标题栏
		RelativeLayout bookdetails = (RelativeLayout) findViewById(R.id.bookdetails);
		LinearLayout.LayoutParams l_bookdetails = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
		bookdetails.setLayoutParams(l_bookdetails);

		// back
		MyButton returnBack = (MyButton) findViewById(R.id.rtn);

		RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.22f),
				(int) (ShowConstant.displayHeight
						* 0.0875f + 0.5f));
		l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
		returnBack.setLayoutParams(l_shouye);
		returnBack.setPadding((int)(ShowConstant.displayWidth*0.03f),0,0,0);
		returnBack.setText("评论");
		returnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
		// 发送
		TextView detail_comment = (TextView) findViewById(R.id.detail_comment);
		// Unlike the title bar, these sizes are truncated rather than rounded.
		detail_comment.getLayoutParams().height = (int) (ShowConstant.displayHeight * 0.0875f);
		detail_comment.getLayoutParams().width = (int) (ShowConstant.displayWidth * 0.166667f);
		detail_comment.setTextSize(mTextSizedp-2);
		detail_comment.setPadding(0,0,(int)(ShowConstant.displayWidth*0.03f),0);
		detail_comment.setText("发送");
		detail_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commentButtonOnClick();
			}
		});

		// 写评论
		TextView rank_title = (TextView) findViewById(R.id.detail_title);
		RelativeLayout.LayoutParams raTiP = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.666666f + 0.5f),
				(int) (ShowConstant.displayHeight
						* 0.085f + 0.5f));
		raTiP.addRule(RelativeLayout.CENTER_IN_PARENT);
		rank_title.setLayoutParams(raTiP);
		rank_title.setText("写评论");
		rank_title.setTextSize(mTextSizedp);

		// About 5.31% of the display width, shared by the counter's right padding and all four
		// sides of the edit box.
		int padding = (int) (ShowConstant.displayWidth * 0.0531);

		// 剩余字数
		TextView limittext = (TextView) findViewById(R.id.limittext);
		limittext.setPadding( 0, 0, padding, 0);
		

		// 评论输入框
		mEdit = (EditText) findViewById(R.id.editText);
		// The height is taken from the display width, not from the display height.
		mEdit.getLayoutParams().height = (int) (ShowConstant.displayWidth * 0.5843);
		mEdit.setPadding(padding, padding, padding, padding);
		mEdit.setTextSize(mTextSizedp - 4);
		mEdit.requestFocus();
		mEdit.addTextChangedListener(new TextWatcher() {
			// Holds the sequence given to beforeTextChanged; its length drives both the limit
			// check and the counter.
			private CharSequence temp;//监听前的文本   
			private int selectionStart ;   
			private int selectionEnd ; 
			@Override  
			public void onTextChanged(CharSequence s, int start, int before,   
					int count) {   
				MyLog.i("xianshi", "onTextChanged "+start+" "+before+" "+count);
			}  
			@Override  
			public void beforeTextChanged(CharSequence s, int start, int count,   
					int after) {  
				temp = s;  
				MyLog.i("xianshi", "beforeTextChanged "+start+" "+count+" "+after);
			} 
			@Override  
			public void afterTextChanged(Editable s) {   
				/** 得到光标开始和结束位置 ,超过最大数后记录刚超出的数字索引进行控制 */  
				selectionStart = mEdit.getSelectionStart();
				selectionEnd = mEdit.getSelectionEnd();   
				MyLog.i("xianshi", selectionStart+"");
				MyLog.i("xianshi", selectionEnd+"");
				// Over the limit, this removes the span that ends at the cursor, starting one
				// character before it, then puts the text back and restores the cursor.
				if (temp.length() > TOTLETEXTSIZE) {   
					Toast.makeText(WriteCommentActivity.this, "超出限制字数", Toast.LENGTH_SHORT).show();
					s.delete(selectionStart - 1,selectionEnd);
					int tempSelection = selectionStart; 
					mEdit.setText(s);   
					mEdit.setSelection(tempSelection); 
					mTextContext = s.toString();
				} 
				MyLog.i("xianshi", "temp.length() = " + temp.length());
				// Remaining = 140 minus the length: 100 characters gives "还剩40个字".
				limittext.setText("还剩" + (TOTLETEXTSIZE - temp.length()) + "个字");  
			}  
		});  
		
		// 注册广播接收器，在页面销毁时取消注册
		action = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reply from the service: record the result, which then triggers the close
				// broadcast.
				if ("zalvanor.permission.SendReview".equals(intent.getAction())) {
					doBroadcastReceiverAction(intent.getExtras());
				} else if ("zalvanor.closereviewdialog".equals(intent.getAction())) {
					// -1 when the broadcast carries no share extra.
					int share = intent.getIntExtra("share", -1);
					MyLog.d("weibo", "share=" + share + "    dianping=" + dianping);
					if ("zalvanor.permission.SendReview".equals(intent.getAction())) {
						doBroadcastReceiverAction(intent.getExtras());
					} else {
						// Without isChecked, the review result alone decides the toast; the dialog
						// is dismissed even when dianping is still -1.
						if ( !isChecked) {
							if (dianping == 1) {
								Toast.makeText(WriteCommentActivity.this, "点评成功",Toast.LENGTH_LONG).show();
							} else if(dianping == 0){
								Toast.makeText(WriteCommentActivity.this, "点评失败",Toast.LENGTH_LONG).show();
							}
							if (loadDialog != null) {
								loadDialog.dismiss();
								loadDialog = null;
							}
						} else {
							// With isChecked, nothing happens until both share and dianping are
							// set; success needs both to be 1, and dianping 1 with any other share
							// value dismisses the dialog silently.
							if (share != -1 && dianping != -1) {
								if (dianping == 1 && share == 1) {
									Toast.makeText(WriteCommentActivity.this, "点评成功",Toast.LENGTH_LONG).show();
								} else if(dianping == 0){
									Toast.makeText(WriteCommentActivity.this, "点评失败",Toast.LENGTH_LONG).show();
								}
								if (loadDialog != null) {
									loadDialog.dismiss();
									loadDialog = null;
								}
							}
						}
					}
				}
			}
		};
		// Both actions use one filter so a single receiver handles them, and its registration here
		// is paired with the unregister in onDestroy.
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction("zalvanor.permission.SendReview");
		ifilter.addAction("zalvanor.closereviewdialog");
		this.registerReceiver(action, ifilter);
	}
	
	
	
	private void commentButtonOnClick() {
		
		// 如果未连接到网络, 提示
		 if (!isWiFiActive()) {
		 alert("无法连接到网络，请稍后再试");
		 } else {
			 String textContext = mEdit.getText().toString();
			 // Text made only of whitespace counts as empty.
			 if (textContext != null && textContext.trim().equals("")) {
				 alert("内容不能为空");
			 } else if (textContext.length() > 140) {
				 alert("已超出评论字数限制！");
			 } else {
				 MyLog.d("MyLog", "mTextContext " + mTextContext);
		
				// Kept in a field so the receiver can dismiss it later.
				loadDialog = showProgressDialog("数据提交中...");
				Bundle req = new Bundle();
				req.putInt("type", 0);
				// Throws NumberFormatException if mEbookId is null or not numeric.
				req.putInt("ebookId", Integer.parseInt(mEbookId));
				req.putInt("elemId", 0);
				req.putInt("originalElemId", 0);
				req.putString("reviewContext", textContext);
				// This value matches the reply action the receiver filters on.
				req.putString("permision", "zalvanor.permission.SendReview");
				
				req.putInt("actionCode", 6);
				requestServiceAction(req);
			}
		 }
		
	}
	
	@Override
	public ProgressDialog showProgressDialog(String msg) {
		// Returns null if creating or showing the dialog throws, which is why the receiver checks
		// loadDialog for null.
		ProgressDialog progressDialog = null;
		try {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(msg);
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return progressDialog;
	}
	
	private void doBroadcastReceiverAction(Bundle bundle) {

		// Only 0 counts as success; a missing returnCode also reads as 0, and a null bundle
		// throws.
		int returnCode = bundle.getInt("returnCode");
		if (returnCode == 0) {
			dianping = 1;
		} else {
			dianping = 0;
		}
		
		// The same activity's receiver picks this up and shows the outcome.
		sendBroadcast(new Intent("zalvanor.closereviewdialog"));
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, opens CommentActivity with a slide-out animation.
		startActivityProcess(CommentActivity.class, null);
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(action != null){
			unregisterReceiver(action);
		}
	}
}
