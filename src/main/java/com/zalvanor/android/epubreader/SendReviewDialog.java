/*
 * Shows a full-screen dialog where the reader writes a short review of the current book, starting
 * from a pre-filled line naming the book, and can also share it to Sina Weibo. Send validates the
 * text and passes a request Bundle to EbookActivity.requestServiceAction. The result comes back as
 * a broadcast, which doBroadcastReceiverAction turns into the dianping flag before sending a
 * second, closing broadcast. That broadcast reaches the same receiver, which uses isChecked,
 * dianping and the share extra to pick a toast and decide whether to dismiss. The receiver is
 * registered in initView and unregistered in onStop.
 */
package com.zalvanor.android.epubreader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;
import com.zalvanor.android.sinaweibo.CompleteBindListener;
import com.zalvanor.android.sinaweibo.SinaWeiBo;
import com.zalvanor.android.view.MyButton;
import com.zalvanor.android.view.ShowConstant;

public class SendReviewDialog extends Dialog {
	private ImageView sync = null;
	private EditText neirong;
	/**
	 * Must hold a decimal integer when send is pressed, because commentButtonOnClick passes it to
	 * Integer.parseInt.
	 */
	private String ebookId = "";
	private String bookName = "";
	private EbookActivity ebookActivity;
	private BroadcastReceiver action = null;

	private int screenWidth = 480;
	private int screenHeight = 800;
	/**
	 * Text captured when send was pressed; the receiver shares this copy to Weibo, so edits made
	 * while the request runs are not shared.
	 */
	private String textContext = "";
	/**
	 * Length of the pre-filled book line; send treats any text no longer than this as empty.
	 */
	private int defaultTextSize;
	/**
	 * Set in beforeTextChanged and compared against textSize in afterTextChanged.
	 */
	private CharSequence temp;
	private TextWatcher watcher = null;
	private float textSizedp = 0;
	/**
	 * -1 means no result yet, 1 means the submission succeeded (returnCode 0), and 0 means it
	 * failed.
	 */
	private byte dianping = -1;
	/**
	 * Whether the review is also shared to Weibo; setChecked changes it together with the sync
	 * icon.
	 */
	private boolean isChecked = false;
	private ProgressDialog loadDialog;
	/**
	 * Character limit for the review, not a font size.
	 */
	private final int textSize = 140;
	/**
	 * Toggled by the logo; send submits only while this is true.
	 */
	private boolean zhongBanCheck = true;
	private int selectionEnd;
	private int selectionStart;
	/**
	 * Static, so it is shared by every instance and keeps its value after a dialog closes;
	 * onTextChanged updates it and afterTextChanged restores from it.
	 */
	private static String reviewContext = "";

