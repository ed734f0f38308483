/*
 * Builds and runs one ebook page. onCreated paints the page background from elemData, starts any
 * background music, then creates a widget for each child element id, lays it out and adds its view
 * to contextView. The child views serve as the page's registry: visibility changes, trigger
 * events, touches, follow animations and teardown all walk contextView's children and reach each
 * widget through ElemView.parent. Widgets marked followed stay hidden and skip the page-level
 * enter and exit animations until folowAnimation shows them.
 */
package com.zalvanor.android.ebook55;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.mivizo.android.common.MyLog;
import com.mivizo.android.view.OnWindowVisibilityChangedListener;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.EbookViewActivity;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageWidget implements WidgetEnterAnimationCompleteListener, WidgetExitAnimationCompleteListener, OnWindowVisibilityChangedListener
{

	// page data
	public Map<String, Object> elemData = null;

	/**
	 * pageId and ebookId are copied into every child widget; ebookId also selects the folder for
	 * the background image.
	 */
	public int pageId = 0;
	public int ebookId = 0;

	public int pageNo;

	// for call external activity
	public EbookActivity ebookActivity = null;

	// for cache
	public BitmapCache bitmapCache = new BitmapCache();

	// for container
	public PageView contextView = null;
	public AbsoluteLayout.LayoutParams layoutParams = null;
	public AbsoluteLayout.LayoutParams readyParams = null;

	// for parent
	public EbookWidget parent = null;

	public ABSGallery gallery = null;

	public PageWidget(EbookActivity ebookActivity)
	{
		this.ebookActivity = ebookActivity;
	}

	/**
	 * Plays the enter animation of each child not marked followed; followed children wait for
	 * folowAnimation. Every child of contextView must be an ElemView, or the cast fails.
	 */
	@Override
	public void onVisible()
	{
		int count = contextView.getChildCount();
		for(int i=0; i<count; i++)
		{
			ElemView tempElemView = (ElemView)contextView.getChildAt(i);
			Widget2 w = tempElemView.parent;
			if(!w.followed)
			{
				w.playEnterAnimation();
			}
		}
	}

	@Override
	public void onUnVisible()
	{
		// Uses the same walk as onVisible, starting exit animations with a null argument.
		for(int i=0; i<contextView.getChildCount(); i++)
		{
			ElemView tempElemView = (ElemView)contextView.getChildAt(i);
			Widget2 w = tempElemView.parent;
			if(!w.followed)
			{
				w.playExitAnimation(null);
			}
		}
	}

	/**
	 * Needs elemData, holding Integer background values and a children list, and parent with its
	 * ebook2 element table, both set before this is called.
	 */
	@SuppressWarnings("unchecked")
	public void onCreated()
	{
		// background color and image
		int backgroundColor_A = (Integer) elemData.get(PageElem.key_backgroundColor_A);
		int backgroundColor_R = (Integer) elemData.get(PageElem.key_backgroundColor_R);
		int backgroundColor_G = (Integer) elemData.get(PageElem.key_backgroundColor_G);
		int backgroundColor_B = (Integer) elemData.get(PageElem.key_backgroundColor_B);
		// Each component is expected in 0 to 255; for example 255, 255, 0, 0 gives opaque red.
		contextView.setBackgroundColor(Color.argb(backgroundColor_A, backgroundColor_R, backgroundColor_G, backgroundColor_B));
		int backgroundImageDataId = (Integer) elemData.get(PageElem.key_backgroundImageDataId);
		// An id of 0 or less means the page has no background image.
		if (backgroundImageDataId > 0)
		{
			String pathBg = SDCardUtil.APP_FORDER_PATH + "/temp/res/"
					+ ebookId + "/image/" + backgroundImageDataId;
			BitmapDrawable d = (BitmapDrawable) Drawable.createFromPath(pathBg);
			// When the file cannot be read, createFromPath yields null and the plain background
			// color is kept.
			if (d != null)
			{
				contextView.setBackgroundDrawable(d);
				// The bitmap is kept so onDestroy can recycle it. If the file cannot be decoded, d is
				// null and the plain color background stays.
				bm = d.getBitmap();
			}
		}

		// background audio data
		int backgroundAudioDataId = (Integer) elemData.get(PageElem.key_backgroundAudioDataId);
		// An id of 0 or less means no background audio. Playing audio casts ebookActivity to
		// EbookViewActivity, so another activity type fails here.
		if (backgroundAudioDataId > 0)
		{
			EbookViewActivity ev = (EbookViewActivity)ebookActivity;
			ev.playMusic(ebookId, backgroundAudioDataId, false);
		}

		// add elem to page
		List<Integer> childrenElemsList = (List<Integer>) elemData.get(PageElem.key_childrenElemsList);
		MyLog.i("PageWidget", "size:" + childrenElemsList.size());
		for (int i = 0; i < childrenElemsList.size(); i++)
		{
			int elemId = childrenElemsList.get(i);
			// Each child id is looked up in the book's shared element table, and its type picks
			// the widget class. The lookup and unboxing sit outside the try, so a missing element
			// stops the whole loop.
			HashMap<String, Object> templateData = parent.ebook2.elemsTable.getElem(elemId);
			int elemType = (Integer) templateData.get("type");
			// The try covers one element at a time, so a widget whose setup throws is printed and
			// skipped while later elements still load.
			try
			{
				switch (elemType)
				{
				case 12:
				{// window
					WindowWidget widget = new WindowWidget(ebookActivity);
					addWidgetToPage(elemId, widget, elemType, templateData);
				}
				break;
				case 13:
				{// text
					TextWidget widget = new TextWidget(ebookActivity);
					addWidgetToPage(elemId, widget, elemType, templateData);
				}
				break;
				case 14:
				{// image
					ImageWidget widget = new ImageWidget(ebookActivity);
					addWidgetToPage(elemId, widget, elemType, templateData);
				}
				break;
				case 15:
				{// Video
					VideoWidget widget = new VideoWidget(ebookActivity);
					addWidgetToPage(elemId, widget, elemType, templateData);
				}
				break;
				case 16:
				{// album
					AlbumWidget widget = new AlbumWidget(ebookActivity);
					addWidgetToPage(elemId, widget, elemType, templateData);
				}
				break;
				case 17:
				{// map
					MapWidget widget = new MapWidget(ebookActivity);
					addWidgetToPage(elemId, widget, elemType, templateData);
				}
				break;
				case 18:
				{// 3d rotation image object
					$3dRotationImageObjectWidget widget = new $3dRotationImageObjectWidget(ebookActivity);
					addWidgetToPage(elemId, widget, elemType, templateData);
				}
				break;
				case 19:
				{// url object
					UrlObjectWidget widget = new UrlObjectWidget(ebookActivity);
					addWidgetToPage(elemId, widget, elemType, templateData);
				}
				break;
				case 20:
				{// review object
					ReviewObjectWidget widget = new ReviewObjectWidget(ebookActivity);
					addWidgetToPage(elemId, widget, elemType, templateData);
				}
				break;
				// Type 21 is accepted but builds nothing.
				case 21:
				break;
				case 22:
				{// text ads object
					TextAdsObjectWidget widget = new TextAdsObjectWidget(ebookActivity);
					addWidgetToPage(elemId, widget, elemType, templateData);
				}
				break;
				case 23:
				{// 3d rotation object
					$3dRotationObjectWidget widget = new $3dRotationObjectWidget(ebookActivity);
					addWidgetToPage(elemId, widget, elemType, templateData);
				}
				break;
				// Unknown types are logged and skipped.
				default:
					MyLog.e("PageWidget", "error elemType=" + elemType);
					break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// postInvalidate asks for a redraw and can be called from any thread.
		contextView.postInvalidate();
	}

	/**
	 * Copies position, size, modes and data into the widget, attaches its view, then calls
	 * onCreated and createEnterAnimation in that order. onCreated can therefore read layoutParams
	 * and elemData, as MapWidget does.
	 */
	@SuppressWarnings("unchecked")
	private void addWidgetToPage(int elemId, Widget2 w, int elemType,HashMap<String, Object> templateData)
	{
		// set layout params
		int x = (Integer) templateData.get("x");
		int y = (Integer) templateData.get("y");
		int width = (Integer) templateData.get("width");
		int height = (Integer) templateData.get("height");
		// values above 60000 are negative offsets
		if (x > 60000) x -= 65535;
		// Values above 60000 wrap to negative offsets, so 65530 becomes -5 and the element starts
		// partly off the page.
		if (y > 60000) y -= 65535;

		// Template values are scaled by Widget2's ratios and the results are stored back into the
		// int variables.
		x *= Widget2.widthRatio;
		y *= Widget2.heightRatio;
		width *= Widget2.widthRatio;
		height *= Widget2.heightRatio;
		w.statusEventX = x;
		w.statusEventY = y;
		w.parent = this;
		w.contextView.parent = w;

		w.elemId = elemId;
		w.type = elemType;

		w.parent = this;
		w.pageId = pageId;
		w.ebookId = ebookId;

		w.elemData = templateData;

		w.enterMode = (Integer) templateData.get("enterMode");
		w.exitMode = (Integer) templateData.get("exitMode");

		// followed is true only for the value 1; a missing key fails on unboxing.
		w.followed = ((Integer) templateData.get("followed") == 1 ? true : false);

		w.layoutParams = new AbsoluteLayout.LayoutParams(width, height, x, y);

		int tempVisibilty = (Integer) templateData.get("initVisible");
		// 0 hides the view and 1 shows it. Any other value leaves both the view's visibility and
		// statusEventVisible as they were.
		if (tempVisibilty == 0)
		{
			w.contextView.setVisibility(View.GONE);
			w.statusEventVisible = false;
		}
		else if (tempVisibilty == 1)
		{
			w.contextView.setVisibility(View.VISIBLE);
			w.statusEventVisible = true;
		}

		// 持有关注某个触发事件的元素；那么他的初始状态=隐藏
		if (w.followed || w.statusEventAlpha == 0)
		{
			// Followed widgets, or widgets whose alpha is 0 at this point, are hidden without
			// changing statusEventVisible. MapWidget sets its alpha only later, inside onCreated.
			w.contextView.setVisibility(View.GONE);
		}

		// add view to page
		contextView.addView(w.contextView, w.layoutParams);

		// The view is already attached when onCreated runs, and the enter animation is built after
		// it.
		w.onCreated();	
		w.createEnterAnimation();
		
	}

	/**
	 * For each child whose elemId has an entry, tags that TriggerEvent with the widget's type and
	 * hands it over. Entries for ids not on this page are ignored, and the events in the map are
	 * changed in place.
	 */
	public void depatchEventToSomeWidget(Map<Integer, TriggerEvent> triggerEventMap)
	{
		for (int i = 0; i < contextView.getChildCount(); i++)
		{
			ElemView elemView = (ElemView) contextView.getChildAt(i);
			Widget2 widget = elemView.parent;
			if (triggerEventMap.containsKey(widget.elemId))
			{
				TriggerEvent triggerEvent = triggerEventMap.get(widget.elemId);
				triggerEvent.put("elemType", widget.type);
				widget.depatchTriggerEvent(triggerEvent);
			}
		}
	}
	
	public void depatchEventToSomeWidget(MotionEvent event)
	{
		// Walks from the last child backward, so the most recently added view is tested first.
		// Only the image, video, album and url types (14, 15, 16, 19) are checked.
		for (int i = contextView.getChildCount()-1; i >= 0; i--)
		{
			ElemView elemView = (ElemView) contextView.getChildAt(i);
			Widget2 widget = elemView.parent;
			boolean type = widget.type == 19 || widget.type == 14
			|| widget.type == 15 || widget.type == 16
			|| widget.type == 14;
			if(type)
			{
				// Both edges are inclusive: with x 100 and width 50, touches from 100 to 150 hit.
				boolean isX = event.getX() >= widget.layoutParams.x && event.getX() <= widget.layoutParams.x + widget.layoutParams.width;
				boolean isY = event.getY() >= widget.layoutParams.y && event.getY() <= widget.layoutParams.y + widget.layoutParams.height;
				if(isX && isY)
				{
					// The widget gets a copy made by MotionEvent.obtain. The loop stops at the
					// first hit, so at most one widget receives the touch.
					widget.onRecieveTouchEvent(MotionEvent.obtain(event));;
					break;
				}
			}
		}
	}	

	// enter animation complete listener
	@Override
	public void onEnterAnimationComplete(Widget2 widget)
	{
		// Type 1 starts the swing animation, 2 the gravity-sensing one, and 3 and 4 both start the
		// timeline animation. 0 or any other value does nothing.
		if(widget.stageInAnimType != 0)
		{
			switch(widget.stageInAnimType)
			{
				case 1:
				{
					widget.swingAnimation.setTarget(widget);
					widget.swingAnimation.playAnimation();					
				}break;				
				case 2:
				{
					widget.gravitySensingAnimation.setTarget(widget);
					widget.gravitySensingAnimation.playAnimation();
				}
				break;
				case 3:
				{
					widget.timeLineAnimation.setTarget(widget);
					widget.timeLineAnimation.startAnimation();
				}break;				
				case 4:					
				{
					widget.timeLineAnimation.setTarget(widget);
					widget.timeLineAnimation.startAnimation();					
				}break;				
				
			}
		}
	}

	// follow anime
	public void folowAnimation(Widget2 widget)
	{
		// Returns at once when the widget has no follow list. Otherwise each child whose elemId is
		// listed and that is marked followed is made visible, flagged visible and played in.
		if (widget.folowElemsList == null || widget.folowElemsList.size() == 0) return;
		for (int i = 0; i < contextView.getChildCount(); i++)
		{
			ElemView elemView = (ElemView) contextView.getChildAt(i);
			Widget2 w = (Widget2) elemView.parent;
			if ((widget.folowElemsList).contains(w.elemId) && w.followed == true)
			{
				MyLog.i("PageWidget", "widget.followed:" + widget.followed + "\t\twidget.dataId:" + widget.elemData.get("imageDataIdMouseUp")
						+ "\t\tdataId:" + w.elemData.get("imageDataIdMouseUp"));
				w.contextView.setVisibility(View.VISIBLE);
				w.statusEventVisible = true;
				w.playEnterAnimation();
			}
		}
	}
	
	
	@Override
	public void onExitAnimationComplete(Widget2 widget)
	{
	}
	
	

	// destroy
	private Bitmap bm = null;

	/**
	 * Recycles the background bitmap at most once, destroys each child widget and clears its
	 * views, then empties the page and stops the music through the same EbookViewActivity cast as
	 * onCreated.
	 */
	@SuppressWarnings("deprecation")
	public void onDestroy()
	{
		if (bm != null && !bm.isRecycled())
		{
			bm.recycle();
			bm = null;
		}
		
		// Only each ElemView's own children are removed inside the loop, so the page's child count
		// stays fixed while iterating.
		for (int i = 0; i < contextView.getChildCount(); i++)
		{
			ElemView elemView = (ElemView) contextView.getChildAt(i);
			Widget2 widget = (Widget2) elemView.parent;
			widget.onDestroy();
			elemView.removeAllViews();
		}
		contextView.removeAllViews();
		contextView.removeAllViewsInLayout();
		
		EbookViewActivity ev = (EbookViewActivity)ebookActivity;
		ev.stopMusicIfPlaying();
	}

}
