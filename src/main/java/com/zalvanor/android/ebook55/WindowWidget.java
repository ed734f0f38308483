/*
 * Builds a window element as a container of child widgets. onCreated reads the window's own map
 * and sets its background image. It then resolves each child id in the elements table, picks a
 * widget class by the child's numeric type, places that widget at absolute coordinates inside the
 * window view, and starts it through its lifecycle. When told that a widget's entry animation has
 * finished, the window starts that widget's stage effect and the entry animations of the children
 * that follow it. onDestroy plays every child's exit animation and removes each view once its
 * animation completes.
 */
package com.zalvanor.android.ebook55;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.EbookActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视窗控件
 * <pre>
 * 对应数据库元素表的视窗类型
 * </pre>
 */
public class WindowWidget extends Widget2 implements  WidgetEnterAnimationCompleteListener,
																			WidgetExitAnimationCompleteListener{
	/**
	 * Assigned from contextView in onCreated. Child views are added to it and removed from it, so
	 * onCreated must run before children exist.
	 */
	private ElemView window;	//视窗本身是一个容器
	private WindowWidgetListener windowWidgetListener = null;	//监听视窗中的子元素控件的触发事件
	
	/**
	 * Holds children in the order of childrenList. Types 12 and 21, unknown types, and children
	 * whose setup threw before being added are absent from it.
	 */
	private List<Widget2> children = new ArrayList<Widget2>();
	
	public WindowWidget(EbookActivity ebook2){
		super(ebook2);
	}
	
	
	
	
	
	@Override
	public void onCreated(){
		window = contextView;
		// Each value is unboxed from Integer, so a missing key throws NullPointerException outside
		// the per-child try, and onCreated stops.
		int backgroundColor_A = (Integer)elemData.get(WindowElem.key_backgroundColor_A);
		int backgroundColor_R = (Integer)elemData.get(WindowElem.key_backgroundColor_R);
		int backgroundColor_G = (Integer)elemData.get(WindowElem.key_backgroundColor_G);
		int backgroundColor_B = (Integer)elemData.get(WindowElem.key_backgroundColor_B);
		// Only the background alpha is kept, in the inherited statusEventAlpha field.
		statusEventAlpha = backgroundColor_A;
		//TODO 设置窗口背景色，目前还不知道怎么设置
		
		int borderColor_A =  (Integer)elemData.get(WindowElem.key_borderColor_A);
		int borderColor_R = (Integer)elemData.get(WindowElem.key_borderColor_R);
		int borderColor_G = (Integer)elemData.get(WindowElem.key_borderColor_G);
		int borderColor_B = (Integer)elemData.get(WindowElem.key_borderColor_B);
		int borderWeight = (Integer)elemData.get(WindowElem.key_borderWeight);	
		//TODO 暂时窗口边界不处理
		
		int backgroundImageId = (Integer)elemData.get(WindowElem.key_backgroundImageDataId);
		setBackgroundImage(backgroundImageId);
		
		// Stored in the inherited field, so onEnterAnimationComplete can later read the window's
		// own followers the same way as any child's.
		folowElemsList = (List<Integer>)elemData.get(WindowElem.key_folowElemsList);
		List<Integer> childrenList = (List<Integer>)elemData.get(WindowElem.key_childrenList);
		for(int i=0; i<childrenList.size(); i++){
			int childElemId = childrenList.get(i);
			// The child's type is read with the literal key "type", which matches
			// WindowElem.key_type.
			HashMap<String, Object> childElem = parent.parent.ebook2.elemsTable.getElem(childElemId);
			int childElemType = (Integer)childElem.get("type");
			
			// The try is per child, so an exception while building one child is printed and the
			// loop continues with the next id.
			try {
				switch(childElemType){
				case 13:
					TextWidget text = new TextWidget(ebookActivity);
					addWidgetToWindow(childElemId, text, childElemType, childElem);
					break;
				case 14:
					ImageWidget img = new ImageWidget(ebookActivity);
					addWidgetToWindow(childElemId, img, childElemType, childElem);
					break;
				case 16:
					AlbumWidget album = new AlbumWidget(ebookActivity);
					addWidgetToWindow(childElemId, album, childElemType, childElem);
					break;
				case 17:
					MapWidget map = new MapWidget(ebookActivity);
					addWidgetToWindow(childElemId, map, childElemType, childElem);
					break;
				case 15:
					VideoWidget video = new VideoWidget(ebookActivity);
					addWidgetToWindow(childElemId, video, childElemType, childElem);					
					break;
				case 19:
					UrlObjectWidget url = new UrlObjectWidget(ebookActivity);
					addWidgetToWindow(childElemId, url, childElemType, childElem);
					break;
				// Types 12 and 21 create no widget. An unlisted type is only logged.
				case 12:	//此类元素不创建控件
					break;
				case 18:
					$3dRotationImageObjectWidget iImg = new $3dRotationImageObjectWidget(ebookActivity);
					addWidgetToWindow(childElemId, iImg, childElemType, childElem);
					break;
				case 23:
					$3dRotationObjectWidget obj = new $3dRotationObjectWidget(ebookActivity);
					addWidgetToWindow(childElemId, obj, childElemType, childElem);
					break;
				case 20:
					ReviewObjectWidget comment = new ReviewObjectWidget(ebookActivity);
					addWidgetToWindow(childElemId, comment, childElemType, childElem);
					break;
				case 22:
					TextAdsObjectWidget textAds = new TextAdsObjectWidget(ebookActivity);
					addWidgetToWindow(childElemId, textAds, childElemType, childElem);
					break;
				case 21:	//此类元素不创建控件
					break;
				default:
					MyLog.e("WindowWidget", "error elemType="+childElemType);
					break;
				}	
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	/**
	 * Copies ids, map, modes and geometry from the child's map onto the widget, then attaches and
	 * starts it. For example, x=10, y=20, width=100 and height=50 place a 100×50 view at (10,20)
	 * inside the window.
	 */
	private void addWidgetToWindow(int childElemId, Widget2 childWidget, int childElemType, HashMap<String, Object> childElem){		
		int x = (Integer)childElem.get("x");
		int y = (Integer)childElem.get("y");
		int width = (Integer)childElem.get("width");
		int height = (Integer)childElem.get("height");
		childWidget.elemId = childElemId;
		childWidget.type = childElemType;
		// The child gets this window's parent, not the window itself.
		childWidget.parent = parent;
		childWidget.pageId = pageId;
		childWidget.ebookId = ebookId;
		childWidget.elemData = childElem;
		childWidget.enterMode = (Integer)childElem.get("enterMode");	
		childWidget.exitMode = (Integer)childElem.get("exitMode");	
		// Only the value 1 means true here and for initVisible; any other integer means false.
		childWidget.followed = ((Integer)childElem.get("followed")==1?true:false);
		
		childWidget.layoutParams = new AbsoluteLayout.LayoutParams(width, height, x, y);
		window.addView(childWidget.contextView, childWidget.layoutParams);
		
		childWidget.onCreated();	//view加入到容器后，在调用生命周期函数
		childWidget.createEnterAnimation();
		childWidget.createExitAnimation();
		boolean initVisible = (Integer)childElem.get("initVisible") == 1? true : false;
		childWidget.setVisible(initVisible);
		// The child enters children before its entry animation is played, so follower lookups and
		// onDestroy can reach it.
		this.children.add(childWidget);
		childWidget.playEnterAnimation();
	}
	
	
	/**
	 * Stage type 1 plays the swing animation, 2 plays gravity sensing, and 3 and 4 both start the
	 * timeline animation; 0 starts none. Afterwards each child whose elemId is in the finished
	 * widget's follower list plays its entry animation. For example, followers [7, 9] with
	 * children 5 and 7 start only child 7.
	 */
	@Override
	public void onEnterAnimationComplete(Widget2 widget){
		if(widget.stageInAnimType!=0){
			/** 如果舞台效果绑定了自己
			 * 
			 * TODO 现在将舞台效果设定为进场效果结束时才触发
			 */		
			switch(widget.stageInAnimType){
			case 1:
				widget.swingAnimation.setTarget(widget);
				widget.swingAnimation.playAnimation();
				break;
			case 2:
				widget.gravitySensingAnimation.setTarget(widget);
				widget.gravitySensingAnimation.playAnimation();
				break;
			case 3:
				widget.timeLineAnimation.setTarget(widget);
				widget.timeLineAnimation.startAnimation();
				break;
			case 4:
				widget.timeLineAnimation.setTarget(widget);
				widget.timeLineAnimation.startAnimation();
				break;
			}
			
		}			
		
		// With no followers the method returns here, after the stage effect has been started.
		if(widget.folowElemsList == null || widget.folowElemsList.size() == 0) return;	//没有追随控件，则在进场动画结束时，不给触发产生任何时间
		for(int i=0; i<children.size(); i++){
			Widget2 child = children.get(i);
			if(widget.folowElemsList.contains(child.elemId)){	//如果当前有进入子元素追随自己的需求								
				child.playEnterAnimation();	//子元素进场动画
			}
		}
		
		
		
	}

	@Override
	public void onExitAnimationComplete(Widget2 widget) {
		
	}
	
	/**
	 * Counts the children whose elemId is a key of evtList and hands each its event. For example,
	 * keys {3, 8} with only child 3 present give no=1, which is less than 2, so the listener
	 * receives the whole map, including event 3 that was already dispatched.
	 */
	private void depatchEventToSomeWidget(Map<Integer, TriggerEvent> evtList){
		int no = 0;
		for(int i=0; i<children.size(); i++){
			Widget2 child = children.get(i);
			if(evtList.containsKey(child.elemId)){
				TriggerEvent evt = evtList.get(child.elemId);
				child.depatchTriggerEvent(evt);
				no ++ ;
			}
		}
		
		if(no < evtList.size()){	//其中有部分事件没有找到对应的控件
			if(windowWidgetListener!=null) windowWidgetListener.depatchEventToParentWidget(evtList);
		}
		
	}

	@Override
	public void onRecieveTouchEvent(MotionEvent e){
		
	}

	
	/**
	 * onDestroy is called on each child right after its exit animation is requested, without
	 * waiting for it. children is cleared at once. Views are hidden and removed later, in each
	 * completion callback, through the window field.
	 */
	@Override
	public void onDestroy(){
		for(int i=0; i<children.size(); i++){
			children.get(i).playExitAnimation(new ExitAnimationListener(){

				@Override
				public void onComplete(Widget2 widget) {
					widget.contextView.setVisibility(View.GONE);
					window.removeView(widget.contextView);
				}});	//删除视窗中所有的子控件时需要退场动画
			children.get(i).onDestroy();
		}
		children.clear();
	}
	
	
	/**
	 * Implemented by the owner of the window to receive events that no child of this window
	 * matched.
	 */
	public interface WindowWidgetListener{
		void depatchEventToParentWidget(Map<Integer, TriggerEvent> evtList);
	}
	
	public void setWindowWidgetListener(WindowWidgetListener listener){
		this.windowWidgetListener = listener;
	}

	
	/**
	 * 创建进入窗口的动画
	 */
	@Override
	public void createEnterAnimation(){
		// enterMode 1 flies in from the top using the height, 2 from the bottom, 3 from the left
		// using the width, and 4 from the right. Any other mode still stores a pool, but no
		// animation is created in it.
		int enterTime = (Integer)elemData.get(WindowElem.key_enterAnimTime);
		EnterAnimationPool enterAni = new EnterAnimationPool(this, enterTime);
		switch(enterMode){
		case 3:
			enterAni.createAnimation_FLY_FROM_LEFT(getWidth());
			break;
		case 4:
			enterAni.createAnimation_FLY_FROM_RIGHT();
			break;
		case 1:
			enterAni.createAnimation_FLY_FROM_TOP(getHeight());
			break;
		case 2:
			enterAni.createAnimation_FLY_FROM_BOTTOM();
			break;
		}
		this.enterAnimationPool = enterAni;
	}
	
	/**
	 *  创建退出窗口的动画
	 */
	@Override
	public void createExitAnimation(){
		// Uses the same mode numbers as entry, each passing the current position and size. Other
		// modes store a pool with no animation created.
		ExitAnimationPool exitAni = new ExitAnimationPool(this);
		switch(exitMode){
		case 3:
			exitAni.createAnimation_FLY_TO_LEFT(getX(), getY(), getWidth(), getHeight());
			break;
		case 4:
			exitAni.createAnimation_FLY_TO_RIGHT(getX(), getY(), getWidth(), getHeight());
			break;
		case 1:
			exitAni.createAnimation_FLY_TO_TOP(getX(), getY(), getWidth(), getHeight());
			break;
		case 2:
			exitAni.createAnimation_FLY_TO_BOTTOM(getX(), getY(), getWidth(), getHeight());
			break;
		}
		this.exitAnimationPool = exitAni;
	}


}