	public SendReviewDialog(EbookActivity ebookActivity, String bookId,
			String bookName) {
		super(ebookActivity);
		try {
			this.ebookActivity = ebookActivity;
			this.ebookId = bookId;
			this.bookName = bookName;
			// The theme is set on the context before onCreate inflates the layout; any exception
			// is printed and construction continues.
			getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView is called below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setCanceledOnTouchOutside(true);
		try {
			View layout = LayoutInflater
					.from(ebookActivity)
					.inflate(
							R.layout.l_book_detail_writecomment,
							null);
			// 获取屏幕高宽
			WindowManager wm = (WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			// adjustFontSize is always given the shorter side first, so 800x480 landscape and
			// 480x800 portrait both pass (480, 800).
			if (screenWidth > screenHeight) {// 横屏
				textSizedp = ShowConstant.adjustFontSize(screenHeight,
						screenWidth);
			} else {
				textSizedp = ShowConstant.adjustFontSize(screenWidth,
						screenHeight);
			}
			this.setContentView(layout, new FrameLayout.LayoutParams(screenWidth, screenHeight));
			// Runs only after setContentView, because it looks up views from the inflated layout;
			// an exception here is printed and the dialog stays without handlers.
			initView();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void initView() {

		RelativeLayout bookdetails = (RelativeLayout) findViewById(R.id.bookdetails);
		LinearLayout.LayoutParams l_bookdetails = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
		bookdetails.setLayoutParams(l_bookdetails);

		MyButton returnBack = (MyButton) findViewById(R.id.rtn);
		RelativeLayout.LayoutParams l_shouye = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.22f),
				(int) (ShowConstant.displayHeight * 0.0875f + 0.5f));
		l_shouye.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		l_shouye.addRule(RelativeLayout.CENTER_VERTICAL);
		returnBack.setLayoutParams(l_shouye);
		returnBack.setPadding((int) (ShowConstant.displayWidth * 0.03f), 0, 0, 0);
		returnBack.setText("返回");

		returnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView detail_comment = (TextView) findViewById(R.id.detail_comment);
		detail_comment.getLayoutParams().height = (int) (ShowConstant.displayHeight * 0.0875f);
		detail_comment.getLayoutParams().width = (int) (ShowConstant.displayWidth * 0.166667f);
		// Text sizes are offsets from textSizedp: the send label is 2 smaller and the editor 4
		// smaller than the title.
		detail_comment.setTextSize(textSizedp - 2);
		detail_comment.setPadding(0, 0,
				(int) (ShowConstant.displayWidth * 0.03f), 0);
		detail_comment.setText("发送");
		detail_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commentButtonOnClick();

			}
		});

