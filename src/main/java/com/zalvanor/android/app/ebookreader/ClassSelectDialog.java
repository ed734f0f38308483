/*
 * Builds a grid of tappable icons, one for each T_Class row whose _Publisher matches the given
 * publisher id, read from the local ebook2.data database. A tap is reported to the registered
 * listener with the publisher id and name given to the constructor. onCreate opens the database,
 * runs the query and lays out the icons. onStart reopens the connection if the field is null,
 * while onStop, onBackPressed and any failure in onCreate close it and set the field to null.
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

public class ClassSelectDialog extends Dialog{
	
	/**
	 * Connection to the local database; it is set to null whenever it is closed, so onStart knows
	 * to reopen it.
	 */
	private DBFactory dbFactory = null;
	
	/**
	 * Null until setClassSelectDialogListener is called; a tap before that does nothing, and the
	 * dialog is not dismissed here.
	 */
	private ClassSelectDialogListener classSelectDialogListener = null;
	
	public interface ClassSelectDialogListener{
		/**
		 * Receives the dialog itself so the caller can dismiss it; the class id and name come from
		 * the tapped icon.
		 */
		void onClassSelected(Dialog dialog,String publisherId,String publisherName,String classId,String className);
	}
	
	private String publisherId = "";
	private String publisherName = "";
	
	public ClassSelectDialog(Context context,String publisherId,String publisherName) {
		
		super(context);
		this.publisherId = publisherId;
		this.publisherName = publisherName;
		
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	try{
    		
    		setTitle("请选择书籍类别");
    		
    		this.dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
    		
    		ScrollView scrollView = new ScrollView(this.getContext());
    		
    		// Fixed area of 607 by 303 pixels (510+97 by 260+43); the inner layout is given the
    		// same size.
    		this.setContentView(scrollView,new FrameLayout.LayoutParams(510+97,260+43));
    		
    		AbsoluteLayout contentLayout = new AbsoluteLayout(this.getContext());
            scrollView.addView(contentLayout);
            contentLayout.setBackgroundColor(Color.parseColor("#D4D0C8"));
            
            contentLayout.setLayoutParams(new FrameLayout.LayoutParams(510+97,260+43));
            
            // Long.parseLong throws on a non-numeric publisher id. The catch below then closes the
            // database, and the dialog keeps its empty layout.
            String sql = "select _ID,_Name from T_Class where _Publisher="+Long.parseLong(publisherId);
            List<Map<String,Object>> classList = this.dbFactory.queryList(sql);
            
            for(int i=0;i<classList.size();i++){
            	
            	Map<String,Object> classNT = classList.get(i);
            	
            	String _Id = (String)classNT.get("_ID");
            	String _Name = (String)classNT.get("_NAME");
            	
            	// 每行6个图标
            	int shang = i / 6;
            	int yushu = i % 6;
            	
            	// Icons are 100 by 150 with a 1-pixel gap. For i = 7 the row is 1 and the column
            	// is 1, so x = 102 and y = 152. The sixth column starts at x = 506 and ends at
            	// 606, inside the 607-pixel width.
            	int x = yushu * 101 + 1;
            	int y = shang * 151 + 1;
            	
            	MenuIconView classIcon = new MenuIconView(contentLayout.getContext()); 
                contentLayout.addView(classIcon);
                classIcon.setLayoutParams(new AbsoluteLayout.LayoutParams(100, 150, x, y));
                classIcon.setValues(_Id, -1, _Name);
                classIcon.setBackgroundColor(Color.parseColor("#D4D0C8"));
                
                classIcon.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                    	
                    	// The id and name are read from the tapped view rather than from loop
                    	// variables, so each listener reports its own icon's values.
                    	MenuIconView temp = (MenuIconView)v;
                    	
                          if(classSelectDialogListener!=null){
                        	  classSelectDialogListener.onClassSelected(ClassSelectDialog.this,ClassSelectDialog.this.publisherId,ClassSelectDialog.this.publisherName,temp.iconId,temp.iconName);
                        	  
                          }
                        
                    }
                });
               
            }
    		
    	}catch(Exception e){
    		
    		// A failed query or layout does not leave the connection open.
    		if(this.dbFactory!=null){
    			this.dbFactory.close();
    			this.dbFactory = null;
    		}
    		e.printStackTrace();
    		
    	}
    	
    	return;
    	
    }
    
    @Override
    public void onBackPressed() {  
       
    	super.onBackPressed();
        
    	if(this.dbFactory!=null){
    		this.dbFactory.close();
    		this.dbFactory = null;
    	}
    	
    }
    
    @Override
    protected void onStart(){
    	
    	super.onStart();
    	
		// Reopens the connection after onStop or onBackPressed released it.
		if(dbFactory==null){
			dbFactory = new DBFactory(SDCardUtil.APP_FORDER_PATH+"/data/ebook2.data");
		}
		
    	return;
    	
    }
    
    @Override
    protected void onStop(){
    	
    	super.onStop();
		
		// The isClosed check keeps an already closed connection from being closed again.
		if(dbFactory!=null && !dbFactory.isClosed()){
			dbFactory.close();
    		dbFactory = null;
		}
    	
    	return;
    	
    }
	
	public void setClassSelectDialogListener(ClassSelectDialogListener classSelectDialogListener) {
		
		this.classSelectDialogListener = classSelectDialogListener;
		
	}
	
}
