/*
 * Reads all publishers from a database file under the app folder and shows them in a dialog as a
 * scrollable grid of tiles, six per row. Tapping a tile passes the dialog and the tile's id and
 * name to the listener. The dialog does not dismiss itself, so closing it is left to the listener.
 * The DBFactory is opened in onCreate, reopened in onStart if a stop closed it, and closed on stop
 * or back press.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.mivizo.android.common.DBFactory;

import java.util.List;
import java.util.Map;

public class PublisherSelectDialog extends Dialog{

	private DBFactory dbFactory=null;
	
	private PublisherSelectDialogListener publisherSelectDialogListener=null;
	public PublisherSelectDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try{
			this.setTitle("选择一个出版社");
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
			  ScrollView scrollView  = new ScrollView(getContext());
				setContentView(scrollView,new FrameLayout.LayoutParams(607,303));
			
				AbsoluteLayout listView = new AbsoluteLayout(getContext());
				scrollView.addView(listView);
				listView.setBackgroundColor(Color.parseColor("#D4D0C8"));
				listView.setLayoutParams(new FrameLayout.LayoutParams(607,303));
				
			String sql="select _ID,_Name from T_Publisher";
				List<Map<String, Object>> listPublisher = dbFactory.queryList(sql);
				 
				 int k=listPublisher.size()/6;
				// six icons per row
				for (int i=0;i<listPublisher.size();i++) {
					Map<String, Object> publisher = listPublisher.get(i);
					// Both columns are cast to String, and the id must also parse as an int below.
					// A value that fails either step throws, the catch closes the database, and
					// the grid keeps only the tiles already added.
					String _Id = (String) publisher.get("_ID");
					String _Name = (String) publisher.get("_NAME");
					int shang=i/6;
					int yushu=i%6;
					// Tiles are 100 by 150 on a 101 by 151 pitch with a 1-pixel offset. For i = 7
					// the row and column are both 1, giving x 102 and y 152.
					int x=(yushu)*101+1;
					int y=(shang)*151+1;
				final MenuIconView publisherIcon = new MenuIconView(listView.getContext());
				listView.addView(publisherIcon);
				publisherIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(100,150,x,y));
				publisherIcon.setValues(_Id,Integer.parseInt(_Id), _Name);
				publisherIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 MenuIconView temp = (MenuIconView)v;
						if(publisherSelectDialogListener!=null){
							publisherSelectDialogListener.onPublisherSelected(PublisherSelectDialog.this,temp.iconId,temp.iconName);
						}
					}
				});
				}
		}catch(Exception e){
			if(dbFactory!=null){
				dbFactory.close();
				dbFactory=null;
			}
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(dbFactory!=null&&!dbFactory.isClosed()){
			dbFactory.close();
			dbFactory=null;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// After onStop has closed and cleared the factory, showing the dialog again reopens the
		// same file here. On first show, onCreate has already opened it.
		if(dbFactory==null){
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(dbFactory!=null&&!dbFactory.isClosed()){
			dbFactory.close();
			dbFactory=null;
		}
	}
	
	public void setPublisherSelectDialogListener(PublisherSelectDialogListener publisherSelectDialogListener){
		this.publisherSelectDialogListener = publisherSelectDialogListener;
	}
	
	public static interface PublisherSelectDialogListener{
		public void onPublisherSelected(Dialog dialog,String sequence,String name);
	}

}
