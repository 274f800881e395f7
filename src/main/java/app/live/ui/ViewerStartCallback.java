/*
 * A BroadcastController for SafeDelayDialogHelper whose onStop and onCancel do nothing and whose
 * isReady always returns true. Only onDismissed acts: it restores the captured activity from the
 * manager's savedState, read at dismiss time.
 */
package app.live.ui;

import android.app.Activity;

import app.live.net.SafeDelayDialogHelper;

import kr.co.zalnevik.libanchorlive.ALiveBroadManager;

public class ViewerStartCallback implements SafeDelayDialogHelper.BroadcastController {
	public final ALiveBroadManager manager;
	public final Activity activity;

	public ViewerStartCallback(ALiveBroadManager manager, Activity activity) {
		this.manager = manager;
		this.activity = activity;
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onCancel() {

	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public void onDismissed() {
		manager.restore(activity, manager.savedState);
	}
}
