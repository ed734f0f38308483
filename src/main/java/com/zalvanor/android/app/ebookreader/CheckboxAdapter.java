/*
 * Adapts a list of maps with "Name", "Size" and "Path" keys into rows of text plus a checkbox.
 * Selection is held in the static isSelected map keyed by row position. Each construction replaces
 * the map and resets every row to false, and because the map is public it can be read and changed
 * from outside the adapter. getView inflates and sizes a row once, caches its views in a
 * ViewHolder tag, and re-binds text, colour and checked state on every call.
 */
package com.zalvanor.android.app.ebookreader;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvanor.android.view.ShowConstant;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckboxAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mData; 
	private float displayWidth;
	private float displayHeight;
	private float textSizedp;
	/**
	 * Static, so all instances share it, and the newest adapter's map replaces any earlier one.
	 */
	public static Map<Integer, Boolean> isSelected;
	private String originalName = ""; 
	
	/**
	 * Text sizes go to TextView.setTextSize (sp by default), and rows use 5 less than textSize.
	 */
	public CheckboxAdapter(Context context,List<Map<String, Object>> data,float displayWidth,float displayHeight,float textSize){
		this.mInflater=LayoutInflater.from(context);
		this.mData=data;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		this.textSizedp = textSize;
		isSelected = new HashMap<Integer, Boolean>();  
		
		// One entry per row index. Rows added to data after construction have no entry, so
		// unboxing a missing entry in getView would throw a NullPointerException.
		for(int j = 0;j < mData.size();j++){
			isSelected.put(j, false);
		}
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
	
	public String getbookName(){
		return originalName;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null; 
        // Rows are inflated and sized only when no recycled view is offered; otherwise the holder
        // comes back from the tag.
        if (convertView == null) {  
            holder=new ViewHolder();
            convertView = mInflater.inflate(R.layout.sdcard_list, null);
     		// Row height is 6.875% of the display height; 800 px gives 55 px.
     		AbsListView.LayoutParams layoutParams =new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)((float)ShowConstant.displayHeight * 0.06875f));
			convertView.setLayoutParams(layoutParams);
			
            holder.bookName = (TextView)convertView.findViewById(R.id.txt_tv);
            holder.bookSize = (TextView)convertView.findViewById(R.id.txt_size);
            holder.bookPath = (TextView)convertView.findViewById(R.id.txt_path);
            holder.cBox = (CheckBox) convertView.findViewById(R.id.selected);
            holder.bookName = (TextView) convertView.findViewById(R.id.txt_tv);
			holder.bookName.setGravity(Gravity.CENTER_VERTICAL);
			holder.bookName.setTextSize(textSizedp - 5f);
			// Adding 0.5 rounds to the nearest pixel; 480 x 0.04375 = 21, and 21.5 truncates to
			// 21.
			holder.bookName.setPadding((int)((float)displayWidth * 0.04375f + 0.5f), 0, 0, 0);
			// Name 72.5%, size 15% and checkbox 4% of the width, plus a 4% right margin on the
			// checkbox, together make 95.5% of the display width.
			LinearLayout.LayoutParams bookName_P = new LinearLayout.LayoutParams(
					(int) ((float) ShowConstant.displayWidth * 0.725f),
					(int) ((float) ShowConstant.displayHeight * 0.06875f));
			holder.bookName.setLayoutParams(bookName_P);
			
            holder.bookSize = (TextView) convertView.findViewById(R.id.txt_size);
			holder.bookSize.setGravity(Gravity.CENTER_VERTICAL);
			holder.bookSize.setPadding((int)((float)displayWidth * 0.02f + 0.5f), 0, 0, 0);
			LinearLayout.LayoutParams bookSize_P = new LinearLayout.LayoutParams(
					(int) ((float) ShowConstant.displayWidth * 0.15f),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			holder.bookSize.setLayoutParams(bookSize_P);
			holder.bookSize.setTextSize(textSizedp - 5f);
			
			holder.cBox = (CheckBox) convertView.findViewById(R.id.selected);
			holder.cBox.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams cBox_P = new LinearLayout.LayoutParams(
					(int) ((float) ShowConstant.displayWidth * 0.04f),
					(int) ((float) ShowConstant.displayWidth * 0.04f));
			cBox_P.setMargins(0, 0, (int) ((float) ShowConstant.displayWidth * 0.04f), 0);
			holder.cBox.setLayoutParams(cBox_P);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }
        // Selected rows show black text and unselected rows grey, so recycled rows need both
        // branches.
        if(isSelected.get(position)){
        	holder.bookName.setTextColor(Color.BLACK);
        	holder.bookSize.setTextColor(Color.BLACK);
        }else{
        	holder.bookName.setTextColor(Color.parseColor("#ABABAB"));
        	holder.bookSize.setTextColor(Color.parseColor("#ABABAB"));
        }
        
        // Every map must hold non-null Name, Size and Path values, since toString is called on
        // each.
        String s = mData.get(position).get("Name").toString().toString();
        
        String fileName = s;
		
        holder.bookName.setText(fileName);
        holder.bookSize.setText(mData.get(position).get("Size").toString());
        holder.bookPath.setText(mData.get(position).get("Path").toString());
        // Re-applied on each bind, because a recycled checkbox keeps the state of the row it last
        // showed.
        holder.cBox.setChecked(isSelected.get(position));
        return convertView;
	}
	
	/**
	 * Holds the row's views in the convertView tag so recycled rows skip findViewById.
	 */
	public final class ViewHolder{
        public TextView bookName;
        public TextView bookSize;
        public CheckBox cBox;
        public TextView bookPath;
    }

}
