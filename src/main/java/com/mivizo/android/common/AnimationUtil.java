/*
 * Holds one global pair of in/out animation ids, set together or reset to zero.
 */
package com.mivizo.android.common;

public class AnimationUtil {

	public static int ANIM_IN = 0;
	public static int ANIM_OUT = 0;

	public static void setAnimation(int ain, int aout) {
		ANIM_IN = ain;
		ANIM_OUT = aout;
	}

	public static void clear() {
		ANIM_IN = 0;
		ANIM_OUT = 0;
	}
}
