/*
 * A themed dialog with user id and password fields. Pressing the login button hands both texts to
 * a registered listener, and the other button closes the dialog.
 */
package com.zalvanor.android.ebook55;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zalvanor.android.app.ebookreader.RResource;

public class LoginDialog extends Dialog {

	private EditText loginUserId = null;
	private EditText loginUserPwd = null;	
	private LoginDialogListener loginDialogListener = null;
	
	/**
	 * The translucent, title-less style is looked up by name through RResource; if the lookup
	 * fails, the error is printed and the default theme stays.
	 */
	public LoginDialog(Context context) {
		super(context);
		
		try {
			getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are found by resource name at runtime, so a layout lacking one of these ids leaves
		// a null reference, and wiring that button throws into the catch below.
		try {
			setContentView(RResource.getLayout("zalvanor_dialog_login"));
			
			loginUserId = (EditText) findViewById(RResource.getId("loginUserId"));
			loginUserPwd = (EditText) findViewById(RResource.getId("loginUserPwd"));

			Button btnLoginIn = (Button) findViewById(RResource.getId("btnLoginIn"));
			Button btnLoginOut = (Button) findViewById(RResource.getId("btnLoginOut"));
			
			btnLoginIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so it may be set after show(); with none
					// set, the click does nothing. The dialog stays open after a login press, so
					// closing it is left to the listener or the other button.
					if(loginDialogListener!=null) {
						String userId = loginUserId.getText().toString();
						String userPwd = loginUserPwd.getText().toString();
							
						loginDialogListener.onLogin(userId, userPwd);
					}
				}
			});
			
			btnLoginOut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	@Override
	public void onStop() {
	}
	
	public void setLoginDialogListener(LoginDialogListener l) {
		this.loginDialogListener = l;
	}
	
	public interface LoginDialogListener {
		void onLogin(String userId, String userPwd);
	}
}
