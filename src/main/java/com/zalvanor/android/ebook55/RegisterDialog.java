/*
 * Collects a user id, password and email in a dialog and hands them to a listener. The constructor
 * applies a theme looked up by name through RResource, onCreate inflates the layout and wires the
 * two image buttons, and setRegisterDialogListener supplies the receiver. Failed resource lookups
 * in both places are only printed.
 */
package com.zalvanor.android.ebook55;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalvanor.android.app.ebookreader.RResource;

public class RegisterDialog extends Dialog  {

	// view
	private EditText userId = null;
	private EditText userPwd = null;
	private EditText userEmail = null;

	private RegisterDialogListener registerDialogListener = null;
	
	public RegisterDialog(Context context)
	{
		super(context);
		try
		{
			getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle bundleSave)
	{
		try
		{
			setContentView(RResource.getLayout("zalvanor_dialog_register"));

			// get view
			userId = (EditText) findViewById(RResource.getId("userId"));
			userPwd = (EditText) findViewById(RResource.getId("userPwd"));
			userEmail = (EditText) findViewById(RResource.getId("userEmail"));
			
			ImageView register = (ImageView) findViewById(RResource.getId("register"));
			ImageView cancel  = (ImageView) findViewById(RResource.getId("cancel"));
			
			// Reads and trims the three fields only when a listener is set, then passes them on.
			// This handler does not dismiss the dialog.
			register.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(registerDialogListener != null)
					{
						String id = userId.getText().toString().trim();
						String pwd = userPwd.getText().toString().trim();
						String email = userEmail.getText().toString().trim();
						registerDialogListener.onRegister(id, pwd, email);
					}
				}
			});
			cancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cancel only dismisses the dialog; the listener is not told.
					dismiss();
				}
			});
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onStop()
	{

	}

	/**
	 * Can be called before or after the dialog is shown, because the click handler reads the field
	 * at click time.
	 */
	public void setRegisterDialogListener(RegisterDialogListener loginDialogListener)
	{
		this.registerDialogListener = loginDialogListener;
	}


	// event listener
	public interface RegisterDialogListener
	{
		void onRegister(String userId, String userPwd, String useEmail);
	}	
}
