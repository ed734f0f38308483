/*
 * Shows a full-screen dialog that holds one VideoView with media controls. onCreate builds the
 * view, playVideoDataId points it at a cached video file, and onStop stops playback. The
 * constructor sets the theme before onCreate runs, and playVideoDataId depends on onCreate having
 * already created the view.
 */
package com.zalvanor.android.ebook55;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.RResource;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.io.File;

public class VideoDialog extends Dialog{
	
	private VideoView video=null;
	private MediaController mc=null;
	private EbookActivity ebookActivity=null;
		
	public VideoDialog(Context context,EbookActivity ebookActivity) {
		super(context);
		this.ebookActivity=ebookActivity;
		try {
			// A failed theme lookup is only logged, so the dialog still opens with its default
			// theme.
			getContext().setTheme(RResource.getStyle("Dialog_Fullscreen"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			video = new VideoView(getContext());
			setContentView(video);	
			mc=new MediaController(ebookActivity);			
			video.setMediaController(mc);
			video.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playVideoDataId(int dataId,int ebookId,int progress) {
		String url=SDCardUtil.APP_FORDER_PATH+"/temp/res/"+ebookId+"/video/"+dataId;
		File videoFile=new File(url);
		// When no file exists at the path, the view keeps whatever source it had before.
		if(videoFile.exists()){
			Uri uri = Uri.parse(url);
			video.setVideoURI(uri);
		}		
	}

	@Override
	protected void onStop() {		
		super.onStop();
		video.stopPlayback();
	}
	

	
}
