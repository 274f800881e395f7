/*
 * Runs when a dialog is cancelled, such as by the back key where the dialog allows it. It calls
 * exitViewer on the captured manager for the captured activity.
 */
package app.live.ui;

import android.app.Activity;
import android.content.DialogInterface;

import kr.co.zalnevik.libanchorlive.ALiveBroadManager;

public class ExitCancelListener implements DialogInterface.OnCancelListener {
	public final ALiveBroadManager manager;
	public final Activity activity;

	public ExitCancelListener(ALiveBroadManager manager, Activity activity) {
		this.manager = manager;
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		this.manager.exitViewer(activity);
	}
}
