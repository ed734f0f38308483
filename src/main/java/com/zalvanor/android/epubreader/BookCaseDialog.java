/*
 * A popup of image buttons for a bookcase item. Each button reports one choice to
 * BookCaseDialogListener and then cancels the dialog. The constructor keeps the download flag and
 * listener and applies a theme. onCreate goes fullscreen, inflates the layout, sizes every part as
 * a fraction of ShowConstant.displayHeight, and shows either the download button or the pause
 * button depending on the flag.
 */
package com.zalvanor.android.epubreader;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mivizo.android.view.BookCaseDialogListener;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;
import com.zalvanor.android.view.ShowConstant;

public class BookCaseDialog extends Dialog {
    private BookCaseDialogListener mListener;
	private boolean mDownLoad;
	
	public BookCaseDialog(EbookActivity context, boolean isDownLoad, BookCaseDialogListener listener) {		
        super(context);
        // The fields are set before the theme lookup, so if the lookup throws, the error is
        // printed and the dialog keeps its flag and listener with the default theme.
        try {
        	mDownLoad = isDownLoad;
            mListener = listener;
            getContext().setTheme(RResource.getStyle("Dialog_Translucent_NoTitle"));
		} catch (Exception e) {e.printStackTrace();}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, which comes later here.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setCanceledOnTouchOutside(true);	//除框外，点击其他地方是否关闭dialog  
		
		setContentView(R.layout.bookcase_dialog_layout);
		initSaoMIaoDialog();
	}
	
	private void initSaoMIaoDialog(){		
        LinearLayout mImport_button_layout = (LinearLayout)findViewById(R.id.import_button_layout2);        
        mImport_button_layout.setGravity(Gravity.CENTER);  
        // All sizes scale with display height. For example, displayHeight=1000 gives a 440×313
        // layout and 440×78 buttons.
        mImport_button_layout.getLayoutParams().height = (int) (ShowConstant.displayHeight*0.3133);
        mImport_button_layout.getLayoutParams().width = ((int)(ShowConstant.displayHeight*0.44));
        
        ImageView bookcase_title= (ImageView)this.findViewById(R.id.bookcase_title);
        bookcase_title.getLayoutParams().width=((int)(ShowConstant.displayHeight*0.44));
        bookcase_title.getLayoutParams().height=((int)(ShowConstant.displayHeight*0.0783));
        
        ImageView bookcase_download= (ImageView)this.findViewById(R.id.bookcase_download);
        
		// The download and cancel buttons get fresh LinearLayout.LayoutParams of the same size
		// instead of resizing their inflated params.
		LinearLayout.LayoutParams dialog_textP =
				new LinearLayout.LayoutParams((int)(ShowConstant.displayHeight*0.44),(int)(ShowConstant.displayHeight*0.0783));
		bookcase_download.setLayoutParams(dialog_textP);
		bookcase_download.setOnClickListener(new View.OnClickListener() {				
            @Override  
            public void onClick(View v) {
            	// Every click handler reads mListener when clicked, so a null listener throws at
            	// that point. Each handler passes true and then cancels.
            	mListener.isStopDownLoad(true);
            	cancel();
            }  
        }); 
		
        ImageView bookcase_delete= (ImageView)this.findViewById(R.id.bookcase_delete);
        bookcase_delete.getLayoutParams().width=((int)(ShowConstant.displayHeight*0.44));
        bookcase_delete.getLayoutParams().height=((int)(ShowConstant.displayHeight*0.0783));
        ImageView bookcase_pause= (ImageView)this.findViewById(R.id.bookcase_pause);
        bookcase_pause.getLayoutParams().width=((int)(ShowConstant.displayHeight*0.44));
        bookcase_pause.getLayoutParams().height=((int)(ShowConstant.displayHeight*0.0783));

        bookcase_pause.setOnClickListener(new View.OnClickListener() {				
            @Override  
            public void onClick(View v) {
            	mListener.isGoOnDownLoad(true);
            	cancel();
            }  
        }); 
        bookcase_delete.setOnClickListener(new View.OnClickListener() {				
            @Override  
            public void onClick(View v) {					 		
				mListener.isDelete(true);
				cancel();
            }  
        }); 
        
		// When mDownLoad is true, the pause button (which calls isGoOnDownLoad) is hidden. When it
		// is false, the download button (which calls isStopDownLoad) is hidden.
		if(mDownLoad) {
			bookcase_pause.setVisibility(View.GONE);
		} else {
			bookcase_download.setVisibility(View.GONE);
		}
        
        ImageView cancel = (ImageView)findViewById(R.id.import_cancle); 
        LinearLayout.LayoutParams cancelLP = new LinearLayout.LayoutParams((int)(ShowConstant.displayHeight*0.44),(int)(ShowConstant.displayHeight*0.0783));
        cancel.setLayoutParams(cancelLP);
        cancel.setOnClickListener(new View.OnClickListener() {				
            @Override  
            public void onClick(View v) {
            	mListener.isCancle(true);
            	cancel();
            }  
        });
        
	}
	
	/**
	 * Replaces the constructor's listener. Later clicks use the new listener because the handlers
	 * read the field at click time.
	 */
	public void setBookCasetDialogListener(BookCaseDialogListener downListener){
        mListener = downListener;  
    }
	
}
