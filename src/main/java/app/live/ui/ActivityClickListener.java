/*
 * A dialog click handler that ignores which dialog and button fired it. It calls confirm on the
 * captured manager, passing the activity captured at construction.
 */
package app.live.ui;

import android.app.Activity;
import android.content.DialogInterface;

import kr.co.zalnevik.libanchorlive.ALiveBroadManager;

public class ActivityClickListener implements DialogInterface.OnClickListener {
	public final Activity activity;
	public final ALiveBroadManager manager;

	public ActivityClickListener(ALiveBroadManager manager, Activity activity) {
		this.manager = manager;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		manager.confirm(activity);
	}
}
