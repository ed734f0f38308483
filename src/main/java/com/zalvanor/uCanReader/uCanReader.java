/*
 * Activity built on Cocos2dxActivity that loads three native libraries when the class is
 * initialized and keeps a static reference to the running instance, which rtnActivity hands out as
 * an Object. Nearly all public methods only pack their arguments into a Bundle and pass it with an
 * integer command code to sendMessage, which posts a Message with the code in arg1 to Myhandler.
 * The work for each command happens wherever Myhandler's messages are handled, not in these
 * methods. createCamera also builds a photo path and stores it in a shared static field before
 * posting its command.
 */
package com.zalvanor.uCanReader;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.baidu.map.CTResMapHot;
import com.baidu.map.Constants;
import com.mivizo.android.common.MyLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;

public class uCanReader  extends Cocos2dxActivity{
    
	static {
		// Loaded once at class initialization, before onCreate can run; if any library is missing,
		// the class fails to load.
		System.loadLibrary("SDL2");
		System.loadLibrary("openal");
		System.loadLibrary("uCanReader");
	}
	/**
	 * Null until the first onCreate; each later onCreate replaces it with the newest instance.
	 */
	public static Activity actInstance;

    public static Object rtnActivity()
    {
        return actInstance;
    }
    
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d("intent", "onCreate=");		
		actInstance = this;
	}
	
	
	@Override
	public void subMeth() {
        
	}
	
	
    public void createWebView(String url, int x, int y, int width, int height) {
    	// Web view commands use code 1 to create with url and bounds, then 2 to hide, 3 to show
    	// and 4 to remove.
    	Bundle mBundle = new Bundle();
    	mBundle.putString("url", url);
    	mBundle.putInt("x", x);
    	mBundle.putInt("y", y);
    	mBundle.putInt("width", width);
    	mBundle.putInt("height", height);
    	sendMessage(mBundle, 1);
    }
	
	public void setWebViewIsGone() {
		sendMessage(null, 2);
	}
	
	public void setWebViewIsVisible() {
		sendMessage(null, 3);
	}
	
	public void removeWebView() {
		sendMessage(null, 4);
	}
	
	// 地图的调用
	public void createMapView(int x, int y, int w, int h, int lat, int lon, String title, String content, String url, CTResMapHot[] hotPoint) {
	    	// Map commands use code 5 to create with bounds, coordinates, texts and hot points,
	    	// then 6, 7 and 8 to hide, show and remove.
	    	Bundle mBundle = new Bundle();
	    	mBundle.putInt("x", x);
	    	mBundle.putInt("y", y);
	    	mBundle.putInt("width", w);
	    	mBundle.putInt("height", h);
	    	mBundle.putInt("lat", lat);
	    	mBundle.putInt("lon", lon);
	    	mBundle.putString("title", title);
	    	mBundle.putString("content", content);
	    	mBundle.putString("url", url);
	    	// The hot point array is stored as a Serializable under the key hotpoint.
	    	mBundle.putSerializable("hotpoint", hotPoint);
	    	sendMessage(mBundle, 5);
	}
	
	public void setMapViewIsGone() {
		sendMessage(null, 6);
	}
		
	public void setMapViewIsVisible() {
		sendMessage(null, 7);
	}
	
	public void removeMapView() {
		sendMessage(null, 8);
	}
	
	 public String createCamera(){
		 // Photos go into a folder named for the current day as yyyy-MM-dd, created if absent,
		 // with a file named by the full yyyy-MM-dd-HH-mm-ss timestamp plus .jpg.
		 SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");	 
			String date=sdf.format(new Date());
			//定义存储相机拍摄照片的路径格式
			File file=new File(Constants.PHOTOPATH_De +"/"+date);
			MyLog.d("sendproblem","file照片文件夹" +file.toString());
			if(!file.exists()){
				file.mkdirs();
			}
			SimpleDateFormat sdf1=new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			String fileName=sdf1.format(new Date());
			File fileS=new File(file,fileName+".jpg");
			// The absolute path is written to the static Constants.photopath before code 9 is
			// posted, and the same path is returned to the caller.
			Constants.photopath=fileS.getAbsolutePath();
			MyLog.d("camero","拍照的路径1"+Constants.photopath);
			sendMessage(null, 9);
			return Constants.photopath;
	 }	 
	public void createVideoView(int x, int y, int w, int h, String[] videoPath, boolean defaultPlay, int looping_num, int resId, int showController, int defaultFullScreen){
		// Video commands share one bundle layout; the same keys x, y, width and height are used by
		// the web, map and audio bar commands.
		Bundle mBundle = new Bundle();
		mBundle.putInt("x", x);
		mBundle.putInt("y", y);
		mBundle.putInt("width", w);
		mBundle.putInt("height", h);
		mBundle.putStringArray("videopath", videoPath);
		mBundle.putBoolean("audiodefault", defaultPlay);
		mBundle.putInt("looping_num", looping_num);
		mBundle.putInt("resId", resId);
		mBundle.putInt("showController", showController);
		mBundle.putInt("defaultFullScreen", defaultFullScreen);
		sendMessage(mBundle, 11184800);
	}
	
	public void setVideoViewIsGone(){
		sendMessage(null, 11184801);
	}
	public void setVideoViewIsVisible(){
		sendMessage(null, 11184802);
	}
	
	public void setVideoIsPlay(){
		sendMessage(null, 11184804);
	}
    public void setVideoIsPause(){
    	sendMessage(null, 11184805);
    }
    public void playNextVideo(String path){
    	Bundle mBundle = new Bundle();
    	mBundle.putString("videopath", path);
    	sendMessage(mBundle, 11184809);
    }
	public void removeVideoView() {
		sendMessage(null, 11184803);
	}
	
	public void createRecoedView(){
		sendMessage(null, 21);
	}
	public void createSinaWeiBoView() {
		sendMessage(null, 22);
	}
	
	public void CreateAutioControlBar(boolean defaultPlay, String[] path, int x, int y, int w, int h, int id, int looping_num){
			// Audio control bars carry an id, and the later per-bar commands send only that id so
			// they act on the matching bar.
			Bundle mBundle = new Bundle();
			mBundle.putBoolean("audiodefault",defaultPlay);
			mBundle.putStringArray("audiopath", path);
			mBundle.putInt("x", x);
			mBundle.putInt("y", y);
			mBundle.putInt("width", w);
			mBundle.putInt("height", h);
			mBundle.putInt("id", id);
			mBundle.putInt("looping_num", looping_num);
			sendMessage(mBundle, 12303282);
	}
	
	public void CreatePlayAutioInBack(String path){
		Bundle mBundle = new Bundle();
		mBundle.putString("audiopath",path);
		sendMessage(mBundle, 12303280);
	}

	public void setControlBarGone(int id){
		Bundle mBundle = new Bundle();
		mBundle.putInt("id",id);
		sendMessage(mBundle, 12303283);
	}
	public void setControlBarVisible(int id){
		Bundle mBundle = new Bundle();
		mBundle.putInt("id",id);
		sendMessage(mBundle, 12303284);
	}
	public void removeControlBar(int id){
		Bundle mBundle = new Bundle();
		mBundle.putInt("id",id);
		sendMessage(mBundle, 12303285);
	}
	public void removeAllControlBar(){
		sendMessage(null, 12303286);
	}
	
	public void stopPlayAutioInBack(int id){
		Bundle mBundle = new Bundle();
		mBundle.putInt("id", id);
		sendMessage(mBundle, 12303281);
	}

	public void setAudioIsPlay(int id){
		Bundle mBundle = new Bundle();
		mBundle.putInt("id",id);
		sendMessage(mBundle, 12303287);
	}
	public void setAudioIsPause(int id){
		Bundle mBundle = new Bundle();
		mBundle.putInt("id",id);
		sendMessage(mBundle, 12303288);
	}
	
	public void setAudioIsStop(int id){
		Bundle mBundle = new Bundle();
		mBundle.putInt("id",id);
		sendMessage(mBundle, 12303289);
	}

	/**
	 * Replay and next-audio both send the bar id together with the new audio path.
	 */
	public void setAudioIsRePlay(int id, String path){
		Bundle mBundle = new Bundle();
		mBundle.putInt("id",id);
		mBundle.putString("audiopath",path);
		sendMessage(mBundle, 12303120);
	}
	
	public void playNextAudio(int id, String path){
		Bundle mBundle = new Bundle();
		mBundle.putInt("id",id);
		mBundle.putString("audiopath",path);
		sendMessage(mBundle, 13421766);
	}
	//发送消息通知Handler进行相应操作

	private void sendMessage(Bundle mBundle, int arg1) {
		// A new Message is built for each call; arg1 holds the command code and a Bundle is
		// attached only when one is given, so commands without arguments carry no data.
		Message msg = new Message();
		msg.arg1 = arg1;
		if(mBundle != null) {
			msg.setData(mBundle);		
		}
		// Myhandler receives every command; none of the requested work is done in this class.
		Myhandler.sendMessage(msg);
	}
	
	//设置屏幕切换
	public void setScreenLandscape() {
		// Landscape is code 25 and portrait code 24.
		this.sendMessage(null, 25);
	}
	public void setScreenPortrait() {
		this.sendMessage(null, 24);
	}
	//资源打开

	public void openChooseFileView() {
		// The four choosers share code 11184657; the plain file chooser sends no bundle, while
		// picture, mp3 and mp4 send file values 2, 3 and 4.
		this.sendMessage(null, 11184657);
	}
	public void openChoosePictureView() {
		Bundle mBundle =  new Bundle();
		mBundle.putInt("file", 2);
		this.sendMessage(mBundle, 11184657);
	}
	public void openChooseMp3View() {
		Bundle mBundle =  new Bundle();
		mBundle.putInt("file", 3);
		this.sendMessage(mBundle, 11184657);
	}
	public void openChooseMp4View() {
		Bundle mBundle =  new Bundle();
		mBundle.putInt("file", 4);
		this.sendMessage(mBundle, 11184657);
	}
	
}
