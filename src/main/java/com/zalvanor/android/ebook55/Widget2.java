/*
 * Base for page elements. It owns an ElemView, the element's layout position and size, and state
 * fields (statusEventX/Y, statusEventAlpha, statusEventVisible) that record where the element sits
 * and whether it shows. Subclasses build their views in onCreated and fill enterAnimationPool and
 * exitAnimationPool; playEnterAnimation and playExitAnimation then run those pools and report back
 * to the parent PageWidget. depatchTriggerEvent applies show, hide, fade and move actions from a
 * trigger event to the same state.
 */
package com.zalvanor.android.ebook55;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;

import com.mivizo.android.common.MyLog;
import com.zalvanor.android.app.ebookreader.EbookActivity;
import com.zalvanor.android.app.ebookreader.SDCardUtil;

import java.util.HashMap;
import java.util.List;

public abstract class Widget2 {

	public HashMap<String, Object> elemData;
	public PageWidget parent = null;

	public int type = -1;
	public AbsoluteLayout.LayoutParams layoutParams = null;

	public List<Integer> folowElemsList = null;

	public int enterMode = 0;
	public int exitMode = 0;

	public EnterAnimationPool enterAnimationPool = null;
	public ExitAnimationPool exitAnimationPool = null;

	public EbookActivity ebookActivity = null;

	public int ebookId = 0;
	public int pageId = 0;
	public int elemId = 0;

	public int locusPlayingAudioDataId = 0;
	public int mouseDownAudioDataId = 0;

	/**
	 * 动画中阶动画ing,阶段性效果动画
	 */
	public int stageInAnimType = 0;
	public SwingAnimation swingAnimation = null;

	public GravitySensingAnimation gravitySensingAnimation = null;

	public TimeLineAnimation timeLineAnimation = null;

	public List<Locus> locusList = null;

	public ElemView contextView = null;

	public boolean followed = false;

	private boolean hasMakeEvent = false;

	/**
	 * Alpha on a 0 to 256 scale, where dividing by 256 gives the animation value: 256 maps to 1.0
	 * and 128 to 0.5. Zero makes the touch and enter checks treat the widget as hidden.
	 */
	public int statusEventAlpha = 256;
	public int degress = 0;
	public int statusEventX = 0;
	public int statusEventY = 0;
	public boolean statusEventVisible = true;

	/**
	 * 当前屏幕的宽高
	 */
	public static int ScreenWidth;
	public static int ScreenHeight;

	/**
	 * Not assigned in this class; at 1.0, trigger coordinates pass through unchanged.
	 */
	public static double widthRatio = 1.0;
	public static double heightRatio = 1.0;

	public Widget2(EbookActivity ebookActivity) {
		this.ebookActivity = ebookActivity;
		// Each widget gets its own ElemView here, so contextView already exists before onCreated
		// runs.
		contextView = new ElemView(ebookActivity);
	}

	/**
	 * 控件绑定的动作交发执行
	 * 
	 * @param triggerEvent
	 */
	public void depatchTriggerEvent(TriggerEvent triggerEvent) {

		// All six values are unboxed up front, so an event missing any of these keys throws before
		// any action runs. The type key is spelled "resultTypse".
		int resultType = (Integer) triggerEvent.get("resultTypse");
		int elemType = (Integer) triggerEvent.get("elemType");
		final int resultColorB = (Integer) triggerEvent.get("resultColorB");
		final int resultColorG = (Integer) triggerEvent.get("resultColorG");
		final int resultColorR = (Integer) triggerEvent.get("resultColorR");
		final int resultColorA = (Integer) triggerEvent.get("resultColorA");
		// 0 shows, 1 hides, 2 fades to resultColorA and 3 moves; any other value only sets
		// hasMakeEvent.
		switch (resultType) {
		case 0:
			layoutParams.x = statusEventX;
			layoutParams.y = statusEventY;
			contextView.setLayoutParams(layoutParams);

			// With an enter pool, the widget is marked visible first and the pool animates it in.
			// Otherwise it fades from the current alpha to opaque over 400 ms; for example, from
			// alpha 64 the fade starts at 0.25.
			if (enterAnimationPool != null && enterAnimationPool.getPoolSize() > 0) {
				statusEventVisible = true;
				statusEventAlpha = 256;
				contextView.setVisibility(View.VISIBLE);
				playEnterAnimation();
			} else {
				contextView.setVisibility(View.VISIBLE);
				AlphaAnimation am = new AlphaAnimation(statusEventAlpha / 256.0f, 1f);
				am.setFillAfter(true);
				am.setDuration(400);
				am.setInterpolator(new AccelerateInterpolator());
				am.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {

					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						// In the fade path, the visible state is recorded only when the fade
						// finishes, so a widget that was hidden keeps ignoring touches until then.
						statusEventVisible = true;
						statusEventAlpha = 256;
						contextView.setVisibility(View.VISIBLE);
					}
				});
				contextView.startAnimation(am);
			}

