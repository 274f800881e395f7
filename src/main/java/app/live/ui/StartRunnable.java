/*
 * When run, it restores the captured activity from the manager's savedState, read at run time. It
 * does the same work as RetryRunnable.
 */
package app.live.ui;

import android.app.Activity;

import kr.co.zalnevik.libanchorlive.ALiveBroadManager;

public class StartRunnable implements Runnable {
	public final ALiveBroadManager manager;
	public final Activity activity;

	public StartRunnable(ALiveBroadManager manager, Activity activity) {
		this.manager = manager;
		this.activity = activity;
	}

	@Override
	public void run() {
		manager.restore(activity, manager.savedState);
	}
}