		TextView rank_title = (TextView) findViewById(R.id.detail_title);
		RelativeLayout.LayoutParams raTiP = new RelativeLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.666666f + 0.5f),
				(int) (ShowConstant.displayHeight * 0.085f + 0.5f));
		raTiP.addRule(RelativeLayout.CENTER_IN_PARENT);
		rank_title.setLayoutParams(raTiP);
		rank_title.setText("分享");
		rank_title.setTextSize(textSizedp);

		int padding = (int) (ShowConstant.displayWidth * 0.0531);
		neirong = (EditText) findViewById(R.id.editText);
		neirong.getLayoutParams().height = (int) (ShowConstant.displayWidth * 0.5843);
		neirong.setPadding(padding, padding, padding, padding);
		neirong.setTextSize(textSizedp - 4);
		neirong.setText("#用中版书城阅读《" + bookName + "》#");
		neirong.setSelection(neirong.length());
		// Taken after the pre-fill, so it counts the book line including the title.
		defaultTextSize = neirong.length();

		final TextView limittext = (TextView) findViewById(R.id.limittext);
		limittext.setPadding(0, 0, padding, 0);
		// With a 20-character pre-fill, this shows 140 - 20 = 120 remaining.
		limittext.setText("还剩" + (textSize - neirong.length()) + "个字");
	
		watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Alerts on every change while the length is at least 140, including exactly 140.
				if (s.length() >= textSize) {
					ebookActivity.alert("已打到评论字数上限");
				}
				reviewContext = s.toString();
				limittext.setText("还剩" + (textSize - s.length()) + "个字");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = neirong.getSelectionStart();
				selectionEnd = neirong.getSelectionEnd();
				// Over the limit, deletes from the character before the cursor to the selection
				// end. It then resets the text to s if reviewContext is empty, otherwise to
				// reviewContext. setText runs this watcher again.
				if (temp.length() > textSize) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					if(reviewContext.equals("")){
						neirong.setText(s);
					}else{
						neirong.setText(reviewContext);
					}
					
					// Math.min keeps the restored cursor inside the new text, so setSelection
					// never gets an index past its end.
					neirong.setSelection(Math.min(tempSelection, neirong.length()));
				}
			}
		};
		neirong.addTextChangedListener(watcher);

		LinearLayout shareLayout = (LinearLayout) findViewById(R.id.shareLayout);
		shareLayout.setGravity(Gravity.CENTER_VERTICAL);
		shareLayout.setVisibility(View.VISIBLE);
		TextView share = (TextView) findViewById(R.id.sharetotext);
		share.setPadding((int) (ShowConstant.displayWidth * 0.03), 0, 0, 0);
		share.setText("分享至：");
		final ImageView zhongban = (ImageView) findViewById(R.id.zhongBanLogo);
		LinearLayout.LayoutParams zhongBanPar = new LinearLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.1125),
				(int) (ShowConstant.displayWidth * 0.1125));
		zhongBanPar.leftMargin = (int) (ShowConstant.displayWidth * 0.03);
		zhongban.setLayoutParams(zhongBanPar);
		zhongban.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				zhongBanCheck = !zhongBanCheck;
				if (zhongBanCheck) {
					zhongban.setImageResource(R.drawable.ic_launcher);
				} else {
					zhongban.setImageResource(R.drawable.ic_launcher_off);
				}
			}
		});
		sync = (ImageView) findViewById(R.id.sinaWeiBo);
		LinearLayout.LayoutParams syncPar = new LinearLayout.LayoutParams(
				(int) (ShowConstant.displayWidth * 0.08),
				(int) (ShowConstant.displayWidth * 0.08));
		syncPar.leftMargin = (int) (ShowConstant.displayWidth * 0.03);
		sync.setLayoutParams(syncPar);
		sync.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty or "未绑定" counts as unbound. A tap then leaves the box as it is and starts
				// binding, and the listener registered below ticks it on success. Once bound, each
				// tap toggles it.
				String statu = readBindStatu(ebookActivity); 
				if("".equals(statu) || "未绑定".equals(statu)){
					setChecked(isChecked);
					ebookActivity.bindSinaWeiBo();								
				}else{
					setChecked(!isChecked);								
				}
			}
		});

		// Chooses the initial sync state from the stored bind status when the dialog opens.
		String statu = readBindStatu(ebookActivity); 
		if("".equals(statu) || "未绑定".equals(statu)){
			sync.setImageResource(R.drawable.bangding_siaoff);
			setChecked(false);								
		}else{
			sync.setImageResource(R.drawable.bangding_siaon);
			setChecked(true);								
		}
		
		action = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// First stage: the submission result. Shares to Weibo only if the box is checked,
				// then records dianping and broadcasts the close action.
				if ("zalvanor.permission.SendReview".equals(intent.getAction())){
					if (isChecked) {
						ebookActivity.share2SinaWeiBo(textContext,ebookId);	
					}
					doBroadcastReceiverAction(intent.getExtras());
				}
				else if ("zalvanor.closereviewdialog".equals(intent.getAction())) {
					int share = intent.getIntExtra("share", -1); // 当share == -1
																	// 时，只点评；share
																	// = 1 时 ，分享成功；
																	// share = 0
																	// 时，分享失败
					MyLog.d("weibo", "share=" + share + "    dianping="
							+ dianping);
					// Without sharing, the dialog closes on the first close broadcast. If dianping
					// is still -1 it closes without a toast.
					if (!isChecked) {
						if (dianping == 1) {
							Toast.makeText(ebookActivity, "点评成功", Toast.LENGTH_LONG).show();
						}
						else if (dianping == 0) {
							Toast.makeText(ebookActivity, "点评失败", Toast.LENGTH_LONG).show();
						}
						if (loadDialog != null) {
							loadDialog.dismiss();
							loadDialog = null;
						}
						dismiss();
					}else {
						// With sharing, it waits until share and dianping are both known. (1,1)
						// shows success, dianping 0 shows failure whatever share is, and dianping
						// 1 with share 0 reports that the Weibo sync failed.
						if (share != -1 && dianping != -1) {
							if (dianping == 1 && share == 1) {
								Toast.makeText(ebookActivity, "点评成功",Toast.LENGTH_LONG).show();
							}
							else if (dianping == 0) {
								Toast.makeText(ebookActivity, "点评失败",Toast.LENGTH_LONG).show();
							}
							else if (share == 0) {
								Toast.makeText(ebookActivity, "同步到新浪微博失败",Toast.LENGTH_LONG).show();
							}

							if (loadDialog != null) {
								loadDialog.dismiss();
								loadDialog = null;
							}
							dismiss();
						}
					}

				}
			}
		};
		IntentFilter ifilter = new IntentFilter();
		ifilter.addAction("zalvanor.permission.SendReview");
		ifilter.addAction("zalvanor.closereviewdialog");
		// Registered on the activity, which is why onStop unregisters it through ebookActivity.
		ebookActivity.registerReceiver(action, ifilter);
		// Set on the SinaWeiBo singleton, so a successful bind started from the sync tap ticks the
		// box.
		SinaWeiBo.getSinaWeiBo().setCompleteBindListener(
				new CompleteBindListener() {

					@Override
					public void complete(boolean isBind) {
						if (isBind) {
							setChecked(true);
						}
					}
				});

	}

	private void commentButtonOnClick() {
		// No request is built unless isWiFiActive reports a connection.
		if (!ebookActivity.isWiFiActive()) {
			ebookActivity.alert("无法连接到网络，请稍后再试");
		} else {
			// 点评
			textContext = neirong.getText().toString();
			// With a 20-character pre-fill, 20 characters count as empty and 21 are accepted.
			if (textContext != null
					&& textContext.length() <= defaultTextSize) {
				ebookActivity.alert("内容不能为空");
			} else if (textContext.length() > 140) {
				ebookActivity.alert("已超出评论字数限制！");
			} else {
				// When the logo is toggled off, send does nothing.
				if (zhongBanCheck) {
					// Stored in loadDialog so the receiver or onStop can dismiss it.
					loadDialog = showProgressDialog("数据提交中...");
					Bundle req = new Bundle();
					req.putInt("type", 0);
					req.putInt("ebookId", Integer.parseInt(ebookId));
					req.putInt("elemId", 0);
					req.putInt("originalElemId", 0);
					req.putString("reviewContext", textContext);
					// Same string as the first action in the receiver's filter.
					req.putString("permision", "zalvanor.permission.SendReview");
					req.putInt("actionCode", 6);
					ebookActivity.requestServiceAction(req);
				}
			}
		}
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
		if (isChecked) {// 选择同步至新浪微博
			sync.setImageResource(R.drawable.e_send_review_checkbox_check);
		} else {// 取消同步至新浪微博
			sync.setImageResource(R.drawable.e_send_review_checkbox_normal);
		}
	}
	
	public void setReviewContext(String str){
		reviewContext = str;
	}
	
	public String getReviewContext(){
		return reviewContext;
	}
	
	/**
	 * Returns null if creating or showing fails; callers check loadDialog for null before
	 * dismissing.
	 */
	public ProgressDialog showProgressDialog(String msg) {
		ProgressDialog dialog = null;
		try {
			dialog = new ProgressDialog(this.getContext());
			dialog.setMessage(msg);
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dialog;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (loadDialog != null) {
			loadDialog.dismiss();
			loadDialog = null;
		}
		// Undoes the registration in initView.
		if (action != null) {
			ebookActivity.unregisterReceiver(action);
		}
	}

	private void doBroadcastReceiverAction(Bundle bundle) {
		// Reads from the broadcast extras; a missing returnCode reads as 0 and counts as success.
		int returnCode = bundle.getInt("returnCode");
		if (returnCode == 0) {
			dianping = 1;
		} else {
			dianping = 0;
		}
		// Sends the second-stage action, which this dialog's own receiver handles.
		ebookActivity.sendBroadcast(new Intent("zalvanor.closereviewdialog"));
	}

	private String readBindStatu(Context context) {
		SharedPreferences sharedPre=context.getSharedPreferences("wstatue",Context.MODE_APPEND);  
		// Returns "" when nothing has been stored, which the callers treat as unbound.
		String statu = sharedPre.getString("weibostatu", "");
		return statu;
	}
	
	/**
	 * 新浪微博授权回调
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		MyLog.d("onActivityResult", "对话框onActivityResult");
		SinaWeiBo.getSinaWeiBo().setCallBack(requestCode, resultCode, data);
	}
}
