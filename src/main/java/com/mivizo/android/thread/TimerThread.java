/*
 * Calls the overridable run() on the main Looper after delay ms and then every period ms; tick
 * reposts itself only while running is true.
 */
package com.mivizo.android.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * 定时任务：延迟delay毫秒后每隔period毫秒在主线程执行一次run()，直到stop()
 */
public class TimerThread implements Runnable {

	private Handler handler = null;

	private long period = 0;

	private boolean running = false;

	private final Runnable tick = new Runnable() {
		public void run() {
			if (running) {
				TimerThread.this.run();
				handler.postDelayed(this, period);
			}
		}
	};

	public void run() {
	}

	public void start(long delay, long period) {
		this.period = period;
		this.running = true;
		handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(tick, delay);
	}

	public void stop() {
		// Clearing running, as well as removing callbacks, stops a tick already in progress from
		// posting again.
		running = false;
		if (handler != null) {
			handler.removeCallbacks(tick);
		}
	}
}
