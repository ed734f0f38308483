/*
 * Builds a horizontal popup bar of text buttons that act on the currently selected word, and
 * handles clicks on those buttons. The constructor wraps a LinearLayout in a PopupWindow. A
 * subclass's createControlPanel then fills it through addButton before one of the showPopupWindow
 * overloads displays it. A click copies the word held in the GetWord singleton to the clipboard
 * (except in the cancel branch), then shares it or opens a web page. It then dismisses the window,
 * removes the buttons and notifies the registered selectWordListener. Because the buttons are
 * removed on every close, createControlPanel has to run again before the next show.
 */
package com.zalvanor.android.epubreader.getword;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.frontia.Frontia;
import com.baidu.frontia.api.FrontiaAuthorization;
import com.baidu.frontia.api.FrontiaSocialShare;
import com.baidu.frontia.api.FrontiaSocialShareContent;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.view.ShareListener;
import com.zalvanor.android.view.ShowConstant;

import java.io.File;

abstract class ButtonsPopupPanel implements View.OnClickListener{
	/**
	 * Assigned each time an ActionButton is constructed, so it is only set once at least one
	 * button exists; share() relies on it.
	 */
	private FrontiaSocialShare mSocialShare;
	/**
	 * Reused for every share; share() overwrites its text, link and image each time.
	 */
	private FrontiaSocialShareContent mImageContent = new FrontiaSocialShareContent();
	private LinearLayout mLayout;
	private PopupWindow myWindow;
	/**
	 * Base font size computed from the display size; buttons use this value minus 4.
	 */
	private float      mTextSizedp; 
	private Context mContext;
	private selectWordListener mListener;
	
	public ButtonsPopupPanel(Context context, int width, int height ) {
		mContext = context;
		
		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.HORIZONTAL);
		mLayout.setGravity(Gravity.CENTER);
		mLayout.setBackgroundResource(R.drawable.epub_selectwordbg);
		// Padding scales with screen width, truncated to int: a 1080-pixel-wide display gives 10
		// left and right, 6 top and 8 bottom.
		mLayout.setPadding((int)(ShowConstant.displayWidth*0.01), (int)(ShowConstant.displayWidth*0.006), 
				(int)(ShowConstant.displayWidth*0.01), (int)(ShowConstant.displayWidth*0.008));
		
