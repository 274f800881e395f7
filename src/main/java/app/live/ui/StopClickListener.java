/*
 * A dialog click handler that calls the static ALiveBroadManager.stop with the captured manager
 * and activity on any button. It matches ConfirmClickListener exactly.
 */
package app.live.ui;

import android.app.Activity;
import android.content.DialogInterface;

import kr.co.zalnevik.libanchorlive.ALiveBroadManager;

public class StopClickListener implements DialogInterface.OnClickListener {
	public final ALiveBroadManager manager;

	public final Activity activity;

	public StopClickListener(ALiveBroadManager manager, Activity activity) {
		this.manager = manager;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ALiveBroadManager.stop(this.manager, this.activity);
	}
}
