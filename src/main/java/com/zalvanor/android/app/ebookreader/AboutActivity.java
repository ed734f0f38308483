/*
 * Shows the app name followed by the installed version name under a title bar. Its back button
 * returns to settings with a slide-out to the right.
 */
package com.zalvanor.android.app.ebookreader;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalvanor.android.view.MyButton;

/**
 * 关于：软件名称和版本
 */
public class AboutActivity extends EbookActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);

		MyButton returnBack = (MyButton) findViewById(R.id.search_left_btn);
		returnBack.setText("设置");
		returnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView title = (TextView) findViewById(R.id.search_title);
		title.setText("关于");
		title.setTextSize(mTextSizedp);

		TextView aboutText = (TextView) findViewById(R.id.about_text);
		String version = "";
		try {
			// If the package lookup throws, version stays empty and only the app name is shown.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		aboutText.setText(getString(R.string.app_name) + " " + version);
		// Body text is 3 units smaller than the title size, which EbookActivity derives from the
		// screen size.
		aboutText.setTextSize(mTextSizedp - 3);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.stay_here, R.anim.slide_out_right);
	}
}
