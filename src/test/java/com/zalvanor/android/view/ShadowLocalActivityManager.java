package com.zalvanor.android.view;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of ActivityGroup: Robolectric's ActivityThread starts no embedded activities, so
 * the launcher's tab screens are built here (created, started and resumed, their windows handed to
 * the group as on a device).
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	/**
	 * Keyed by the id given to startActivity; each id's activity is built once and kept for the
	 * life of this shadow.
	 */
	private final Map<String, Activity> activities = new HashMap<String, Activity>();

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		Activity activity = activities.get(id);
		// A known id returns the window of the activity already built, and the new intent is then
		// ignored.
		if (activity == null) {
			// The intent must name its component (a null component gives NullPointerException),
			// and that class must extend Activity, else asSubclass throws ClassCastException.
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			activity = Robolectric.buildActivity(type, intent).create().start().resume().get();
			activities.put(id, activity);
		}
		return activity.getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		// Null for an id that was never started.
		return activities.get(id);
	}
}