		// The last argument makes the window non-focusable.
		myWindow=new PopupWindow(mLayout, width, height, false);
		mTextSizedp=ShowConstant.adjustFontSize(ShowConstant.displayWidth, ShowConstant.displayHeight);
	}
	
	
	/**
	 * Subclasses add their buttons here through addButton; it must be called before each show
	 * because dismissal empties the layout.
	 */
	abstract void createControlPanel();

	protected void addButton(String actionId, boolean isCloseButton, int StringId) {
		final ActionButton button = new ActionButton(mContext, actionId, isCloseButton);
		button.setText(mContext.getResources().getText(StringId));
		button.setGravity(Gravity.CENTER);
		button.setTextSize(mTextSizedp-4);
		button.setTextColor(Color.BLACK);
		button.setBackgroundResource(R.drawable.btn_default);
		// FILL_PARENT with weight 1 on every button splits the bar evenly, so four buttons each
		// get a quarter of the width.
		LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		layoutParam.weight=1;
		mLayout.addView(button, layoutParam);
		button.setOnClickListener(this);
	}

	/**
	 * Places the popup at an absolute position in the parent's window, interpreted through the
	 * gravity.
	 */
	protected void showPopupWindow(View parent, int gravity, int x, int y) {
		myWindow.showAtLocation(parent, gravity, x, y);
	}
	
	/**
	 * Anchors the popup below the parent view, shifted by the offsets.
	 */
	protected void showPopupWindow(View parent, int xoff, int yoff) {
		myWindow.showAsDropDown(parent, xoff, yoff);
	}
	
	/**
	 * Removing the views as well as dismissing means createControlPanel must be called again
	 * before the popup is reused.
	 */
	protected void dismisssPopupWindow(){
		mLayout.removeAllViews();
		myWindow.dismiss();
	}
	
	/**
	 * A TextView tagged with the action id that onClick dispatches on; its constructor also
	 * fetches the Frontia social-share object and binds it to the context.
	 */
	class ActionButton extends TextView {
		final String ActionId;
		final boolean IsCloseButton;

		ActionButton(Context context, String actionId, boolean isCloseButton) {
			super(context);
			this.ActionId = actionId;
			this.IsCloseButton = isCloseButton;
			mSocialShare = Frontia.getSocialShare();
			mSocialShare.setContext(context);
			
		}
	}


	


	/**
	 * Any id that matches none of the three named actions falls through to the cancel branch.
	 */
	public void onClick(View view) { 
		try {
			// Exceptions from any step, including this cast, are only printed, and the remaining
			// steps of that branch are skipped.
			final ActionButton button = (ActionButton)view;
			if(button.ActionId == "selectionCopyToClipboard"){
				ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText( GetWord.getInstance().mSelectWord );	
				myWindow.dismiss();
				mListener.copy();
				mLayout.removeAllViews();

			}else if(button.ActionId == "selectionShare"){
				ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText( GetWord.getInstance().mSelectWord );	
				// The share is started before the window is dismissed.
				share();
				myWindow.dismiss();
				mListener.share();
				mLayout.removeAllViews();

			}else if(button.ActionId == "selectionTranslate"){
				ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText( GetWord.getInstance().mSelectWord );	
				// A VIEW intent on a fixed web address; the word only reaches that page if the
				// user pastes it from the clipboard.
				Intent intent = new Intent();       
				intent.setAction("android.intent.action.VIEW");    
				Uri content_url = Uri.parse("http://www.baike.baidu.com");   
				intent.setData(content_url);  
				mContext.startActivity(intent);
				mListener.translate();
				myWindow.dismiss();
				mLayout.removeAllViews();

				
			}else {
				myWindow.dismiss();
				mListener.cancel();
				mLayout.removeAllViews();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Builds the share text from the book name in 《》 followed by the quoted word. It picks an
	 * image and starts a batch share that reports through a ShareListener.
	 */
	private void share() {
		mSocialShare.setClientId(FrontiaAuthorization.MediaType.WEIXIN.toString(), "YOUR_WEIXIN_APP_ID");
		mImageContent.setContent("《"+GetWord.getInstance().mBookName+"》中的\"" + GetWord.getInstance().mSelectWord+"\"");
		mImageContent.setLinkUrl("");
		
		File fileImgCover = new File(SDCardUtil.APP_FORDER_PATH +"/img_cover/" + GetWord.getInstance().mEbookId);
		String imgPath = "";
		// The cover named by the ebook id under img_cover is used only when the id is non-null and
		// non-empty and that path is a regular file; otherwise the default image in the app folder
		// is used.
		if((GetWord.getInstance().mEbookId != null && !"".equals(GetWord.getInstance().mEbookId)) && fileImgCover.isFile()){
			imgPath = SDCardUtil.APP_FORDER_PATH + "/img_cover/" + GetWord.getInstance().mEbookId;
		}else{
			imgPath = SDCardUtil.APP_FORDER_PATH + "/sina_weibo_default.png"; 
		}
		mImageContent.setImageUri(Uri.parse(imgPath));
		mSocialShare.share(mImageContent, FrontiaAuthorization.MediaType.BATCHSHARE.toString(), new ShareListener(mContext), true);
		
	}


	/**
	 * Every click calls back through this listener, so it has to be set before the popup is shown.
	 */
	public void setOnselectWordListener(selectWordListener listener) {
		mListener = listener;
	}
	
	
	/**
	 * One callback per button action; cancel also covers any unrecognised action id.
	 */
	interface selectWordListener{
		void cancel();
		void copy();
		void share();
		void translate();
	}
}
