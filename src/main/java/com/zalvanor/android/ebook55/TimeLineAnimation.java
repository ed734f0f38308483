/*
 * Plays a widget's keyframe path, where each Locus holds a position, scale, rotation, alpha, image
 * id and duration. startAnimation starts a TimelineThread whose run builds an AnimationSet that
 * moves the target from the previous Locus's values to the current one. When that set ends, its
 * listener advances the index and makes the thread publish again, so steps chain on the UI thread.
 * The old* fields and the target's statusEventX/Y carry the last applied values between steps.
 * setTarget must be called before startAnimation, and stopAnimation cancels both the running set
 * and the task.
 */
package com.zalvanor.android.ebook55;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.mivizo.android.common.MyLog;

import java.util.List;

public class TimeLineAnimation {
	private List<Locus> listLocus = null;
	private Widget2 target = null;
	public TimelineThread thread = null;
	
	/**
	 * These hold the last applied values and start at dataId 0, 0 degrees, alpha 255 and 100
	 * percent scale, so the first step animates from that neutral state.
	 */
	private int oldDataId = 0;
	private int oldDegress = 0;
	private int oldAlpha = 255;
	private int oldXScale = 100;
	private int oldYScale = 100;
	private AnimationSet animationSet = null;
	private boolean repeatable = false;
	/**
	 * Stays true until the first step is built. While it is true, scale, rotation and alpha are
	 * always added, and the position delta is measured from layoutParams.
	 */
	private boolean isFirst = true;

	public TimeLineAnimation(List<Locus> listLocus, boolean repeatable){
		this.listLocus = listLocus;
		this.repeatable = repeatable;
	}

