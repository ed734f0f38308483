/*
 * Shows five help images sized to the screen in a FirstHelpView, and leaves with a right-slide
 * transition when that view signals the end through onInto.
 */
package com.zalvanor.android.app.ebookreader;

import android.os.Bundle;

import com.mivizo.android.view.onIntoListener;
import com.zalvanor.android.view.FirstHelpView;
import com.zalvanor.android.view.ShowConstant;

/**
 * 帮助：翻看help_1..help_5，在最后一页抬起手指时关闭
 */
public class HelpActivity extends EbookActivity {

	private FirstHelpView mHelpView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_homepage);

		mHelpView = (FirstHelpView) findViewById(R.id.pager);
		mHelpView.setViewData(new int[] { R.drawable.help_1, R.drawable.help_2, R.drawable.help_3,
				R.drawable.help_4, R.drawable.help_5 }, (int) ShowConstant.displayWidth,
				(int) ShowConstant.displayHeight);
		mHelpView.setOnIntoListener(new onIntoListener() {
			public void onInto() {
				// Keeps onBackPressed from running again once the activity is already finishing.
				if (!isFinishing()) {
					onBackPressed();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHelpView.destory();
	}
}
