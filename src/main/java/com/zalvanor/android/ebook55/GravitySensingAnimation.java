/*
 * Stores the sizes of a parent area and of a target, an integer coefficient, and a Widget2 target.
 * The constructor only records these values and leaves the target null; setTarget may replace it
 * at any time.
 */
package com.zalvanor.android.ebook55;

public class GravitySensingAnimation {
	private int parentWidth = 0; 
	private int parentHeight = 0;
	private int targetWidth = 0; 
	private int targetHeight = 0;
	private int coefficient = 0;
	
	private Widget2 target = null;
	
	public GravitySensingAnimation( int parentWidth, int parentHeight, int targetWidth, int targetHeight, int coefficient )
	{
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		this.coefficient = coefficient;
	}
	
	public Widget2 getTarget()
	{
		return target;
	}
	
	public void setTarget( Widget2 target )
	{
		this.target = target;
	}
	
	public void playAnimation()
	{
		if ( target == null )
		{
			
		}
	}
	
	public void stopAnimation()
	{
		
	}
}
