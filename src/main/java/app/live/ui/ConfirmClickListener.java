/*
 * A dialog click handler that, for any button, calls the static ALiveBroadManager.stop with the
 * manager and activity captured at construction. It behaves exactly like StopClickListener.
 */
package app.live.ui;

import android.app.Activity;
import android.content.DialogInterface;

import kr.co.zalnevik.libanchorlive.ALiveBroadManager;

public class ConfirmClickListener implements DialogInterface.OnClickListener {
	public final ALiveBroadManager manager;
	public final Activity activity;

	public ConfirmClickListener(ALiveBroadManager manager, Activity activity) {
		this.manager = manager;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ALiveBroadManager.stop(this.manager, this.activity);
	}
}
