/*
 * A dialog click handler that passes the captured manager, activity and boolean to the static
 * ALiveBroadManager.finish on any button. The flag is fixed at construction, so each instance
 * always passes the same value.
 */
package app.live.ui;

import android.app.Activity;
import android.content.DialogInterface;

import kr.co.zalnevik.libanchorlive.ALiveBroadManager;

public class FlaggedClickListener implements DialogInterface.OnClickListener {
	public final ALiveBroadManager manager;
	public final Activity activity;
	public final boolean flag;

	public FlaggedClickListener(ALiveBroadManager manager, Activity activity, boolean flag) {
		this.manager = manager;
		this.activity = activity;
		this.flag = flag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ALiveBroadManager.finish(this.manager, this.activity, this.flag);
	}
}