	public void startAnimation(){
		thread = new TimelineThread(){
			@Override
			public void run(final int index, final int total) {
				try{
					target.contextView.setVisibility(View.VISIBLE);
					// The previous step's set is reset and dropped, so each new set holds only
					// this step's animations.
					if(animationSet != null){
						animationSet.reset();
						animationSet = null;
					}
					animationSet = new AnimationSet(true);
					Locus locus = listLocus.get(index);
					// The setters add only the animations whose values changed, so a step where
					// nothing changes runs a set with no child animations.
					setImageData(locus);
					setResize(locus);
					setDegress(locus);
					setAlpha(locus);
					setLayoutXY(locus);

					int time = (Integer)locus.get("animTime");
					MyLog.i("TimeLineAnimation", "Locus:animTime");
					animationSet.setInterpolator(new AccelerateInterpolator());
					// fillAfter keeps the final transform on screen until the end listener clears
					// it.
					animationSet.setFillAfter(true);
					animationSet.setDuration(time);
					animationSet.setAnimationListener(new Animation.AnimationListener(){
						@Override
						public void onAnimationEnd(Animation animation) {
							target.contextView.clearAnimation();
							// With repeatable set, the index wraps after the last Locus; with
							// total 3 the order is 0, 1, 2, 0, 1 and so on.
							int temp = index + 1;
							if(repeatable && temp == total){
								temp = 0;
							}
							thread.actionIndex = temp;
							// Calling doInBackground directly publishes actionIndex again, and
							// onProgressUpdate passes it on to run for the next step.
							thread.doInBackground(total);
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationStart(Animation animation) {
						}
					});
					target.contextView.startAnimation(animationSet);
					
					isFirst = false;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		};
		thread.setRepeatable(repeatable);
		thread.setTimelineListener(new TimelineThread.TimelineListener(){
			@Override
			public long getNextPreiod(int index) {
				// Reports each Locus's animTime, the same value used as that step's duration.
				return (Integer)listLocus.get(index).get("animTime");
			}
		});
		thread.start(listLocus.size());
	}
	
	private void setLayoutXY(Locus locus){
		int x = (Integer) locus.get("x");
		int y = (Integer) locus.get("y");

		// Raw values above 60000 are shifted down by 65535, so 65530 becomes -5. The result is
		// then scaled by the shared Widget2 ratios; for example, 100 with widthRatio 1.5 gives
		// 150.
		if(x > 60000){
			x -= 65535;
		}
		if(y > 60000){
			y -= 65535;
		}
		x = (int) (x * Widget2.widthRatio);
		y = (int) (y * Widget2.heightRatio);
		
		int toXSize, toYSize;
		// On the first step the view still sits at layoutParams, so the delta is measured from
		// there and statusEventX/Y are seeded with it. Later steps measure from the position the
		// previous step recorded.
		if(isFirst){
			toXSize = x - target.layoutParams.x;
			toYSize = y - target.layoutParams.y;
			target.statusEventX = target.layoutParams.x;
			target.statusEventY = target.layoutParams.y;
		}else{
			toXSize = x - target.statusEventX;
			toYSize = y - target.statusEventY;
		}
		// statusEventX/Y are updated as soon as the translation is built, so the next step's delta
		// starts from this target even before this step ends.
		if(toXSize != 0 || toYSize != 0){
			target.statusEventX = x;
			target.statusEventY = y;
			((Integer) locus.get("xScaleValue")).intValue();
			TranslateAnimation translate = new TranslateAnimation(
					0, toXSize,
					0, toYSize);
			// Move the view to its final position once the translation is done
			translate.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				// When the move ends, the transform is cleared and the layout params take the
				// target position, so the view stays there without the animation.
				@Override
				public void onAnimationEnd(Animation animation) {
					target.contextView.clearAnimation();
					target.layoutParams.x = target.statusEventX;
					target.layoutParams.y = target.statusEventY;
					target.contextView.setLayoutParams(target.layoutParams);
				}
			});
			animationSet.addAnimation(translate);
		}
	}
	private void setResize(Locus locus){
		int xScale = (Integer) locus.get("xScaleValue");
		int yScale = (Integer) locus.get("yScaleValue");
		// Scale values are percents, and after the first step an unchanged pair adds nothing. For
		// example, 100 to 150 scales from 1.0 to 1.5 about the top-left corner, the pivot of the
		// four-argument ScaleAnimation.
		if(!isFirst){
			if(oldXScale == xScale && oldYScale == yScale){
				return ;
			}
		}
		float oldXResize = oldXScale / 100.0f;
		float oldYResize = oldYScale / 100.0f;
		float xResize = xScale / 100.0f;
		float yResize = yScale / 100.0f;
		oldXScale = xScale;
		oldYScale = yScale;
		ScaleAnimation sa = new ScaleAnimation(oldXResize, xResize, oldYResize, yResize);
		animationSet.addAnimation(sa);
	}
	private void setDegress(Locus locus){
		int degress = (Integer) locus.get("degress");
		if(isFirst || oldDegress != degress){
			((Integer) locus.get("xScaleValue")).intValue();
			// Rotation runs from the previous angle to the new one about the centre of the layout
			// size; a 200 by 100 widget pivots at 100, 50.
			RotateAnimation rotateAnimation = new RotateAnimation(
					oldDegress, degress,
					target.layoutParams.width / 2, target.layoutParams.height / 2
					);
			animationSet.addAnimation(rotateAnimation);
			oldDegress = degress;
		}
	}
	private void setAlpha(Locus locus){
		int alpha = (Integer)locus.get("alpha");
		if(isFirst || oldAlpha != alpha){
			// Alpha values from 0 to 255 map to 0.0 to 1.0, so a change from 255 to 128 fades from
			// 1.0 to about 0.50.
			float oldAlphaFloat = oldAlpha / 255.0f;
			float alphaFloat = alpha / 255.0f;
			((Integer) locus.get("xScaleValue")).intValue();
			AlphaAnimation alphaAnimation = new AlphaAnimation(oldAlphaFloat, alphaFloat);
			animationSet.addAnimation(alphaAnimation);
			oldAlpha = alpha;
		}
	}
	private void setImageData(Locus locus){
		int dataId = (Integer)locus.get("dataId");
		// A dataId of 0 leaves the image unchanged. A new id is applied, and remembered, only when
		// target.type is 14, where the target is cast to ImageWidget.
		if(dataId != 0){
			if(oldDataId != dataId){
				if(target.type == 14){
					ImageWidget imageWidget = (ImageWidget)target;
					imageWidget.setImageWidgetSource(dataId);
					oldDataId = dataId;
				}
			}
		}
	}
	public void stopAnimation(){
		if(animationSet != null){
			// Cancelling the set and the task together ends the chain, because a cancelled
			// AsyncTask's publishProgress no longer reaches run.
			animationSet.cancel();
			animationSet = null;
		}
		if(thread != null){
			thread.stop();
		}
	}
	public void setTarget(Widget2 target){
		this.target = target;
	}
}
