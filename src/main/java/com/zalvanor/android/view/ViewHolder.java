/*
 * Plain holder pairing a TextView with an ImageView.
 */
package com.zalvanor.android.view;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	TextView mTextData;
	ImageView mRightImg;
	
}
