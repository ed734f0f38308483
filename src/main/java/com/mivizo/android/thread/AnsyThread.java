/*
 * Runs the subclass's run() on a new daemon thread on each start() call, so it will not keep the
 * process alive.
 */
package com.mivizo.android.thread;

/**
 * 后台线程：子类覆盖run()，start()在新线程中执行
 */
public class AnsyThread implements Runnable {

	private Thread thread = null;

	public void run() {
	}

	public void start() {
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}
}
