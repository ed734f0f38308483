/*
 * Adds no behavior of its own; onCreate only defers to EbookActivity.
 */
package com.zalvanor.android.app.ebookreader;

import android.os.Bundle;

public class PublishingHouseActivity extends EbookActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
