/*
 * Absolute-position Android layout that also carries a back reference to a Widget2, null until
 * assigned.
 */
package com.zalvanor.android.ebook55;

import android.content.Context;
import android.widget.AbsoluteLayout;

public class ElemView extends AbsoluteLayout {
	public ElemView(Context context) {
		super(context);
	}
	public Widget2 parent = null;
}
