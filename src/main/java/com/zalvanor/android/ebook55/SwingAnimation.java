/*
 * Swings a widget back and forth by chaining two rotations about a fixed pivot. Each rotation's
 * end listener starts the other while doRunning is true. setTarget must be called before
 * playAnimation, which otherwise does nothing.
 */
package com.zalvanor.android.ebook55;

import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

public class SwingAnimation
{

	private Widget2 target = null;
	private int degress = 0;
	private int pitX = 0;
	private int pitY = 0;
	
	private RotateAnimation rotate0 = null;
	private RotateAnimation rotate1 = null;
	private boolean doRunning = false;
	
	
	public SwingAnimation(int degress, int pitX, int pitY){
		this.degress = degress;
		this.pitX = pitX;
		this.pitY = pitY;
		
		// For degress 10, this rotates from -10 to 10 over 1500 ms, and rotate1 returns from 10 to
		// -10, so one full swing takes 3000 ms. Fill-after holds the final angle between the two
		// rotations.
		rotate0 = new RotateAnimation(0 - this.degress, this.degress, this.pitX, this.pitY);
		rotate0.setFillAfter(true);
		rotate0.setDuration(1500);
		rotate0.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
				if(doRunning)
				{
					rotate1.reset();
					target.contextView.startAnimation(rotate1);
				}
			}

			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		
		rotate1 = new RotateAnimation(this.degress, 0 - this.degress, this.pitX, this.pitY);
		rotate1.setFillAfter(true);
		rotate1.setDuration(1500);
		rotate1.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{				
			}

			public void onAnimationEnd(Animation animation)
			{
				if(doRunning)
				{
					rotate0.reset();
					target.contextView.startAnimation(rotate0);
				}
			}

			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		
		
	}
	
	
	public void stopAnimation(){
		// The flag is cleared before cancelling so that end callbacks raised by the cancel do not
		// start the other rotation again.
		doRunning  = false;
		rotate0.cancel();
		rotate0.reset();
		rotate1.cancel();
		rotate1.reset();
	}
	
	public void playAnimation(){
		if(target != null)
		{
			doRunning = true;
			target.contextView.startAnimation(rotate0);
		}
	}

	public Widget2 getTarget()
	{
		return target;
	}

	public void setTarget(Widget2 target)
	{
		this.target = target;
	}
	
}
