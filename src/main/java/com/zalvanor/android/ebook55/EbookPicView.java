/*
 * Draws one thumbnail cell made of a hidden red overlay that marks selection, a centered image
 * loaded from a file path, and a 1-based page number. The page number is shown only when that file
 * is missing and a default cover is used instead. The owning dialog toggles the overlay through
 * setSelected.
 */
package com.zalvanor.android.ebook55;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.RResource;

import java.io.File;

class EbookPicView extends RelativeLayout{
	private RelativeLayout statusBg=null;
	public int index;
	public EbookPicView(Context context,int index,String path,float textSizedp) {
		super(context);
		this.index=index;
		try{
			setBackgroundResource(RResource.getDrawable("eb_menu_slt_bg"));
			statusBg =new RelativeLayout(getContext());
			this.addView(statusBg, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
			statusBg.setBackgroundColor(Color.RED);
			statusBg.setVisibility(GONE);
			RelativeLayout.LayoutParams lpImage=new RelativeLayout.LayoutParams((int)(Widget2.ScreenWidth*0.1625f),(int)(Widget2.ScreenHeight*0.12675f));
			// -1 is RelativeLayout.TRUE, so the image is centered both horizontally and
			// vertically.
			lpImage.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
			lpImage.addRule(RelativeLayout.CENTER_VERTICAL, -1);
		
			ImageView img=new ImageView(getContext());
			this.addView(img, lpImage);
			
			LayoutParams txt_LP = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			txt_LP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			txt_LP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			TextView txt = new TextView(getContext());
			txt.setPadding((int)(Widget2.ScreenWidth*0.025f), 0, 0, (int)(Widget2.ScreenHeight*0.0125f));
			// Shows index + 1, so the cell at index 0 reads 1.
			txt.setText(""+(index+1));
			txt.setTextSize(textSizedp-2);
			txt.setTextColor(Color.parseColor("#BFBFBF"));
			this.addView(txt, txt_LP);

			File file=new File(path);
			// If the file exists, the label is hidden and the bitmap is decoded at full size.
			// Otherwise the default cover and the page number appear.
			if(file.exists()){
				txt.setVisibility(GONE);
				img.setImageBitmap(BitmapFactory.decodeFile(path));
			}else{
				txt.setVisibility(VISIBLE);
				img.setImageResource(R.drawable.default_brief_cover);
				
			}
		}catch(Exception e){
		    	e.printStackTrace();
		}
	}

	/**
	 * Ignores any click listener; cells respond through touch listeners instead.
	 */
	@Override
	public void setOnClickListener(OnClickListener l) {
	}

	/**
	 * Only toggles the overlay and does not call super, so the view's own selected state is left
	 * unchanged.
	 */
	@Override
	public void setSelected(boolean selected) {
		if(selected){		
			statusBg.setVisibility(VISIBLE);
		}else{
			statusBg.setVisibility(GONE);
		}
	}
	
}
