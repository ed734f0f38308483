/*
 * Dialog for editing a user's profile. The constructor inflates the layout, and onCreated finds
 * each field, fills it from elemData and wires the two buttons. Update checks the entries and, if
 * they pass, hands them with userIdValue to the listener; cancel only forwards to the listener.
 * Neither button closes the dialog here, so the listener decides what happens next.
 */
package com.zalvanor.android.ebook55;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.EbookDialog;
import com.zalvanor.android.app.ebookreader.RResource;

public class UserUpdateDialog extends EbookDialog{
	private EditText userName;
	private EditText userOldPwd;
	private EditText userNewPwd;
	private EditText userConfirmPwd;
	private EditText email;
	private EditText sinaWeiBoAccount;
	private EditText nickName;
	private EditText mobile;
	private EditText address;
	/**
	 * This value is sent unchanged as the user id on update. Callers set it before the user
	 * presses update; otherwise it stays the empty string.
	 */
	public String userIdValue = "";
	private ImageView cancel;
	private ImageView update;
	
	/**
	 * This listener is optional; while it is null, cancel does nothing and a valid update is
	 * dropped.
	 */
	private UserUpdateDialogListener userUpdateDialogListener = null;
	
	public UserUpdateDialog(EbookActivity ebookActivity, View diagoView, boolean modaless) {
		super(ebookActivity, diagoView, modaless);
		try{
			// If inflation fails, the error is only printed and contextView keeps whatever the
			// base constructor set.
			contextView = ebookActivity.inflateView("zalvanor_dialog_update_user");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onCreated() {
		try {
			userName = (EditText) findViewById(RResource.getId("userName"));
			userOldPwd = (EditText) findViewById(RResource.getId("userOldPwd"));
			userNewPwd = (EditText) findViewById(RResource.getId("userNewPwd"));
			userConfirmPwd = (EditText) findViewById(RResource.getId("userConfirmPwd"));
			email = (EditText) findViewById(RResource.getId("email"));
			sinaWeiBoAccount = (EditText) findViewById(RResource.getId("sinaWeiBoAccount"));
			nickName = (EditText) findViewById(RResource.getId("nickName"));
			mobile = (EditText) findViewById(RResource.getId("mobile"));
			address = (EditText) findViewById(RResource.getId("address"));
			userName.setText((String)elemData.get("_NAME"));
			// All three password fields start empty; the user must enter them.
			userOldPwd.setText("");
			userNewPwd.setText("");
			userConfirmPwd.setText("");
			email.setText((String)elemData.get("_EMAIL"));
			sinaWeiBoAccount.setText((String)elemData.get("_SINAWEIBOACCOUNT"));
			nickName.setText((String)elemData.get("_NICKNAME"));
			mobile.setText((String)elemData.get("_MOBILE"));
			address.setText((String)elemData.get("_ADDRESS"));

			cancel = (ImageView)findViewById(RResource.getId("cancel"));
			update = (ImageView)findViewById(RResource.getId("update"));
			cancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(userUpdateDialogListener != null){
						userUpdateDialogListener.onCancel();
					}
				}
			});
			update.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Every value is trimmed, so input made only of spaces counts as empty in the
					// checks below.
					String userNameValue = userName.getText().toString().trim();
					String userOldPwdValue = userOldPwd.getText().toString().trim();
					String userNewPwdValue = userNewPwd.getText().toString().trim();
					String userConfirmPwdValue = userConfirmPwd.getText().toString().trim();
					String emailValue = email.getText().toString().trim();
					String sinaWeiBoAccountValue = sinaWeiBoAccount.getText().toString().trim();
					String nickNameValue = nickName.getText().toString().trim();
					String mobileValue = mobile.getText().toString().trim();
					String addressValue = address.getText().toString().trim();
					// The checks run in order, and only the first failure shows an alert: name,
					// old password, new password, confirmation, new password equal to
					// confirmation, then email. For example, with both name and email empty, only
					// the name alert appears. The Weibo account, nickname, mobile and address may
					// be empty.
					if(userNameValue.equals("")){
						ebookActivity.alert("名称不能为空");
					}else if(userOldPwdValue.equals("")){
						ebookActivity.alert("原密码不能为空");
					}else if(userNewPwdValue.equals("")){
						ebookActivity.alert("新密码不能为空");
					}else if(userConfirmPwdValue.equals("")){
						ebookActivity.alert("确认新密码不能为空");
					}else if(!userNewPwdValue.equals(userConfirmPwdValue)){
						ebookActivity.alert("新密码与确认密码不一致");
					}else if(emailValue.equals("")){
						ebookActivity.alert("电子邮件不能为空");
					}else{
						if(userUpdateDialogListener != null){
							// The confirmation is passed as well, although at this point it always
							// equals the new password.
							userUpdateDialogListener.onUpdate(userIdValue, userNameValue, userOldPwdValue, userNewPwdValue, userConfirmPwdValue,
									emailValue, sinaWeiBoAccountValue, nickNameValue, mobileValue, addressValue);
						}
					}
				}
			});
		} catch (Exception e) {
			// A missing view id or prefill failure lands here, leaving the later fields and the
			// button listeners unset.
			e.printStackTrace();
		}
	}
	@Override
	public void onDestroy() {
	}
	
	public void setUserUpdateDialogListener(UserUpdateDialogListener userUpdateDialogListener){
		this.userUpdateDialogListener = userUpdateDialogListener;
	}
	public interface UserUpdateDialogListener{
		public void onCancel();
		public void onUpdate(String userId, String userName, String oldPwd, String newPwd, String confirmPwd,
				String email, String sinaWeiBoAccount, String nickName, String mobile, String address);
	}
}
