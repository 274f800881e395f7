/*
 * Holds a manager and an activity for a PermissionRequester callback. It declares no methods of
 * its own, so it adds no behaviour.
 */
package app.live.ui;

import android.app.Activity;

import kr.co.zalnevik.libanchorlive.ALiveBroadManager;
import kr.co.zalnevik.libanchorlive.utility.PermissionRequester;

public class PermissionListener implements PermissionRequester.PermissionCallback {
	public final ALiveBroadManager manager;
	public final Activity activity;

	public PermissionListener(ALiveBroadManager manager, Activity activity) {
		this.manager = manager;
		this.activity = activity;
	}
}
