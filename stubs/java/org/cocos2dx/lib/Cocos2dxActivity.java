// A stand-in for the Cocos2d-x engine's Android activity (org.cocos2dx.lib), which can't be had here:
// there is no native engine, so the screen stays an empty frame and messages for the engine's own
// widgets are only logged.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
	/** Takes the engine's requests for widgets on the UI thread; msg.arg1 tells which. */
	protected Handler Myhandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.d("Cocos2dxActivity", "no engine to take message " + msg.arg1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlike Cocos2d-x, no GL surface view is added here.
		setContentView(new FrameLayout(this));
	}

	protected abstract boolean isRouteDisplayed();

	public abstract void subMeth();
}