			break;
		case 1:
			layoutParams.x = statusEventX;
			layoutParams.y = statusEventY;
			contextView.setLayoutParams(layoutParams);

			if (exitAnimationPool != null && exitAnimationPool.getPoolSize() > 0) {
				statusEventVisible = false;
				statusEventAlpha = 0;
				// Hidden state is set first; the view is made GONE once the exit animation ends.
				playExitAnimation(new ExitAnimationListener() {
					@Override
					public void onComplete(Widget2 widget2) {
						contextView.setVisibility(View.GONE);
					}
				});
			} else {
				// Without an exit pool, the widget fades from the current alpha to 0 over 400 ms,
				// and only then records the hidden state and removes the view from layout.
				AlphaAnimation am = new AlphaAnimation(statusEventAlpha / 256.0f, 0f);
				am.setFillAfter(true);
				am.setDuration(400);
				am.setInterpolator(new AccelerateInterpolator());
				am.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {

					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						statusEventVisible = false;
						statusEventAlpha = 0;
						contextView.setVisibility(View.GONE);
					}
				});
				contextView.startAnimation(am);
			}
			break;
		case 2:
			layoutParams.x = statusEventX;
			layoutParams.y = statusEventY;
			contextView.setLayoutParams(layoutParams);
			contextView.setVisibility(View.VISIBLE);

			// The fade target comes from the event: resultColorA 128 gives 0.5, so with
			// statusEventAlpha 256 the fade runs from 1.0 to 0.5 in 200 ms.
			float d2 = (float) (resultColorA / 256.0f);
			float d1 = statusEventAlpha / 256.0f;
			AlphaAnimation am = new AlphaAnimation(d1, d2);
			am.setFillAfter(true);
			am.setDuration(200);
			am.setInterpolator(new AccelerateInterpolator());
			am.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					// The event's alpha becomes the stored alpha; 0 or below hides the view and
					// marks it invisible, and anything higher shows it.
					contextView.clearAnimation();
					statusEventAlpha = resultColorA;
					if (statusEventAlpha <= 0) {
						statusEventVisible = false;
						contextView.setVisibility(View.GONE);
					} else {
						statusEventVisible = true;
						contextView.setVisibility(View.VISIBLE);
					}
				}
			});
			contextView.startAnimation(am);
			break;
		case 3:
			int resultX= (Integer) triggerEvent.get("resultX");
			int resultY= (Integer) triggerEvent.get("resultY");

			// Values above 60000 are read as negative offsets, so 65530 becomes 65530 - 65535 =
			// -5.
			if(resultX>60000){
				resultX-=65535;
			}
			if(resultY>60000){
				resultY-=65535;
			}
			/**
			 * 坐标转换
			 */
			resultX=(int)(resultX*widthRatio);
			resultY=(int)(resultY*heightRatio);
			
			contextView.setVisibility(View.VISIBLE);

			// Element type 14 slides to the target over 400 ms and updates the stored position
			// only when the slide ends; other types jump there at once.
			if (elemType == 14) {
				// 计算位移量
				final int resultXTemp=resultX;
				final int resultYTemp=resultY;
				
				int toXSize = resultX - statusEventX;
				int toYSize = resultY - statusEventY;
				
				MyLog.i("Widget2", "toXSize:"+toXSize+"\ttoYSize:"+toYSize);
				// A transparent widget or a zero distance gets no animation, and in that case the
				// stored position is left unchanged.
				if( statusEventAlpha > 0 && (toXSize!=0 || toYSize!=0)){
					// The offset is relative to the current position, so moving from x 100 to a
					// target of 250 slides 150 pixels.
					TranslateAnimation tans = new TranslateAnimation(0, toXSize, 0, toYSize);
					tans.setFillAfter(true);
					tans.setDuration(400);

					tans.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationEnd(Animation arg0) {

							statusEventX = resultXTemp;
							statusEventY = resultYTemp;

							MyLog.i("Widget2", "resultType:"+resultType);
							// The animation is cleared before the layout moves; otherwise the
							// fill-after translation would stay applied on top of the new position
							// and offset the view twice.
							contextView.clearAnimation();
							layoutParams.x = statusEventX;
							layoutParams.y = statusEventY;
							contextView.setLayoutParams(layoutParams);
						}
					});
					tans.setInterpolator(new AccelerateInterpolator());
					contextView.startAnimation(tans);					
				}
			
			} else {
				
				statusEventX = resultX;
				statusEventY = resultY;
				layoutParams.x = resultX;
				layoutParams.y = resultY;
				contextView.setLayoutParams(layoutParams);
			}
			break;
		}

		hasMakeEvent = true;

	}

	public abstract void onCreated();

	public abstract void createEnterAnimation();

	public abstract void createExitAnimation();

	public abstract void onRecieveTouchEvent(MotionEvent event);

	public abstract void onDestroy();

	public View findViewById(int id) {
		return contextView.findViewById(id);
	}

	public void setVisible(boolean isVisible) {
		if (isVisible) {
			contextView.setVisibility(View.VISIBLE);
		} else {
			contextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Rotating from and to the same angle, held by fill-after, gives a fixed tilt around (px, py).
	 * It replaces any animation already running on the view.
	 */
	public void setDegress(int degress, int px, int py) {
		RotateAnimation animation = new RotateAnimation(degress, degress, px, py);
		animation.setFillAfter(true);
		contextView.startAnimation(animation);
	}

	public void setLayoutParamsXY(int toX, int toY) {
		layoutParams.x = toX;
		layoutParams.y = toY;
		contextView.setLayoutParams(layoutParams);
	}

	public void setBackgroundImage(int dataId) {
		/**
		 * 图片无法解码时创建的drawable对象为空
		 */
		String url = SDCardUtil.APP_FORDER_PATH + "/temp/res/" + ebookId + "/image/"
				+ dataId;
		// A missing file yields null as well, and in that case the background is left as it was.
		Drawable drawable = Drawable.createFromPath(url);
		if (drawable != null) {
			contextView.setBackgroundDrawable(drawable);
			contextView.postInvalidate();
			// The parent page is repainted too, so parent must be set before this is called.
			parent.contextView.postInvalidate();
		}
	}

	public void setBackgroundColor(int alpha, int red, int green, int blue) {
		contextView.setBackgroundColor(Color.argb(alpha, red, green, blue));
	}

	public int getX() {
		return layoutParams.x;
	}

	public int getY() {
		return layoutParams.y;
	}

	public int getWidth() {
		return layoutParams.width;
	}

	public int getHeight() {
		return layoutParams.height;
	}

	/**
	 * 播放存入动画
	 */
	public void playEnterAnimation() {

		// Hidden or transparent widgets skip the animation but still report completion, so the
		// parent's sequence goes on.
		if (!statusEventVisible || statusEventAlpha == 0) {
			parent.onEnterAnimationComplete(this);
			return;
		}

		contextView.setVisibility(View.VISIBLE);
		if (enterAnimationPool != null && enterAnimationPool.getPoolSize() > 0) {

			layoutParams.x = statusEventX;
			layoutParams.y = statusEventY;
			contextView.setLayoutParams(layoutParams);

			enterAnimationPool.setPro();
			enterAnimationPool.getAnimationSet().setAnimationListener(
					new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation arg0) {
						}

						@Override
						public void onAnimationEnd(Animation arg0) {

							contextView.clearAnimation();
							
							// When the animation ends, the parent is told that this widget
							// finished and then runs folowAnimation for it; after that the layout
							// is reset to the stored position.
							parent.onEnterAnimationComplete(Widget2.this);
							parent.folowAnimation(Widget2.this);
							
							/**
							 * layoutParams坐标恢复正常
							 */
							layoutParams.x = statusEventX;
							layoutParams.y = statusEventY;
							contextView.setLayoutParams(layoutParams);
							
						}

						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
					});
			contextView.startAnimation(enterAnimationPool.getAnimationSet());
		} else {
			// With no enter pool, the parent gets the same two calls at once and in the same
			// order.
			parent.onEnterAnimationComplete(this);
			parent.folowAnimation(this);
		}
	}

	/**
	 * 播放退出动画
	 */
	public void playExitAnimation(final ExitAnimationListener listener) {
		// With no exit pool, nothing runs and the listener is not called, so callers handle that
		// case themselves, as depatchTriggerEvent does.
		if (exitAnimationPool != null && exitAnimationPool.getPoolSize() > 0) {
			exitAnimationPool.getAnimationSet().setAnimationListener(
					new Animation.AnimationListener() {
						public void onAnimationStart(Animation arg0) {
						}

						public void onAnimationEnd(Animation arg0) {
							// 动画执行完后回调
							if (listener != null) {
								listener.onComplete(Widget2.this);
							}
							// After the callback, the view is parked just off the top-left corner;
							// for example, a 200x100 widget moves to (-200, -100).
							layoutParams.x = -layoutParams.width;
							layoutParams.y = -layoutParams.height;
							contextView.setLayoutParams(layoutParams);
						}

						public void onAnimationRepeat(Animation arg0) {
						}
					});
			contextView.startAnimation(exitAnimationPool.getAnimationSet());
		}
	}

	private boolean isExit() {
		if (layoutParams.x <= layoutParams.width || layoutParams.y < layoutParams.height
				|| layoutParams.x >= ScreenWidth || layoutParams.y >= ScreenHeight) {
			return true;
		}
		return false;
	}

	public static interface ExitAnimationListener {
		public void onComplete(Widget2 widget2);
	}

}
