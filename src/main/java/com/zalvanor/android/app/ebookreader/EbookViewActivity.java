/*
 * Opens one downloaded ebook and shows it full screen, and plays the book's music and sound
 * effects. In onCreate the book file is parsed into ebook2, video extensions are written to the
 * local database, an EbookWidget is built and scaled to the screen, and the book's open mode is
 * read from the shelf table into that widget. The lifecycle callbacks then pass through to the
 * widget. The widget calls back into the public audio methods, which read files from
 * temp/res/<ebookId>/audio/<dataId>. Music uses a single MediaPlayer, and effects use a SoundPool
 * whose ids are tracked per dataId.
 */
package com.zalvanor.android.app.ebookreader;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.mivizo.android.common.DBFactory;
import com.mivizo.android.common.DateUtil;
import com.mivizo.android.common.MyLog;
import com.zalvanor.android.adc32.Reader;
import com.zalvanor.android.ebook55.Ebook2;
import com.zalvanor.android.ebook55.EbookWidget;
import com.zalvanor.android.ebook55.Widget2;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EbookViewActivity extends EbookActivity {
	
	/**
	 * Intent extra holding the book id; onCreate opens downloads/<id>.US under the app folder.
	 */
	public static final String KEY_EBOOK_ID = "ebookId";
	
	public ProgressDialog loadDialog;
	
	/**
	 * Set by createEbookWidget and set back to null in onDestroy; it stays null if widget creation
	 * throws, so each lifecycle forward checks it first.
	 */
	public EbookWidget ebookWidget = null;
	/**
	 * Parsed in onCreate; createEbookWidget then overwrites its ebookWidth and ebookHeight with
	 * the page size scaled to the screen.
	 */
	private Ebook2 ebook2 = new Ebook2();
	private Reader reader = null;
	/**
	 * pauseEbookId and waitEbookIdList are filled by turnDownStatus(5) and read back by
	 * turnDownStatus(1).
	 */
	private String pauseEbookId = "";
	private List<Map<String, Object>> waitEbookIdList = null;
	
	private MediaPlayer mediaPlayer = null;
	private SoundPool soundPool = null;
	/**
	 * Maps a book dataId to the sound id that SoundPool.load returned, which is what play and
	 * unload take.
	 */
	private Map<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
		 //音乐 实例
		mediaPlayer = new MediaPlayer();
    	
    	/**音效 实例*/
		soundPool = new SoundPool(256, AudioManager.STREAM_MUSIC, 100);
		
		// Any failure in these steps is only printed and the rest are skipped; for example, no
		// extras makes getExtras() return null, and no widget is created.
		try {
			SDCardUtil sdu = new SDCardUtil();
			reader = sdu.getLatestLoginReader();
			String ebookId = getIntent().getExtras().getString(KEY_EBOOK_ID);
			
			// The book file is opened only long enough to build its element table and write out the
			// resources the page widgets read, then closed.
			ebook2.open(SDCardUtil.APP_FORDER_PATH + 
					"/downloads/" + ebookId + 
					".US");
			ebook2.createElemsTable();
			ebook2.saveTempResData();
			ebook2.close();
			saveVideoExtNames();
			
			
			MyLog.i("EbookViewActivity", "打开电子书完毕        ebookId=" + ebookId);
			
			createEbookWidget();
			
			// Writes ebookWidget.openMode, so it must run after createEbookWidget has made the
			// widget.
			updatePageCount();
			
			// A result of -1 leaves the window brightness as it is.
			int brightness = getBrightNess();
			if (brightness != -1) {
				setBrightness(this, brightness);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 视频的扩展名记入T_Video_extName，VideoWidget按它找视频文件
	 */
	private void saveVideoExtNames() {
		DBFactory factory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
		try {
			// One timestamp is shared by every row in this batch.
			String time = new DateUtil().getYMDHMSTime(DateUtil.Format_EN_yyyy_MM_dd_HH_mm_ss);
			// One row per video data id and extension; an empty map inserts nothing.
			for (Map.Entry<Integer, String> ext : ebook2.extNameMap.entrySet()) {
				ContentValues values = new ContentValues();
				values.put("_dataId", ext.getKey());
				values.put("_extName", ext.getValue());
				values.put("_Time", time);
				factory.insert("T_Video_extName", null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Placed after the catch so the database is closed even when an insert throws.
		factory.close();
	}
	
	private void createEbookWidget() {		
        try {
        	// Widget2 keeps these as static fields, so every widget scales against the same screen
        	// size; width and height come from EbookActivity.
        	Widget2.ScreenWidth = width;
        	Widget2.ScreenHeight = height;
        	
        	ebookWidget = new EbookWidget();
			        	
        	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				ebookWidget.orientation = Configuration.ORIENTATION_LANDSCAPE;
				// An orientationType of 2 in landscape requests portrait, and an orientationType
				// of 1 in portrait requests landscape.
				if (ebook2.orientationType == 2) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				ebookWidget.contextView = (AbsoluteLayout) inflateView("l_zalvanor_widget_ebook");	
				// Swaps the book's sides so its long side matches the landscape screen's; for
				// example, 600x800 becomes 800x600.
				if(ebook2.ebookWidth < ebook2.ebookHeight){
					int temp = ebook2.ebookWidth;
					ebook2.ebookWidth = ebook2.ebookHeight;
					ebook2.ebookHeight = temp;
				}
			}
			
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				ebookWidget.orientation = Configuration.ORIENTATION_PORTRAIT;
				if (ebook2.orientationType == 1) {	
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				ebookWidget.contextView = (AbsoluteLayout) inflateView("zalvanor_widget_ebook");
				// The portrait case of the same swap; for example, 800x600 becomes 600x800.
				if(ebook2.ebookWidth > ebook2.ebookHeight){
					int temp = ebook2.ebookWidth;
					ebook2.ebookWidth = ebook2.ebookHeight;
					ebook2.ebookHeight = temp;
				}
			}
			
			Widget2.widthRatio = (double)Widget2.ScreenWidth / ebook2.ebookWidth;
			Widget2.heightRatio = (double)Widget2.ScreenHeight / ebook2.ebookHeight;
			
			// Uses the smaller ratio for both axes to keep the page's aspect. Example: screen
			// 1280x800 and book 800x600 give ratios 1.6 and 1.333, so the page becomes
			// (int)(800*1.333)=1066 by 800.
			if (Widget2.heightRatio < Widget2.widthRatio) {//竖屏小于横屏
				Widget2.widthRatio = Widget2.heightRatio;
				double whRatiaoEbook = (double) ebook2.ebookWidth / ebook2.ebookHeight;
				ebook2.ebookWidth = (int) (Widget2.ScreenHeight * whRatiaoEbook);
				ebook2.ebookHeight = Widget2.ScreenHeight;
			} else if (Widget2.heightRatio > Widget2.widthRatio) {//竖屏大于横屏
				Widget2.heightRatio = Widget2.widthRatio;		
				double hwRatiaoEbook = (double) ebook2.ebookHeight / ebook2.ebookWidth;
				ebook2.ebookWidth = Widget2.ScreenWidth; 
				ebook2.ebookHeight = (int) (Widget2.ScreenWidth * hwRatiaoEbook); 
				
				
			} else {
				// Equal ratios mean the page fills the screen exactly.
				ebook2.ebookWidth = Widget2.ScreenWidth; 
				ebook2.ebookHeight = Widget2.ScreenHeight;
			}
			// The container spans the whole screen at the origin, while the scaled page size stays
			// in ebook2.
			ebookWidget.layoutParams = new AbsoluteLayout.LayoutParams(Widget2.ScreenWidth, Widget2.ScreenHeight, 0, 0);
			
			
			MyLog.i("EbookWidget","-----ebook2.ebookHeight:" + ebook2.ebookHeight + "  ebook2.ebookWidth:" + ebook2.ebookWidth);
			
			ebookWidget.ebookActivity = this;
			ebookWidget.ebook2 = ebook2;
			getGlobalContainer().addView(ebookWidget.contextView, ebookWidget.layoutParams);
			
			ebookWidget.onCreated();
			
			ebookWidget.beginRead();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updatePageCount() {
		DBFactory factory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
        try {
        	//查询电子书状态
        	String sqlFree = "select _Mode from T_Reader_Space_Shelf" +
			        			" where _ID=" + ebook2.ebookId;
		    Map<String, Object> mapFree = factory.queryMap(sqlFree);
		    if (mapFree != null) {
		    	// The value must arrive as a numeric String; a ClassCastException or
		    	// NumberFormatException is caught below and leaves openMode unchanged.
		    	ebookWidget.openMode = Integer.parseInt((String)mapFree.get("_MODE"));
		    } else {
		    	// A missing shelf row is reported through the same catch, which closes the
		    	// factory.
		    	throw new Exception("没有找到电子书    ebookId=" + ebook2.ebookId);
		    }
		    
		    factory.close();
		    
        } catch (Exception e) {
        	factory.close();
            e.printStackTrace();
        }  
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if(ebookWidget!=null) {
			ebookWidget.onStart();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		if(ebookWidget!=null) {
			ebookWidget.onStop();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores the default brightness, since onCreate may have applied a saved one.
		setDefaultBrightNess();
		
        if(ebookWidget!=null) {
        	ebookWidget.onDestroy();
        }
        
        //从容器中移除电子书视图
        if(ebookWidget != null && globalContainer.indexOfChild(ebookWidget.contextView) > -1){
			globalContainer.removeView(ebookWidget.contextView);
		}
        
        ebookWidget = null;
        soundPool.release();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// Back always returns to the reader space table and ends this activity.
		startActivityProcess(ReaderSpaceTableActivity.class, null);
		finish();
	}
	
	//根据status进行暂停和恢复
	private void turnDownStatus(int status) {
		DBFactory factory = new DBFactory(SDCardUtil.APP_FORDER_PATH + "/data/ebook2.data");
        try {
        	Map<String, Object> map;
    	 	String sql;
        	if (status == 1 && pauseEbookId != "") {
        		sql = "update T_Reader_Space_Download" +
        				" set _Status=" + status + 
	    				" where _ID=" + pauseEbookId + 
	    				" and _ReaderId='" + reader.userId + "'";
        		factory.executeUpdate(sql);
        		
        		//等待下载的书状态重置为0
        		for (int i = 0; i < waitEbookIdList.size(); i++) {
        			map = waitEbookIdList.get(i);
        			sql = "update T_Reader_Space_Download" +
    	    				" set _Status=0" + 
    	    				" where _ID=" + map.get("_ID") + 
    	    				" and _ReaderId='" + reader.userId + "'";
    	    		factory.executeUpdate(sql);
        		}
        	} else if (status == 5) {
        		//查询正在下载的电子书
            	sql = "select _ID from T_Reader_Space_Download" +
    					" where _Status=1" + 
    					" and _ReaderId='" + reader.userId + "'";
    			map = factory.queryMap(sql);
    			
    			//查询等待下载的电子书
    			sql = "select _ID from T_Reader_Space_Download" +
						" where _Status=1" + 
						" and _ReaderId='" + reader.userId + "'";
    			waitEbookIdList = factory.queryList(sql);
    			
    			//正在下载的书进行暂停
    			if (map != null) {
    				// Stored as a string so it can be joined directly into the later update
    				// statements.
    				pauseEbookId = "" + map.get("_ID");
    				sql = "update T_Reader_Space_Download" +
            				" set _Status=5" + 
            				" where _ID=" + pauseEbookId + 
            				" and _ReaderId='" + reader.userId + "'";
            		factory.executeUpdate(sql);
    			}
    			
    			//等待下载的书进行暂停
    			for (int i = 0; i < waitEbookIdList.size(); i++) {
        			map = waitEbookIdList.get(i);
        			sql = "update T_Reader_Space_Download" +
    	    				" set _Status=5" + 
    	    				" where _ID=" + map.get("_ID") +
    	    				" and _ReaderId='" + reader.userId + "'";
    	    		factory.executeUpdate(sql);
        		}
    			
        	}

		    factory.close();		    
        } catch (Exception e) {
        	factory.close();
            e.printStackTrace();
        }  
	}
	
	/****************************
	 * 播放音频或音乐
	 *************************/
	/**
	 * 播放音效
	 * @param dataId
	 */
	public void playSound(int dataId) {
		if (soundPoolMap.containsKey(dataId)) {
			// Plays once at normal rate with priority 0, using the getMaxStreamVolume level for
			// both channels; a dataId that was never added is ignored.
			soundPool.play(soundPoolMap.get(dataId), getMaxStreamVolume(), getMaxStreamVolume(), 0, 0, 1);
		}
	}
	
	/**
	 * 如果正在播放音乐，则停止
	 */
	public void stopMusicIfPlaying() {
		// Both branches release the player and clear the field, so the next playMusic builds a new
		// MediaPlayer.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		} else if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * 如果正在播音效，则停止
	 */
	public void stopSoundIfPlaying() {
		// Pausing the active streams halts them while the loaded sounds stay usable for later play
		// calls.
		soundPool.autoPause();
	}
	
	/**
	 * 清除音效池的内容
	 */
	public void clearSoundPool() {
		// The old ids belong to the released pool, so the map is emptied before a new pool is
		// made.
		soundPoolMap.clear();
		soundPool.release();
		soundPool = new SoundPool(256, AudioManager.STREAM_MUSIC, 100);
	}
	
	/**
	 * 从缓冲池删除声音
	 * @param dataId
	 */
	public void deleteSoundFromPool(int dataId) {
		if (soundPoolMap.containsKey(dataId)) {
			soundPool.unload(soundPoolMap.get(dataId));
		}
	}
	
	/**
	 * 添加音效到音效缓冲池
	 * @param ebookId
	 * @param dataId
	 */
	public void addSoundAtPool(int ebookId, int dataId) {
		String path = SDCardUtil.APP_FORDER_PATH + "/temp/res/" + 
				ebookId + "/audio/" + dataId;
		File file = new File(path);
		if (file.exists()) {
			// SoundPool.load returns an id at once while decoding goes on in the background, so
			// playing straight after adding may give no sound; a missing file adds no entry.
			soundPoolMap.put(dataId, soundPool.load(path, 1));
		}
	}
	
	/**
	 * 播放音频文件
	 * @param ebookId
	 * @param dataId
	 * @param isLoop
	 */
	public void playMusic(int ebookId, int dataId, boolean isLoop) {
		try {
			String path = SDCardUtil.APP_FORDER_PATH + "/temp/res/" + 
					ebookId + "/audio/" + dataId;
			File file = new File(path);
			if (file.exists()) {
				// reset returns an existing player to the idle state, where setDataSource is
				// accepted; a null field, as left by stopMusicIfPlaying, gets a new player.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.reset();
				} else if (mediaPlayer != null) {
					mediaPlayer.reset();
				} else {
					mediaPlayer = new MediaPlayer();
				}
				
				mediaPlayer.setLooping(isLoop);
				mediaPlayer.setDataSource(path);
				// prepare blocks the calling thread until the file is ready; a bad path or format
				// is caught and only printed.
				mediaPlayer.prepare();
				mediaPlayer.start();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
}
