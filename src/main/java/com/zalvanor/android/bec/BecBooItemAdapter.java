/*
 * Fills the book grid from a list of maps, one cell per map. getView inflates bec_bookitem once
 * per recycled cell, sizes it from displayWidth and keeps its views in a ViewHolder tag. On every
 * bind it loads the cover named by the map's _ID and shows its BOOKNAME. Covers come from the
 * img_cover folder under SDCardUtil.APP_FORDER_PATH, falling back to the default_cover drawable
 * when no file exists.
 */
package com.zalvanor.android.bec;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.R;
import com.zalvanor.android.app.ebookreader.SDCardUtil;
import com.zalvanor.android.view.ShowConstant;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class BecBooItemAdapter extends BaseAdapter {
	
	  private LayoutInflater mInflater;  
	  
	  /**
	   * Each map must hold non-null _ID and BOOKNAME values, since getView calls toString on both;
	   * the list is kept as passed, not copied.
	   */
	  private List<Map<String, Object>> mData; 
	  
	  public static Map<Integer, Boolean> isSelected;
	  
	  private Context context;
	  
	  private float displayWidth; 
	  
	  private float displayHeight;  
	  
	  private float textSizedp;
	  
	  public BecBooItemAdapter(Context context,List<Map<String, Object>> mData,float displayWidth,float displayHeight,float textSizedp){  
	   mInflater = LayoutInflater.from(context);  
	   this.context =context;
	   this.mData = mData;  
	   this.displayWidth = displayWidth;  
	   this.displayHeight = displayHeight;
	   this.textSizedp=textSizedp;
	  }  
	  
	  @Override  
	  public int getCount() {  
	   return mData.size();  
	  }  
	  
	  @Override  
	  public Object getItem(int position) {  
	   return null;  
	  }  
	  
	  @Override  
	  public long getItemId(int position) {  
	   return 0;  
	  }  
	  
	  @Override  
	  public View getView(int position, View convertView, ViewGroup parent) {  
	   ViewHolder holder = null;  
	   // A fresh cell is built only when there is no recycled view; otherwise the holder saved
	   // with setTag is reused.
	   if(convertView==null){  
	    
	    holder=new ViewHolder();    
	    convertView = mInflater.inflate(R.layout.bec_bookitem, null);
	    // Cell width is a third of the showWidthRote area: with displayWidth 720, 720 × 0.879 / 3
	    // = 210.96, cast down to 210.
	    AbsListView.LayoutParams layoutParams=new  AbsListView.LayoutParams((int)(displayWidth*BecActivity.showWidthRote/3f), AbsListView.LayoutParams.WRAP_CONTENT);
	    convertView.setLayoutParams(layoutParams);
	    
	    holder.bookcover=(ImageView)convertView.findViewById(R.id.item_iv);
	    LinearLayout.LayoutParams bookcover_P=new LinearLayout.LayoutParams(
	    		 (int)(displayWidth*0.14791666f), (int)(displayWidth*0.20208333f));
	    bookcover_P.gravity=Gravity.CENTER_HORIZONTAL;
	    holder.bookcover.setLayoutParams(bookcover_P);
	    
	    holder.bookName=(TextView)convertView.findViewById(R.id.item_tv);
	    holder.bookName.setGravity(Gravity.CENTER);
	    holder.bookName.setTextSize(textSizedp-7f);
	    holder.bookName.setPadding(0, (int)(displayWidth*0.01875f+0.5f), 0, 0);
	    holder.bookName.setEllipsize(TextUtils.TruncateAt.END);
	    holder.bookName.setSingleLine();
	    LinearLayout.LayoutParams bookName_P=new LinearLayout.LayoutParams(-1, -2);
	    bookName_P.gravity=Gravity.CENTER_HORIZONTAL;
	    holder.bookName.setLayoutParams(bookName_P);
	    convertView.setTag(holder);  
	    
	    
	   }  
	   else   
	   {  
	    holder = (ViewHolder)convertView.getTag();  
	   }  
	   
	   // The cover is decoded again on every bind; nothing is cached between calls.
	   holder.bookcover.setImageBitmap(createBookCoverBitmap2(mData.get(position).get("_ID").toString()));

	   holder.bookName.setText(mData.get(position).get("BOOKNAME").toString().toString());  
	   return convertView;  
	  }  
	  
	  public Bitmap createBookCoverBitmap2(String dataId)
	    {
	        String path = SDCardUtil.APP_FORDER_PATH + "/img_cover/" + dataId;
	        Bitmap comb = null;
	        FileInputStream ins = null;
	        File file = new File(path);
	        try
	        {
	            // Two-pass decode: the first call only reads the image size into options.
	            // computeSampleSize turns that size and displayHeight into inSampleSize, and the
	            // second call decodes the pixels as ARGB_4444.
	            if(file.exists())
	            {
	            	  ins = new FileInputStream(file);
	            	  FileDescriptor fd = ins.getFD();
	                BitmapFactory.Options options = new BitmapFactory.Options();
	            	options.inSampleSize = 1;
	            	options.inJustDecodeBounds = true;
	                comb=BitmapFactory.decodeFileDescriptor(fd, null, options);
	            	options.inSampleSize = EbookActivity.computeSampleSize(options, (int)ShowConstant.displayHeight);
	                options.inJustDecodeBounds = false;
	                options.inDither = false;
	                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
	                comb=BitmapFactory.decodeFileDescriptor(fd, null, options);
	                
	            	if (ins != null)
	                    ins.close();
	            }else{
	            	// A missing file gives the bundled default cover instead.
	            	comb=BitmapFactory.decodeResource(context.getResources(), R.drawable.default_cover);
	            }
	        }
	        catch (Exception ce)
	        {
	            // On failure, the stream is closed and any partly built bitmap is recycled, so the
	            // method returns null and the ImageView is cleared.
	            try
	            {
	                if (ins != null)
	                    ins.close();
	            }
	            catch (IOException e)
	            {
	                e.printStackTrace();
	            }
	            if(comb!=null && !comb.isRecycled()){
            		comb.recycle();
	            	comb=null;
	            }
	        }
	        return comb;
	    }
	  
	  /**
	   * Holds one cell's views so recycled cells skip findViewById.
	   */
	  public final class ViewHolder{  
	   public ImageView bookcover;
	   public TextView bookName;
	  }  
}
