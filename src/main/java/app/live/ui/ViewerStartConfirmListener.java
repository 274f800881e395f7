/*
 * On any dialog button, stores a viewer start as the broadcast session's after-stop action and
 * then calls stop. The stored action restores the activity with null state, then calls startViewer
 * with the captured views, viewer info and callbacks. If that throws, the message is logged, shown
 * as a short toast, and stop is called again.
 */
package app.live.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Toast;

import kr.co.zalnevik.libanchorlive.ALiveBroadManager;
import kr.co.zalnevik.libanchorlive.utility.SB_DLog;
import kr.co.zalnevik.libanchorlive.viewer.ViewerInfo;

public class ViewerStartConfirmListener implements DialogInterface.OnClickListener {
	public final ALiveBroadManager manager;
	public final Activity activity;
	public final ViewGroup parentView;
	public final ViewGroup contentView;
	public final ViewerInfo viewerInfo;
	public final Runnable onStart;
	public final Runnable onFail;

	public ViewerStartConfirmListener(
		ALiveBroadManager manager,
		Activity activity,
		ViewGroup parentView,
		ViewGroup contentView,
		ViewerInfo viewerInfo,
		Runnable onStart,
		Runnable onFail
	) {
		this.manager = manager;
		this.activity = activity;
		this.parentView = parentView;
		this.contentView = contentView;
		this.viewerInfo = viewerInfo;
		this.onStart = onStart;
		this.onFail = onFail;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Assigning this replaces any action already stored on the broadcast session.
		manager.broadcastSession.afterStopAction = new Runnable() {
			@Override
			public void run() {
				manager.restore(activity, null);
				try {
					manager.startViewer(activity, parentView, contentView, viewerInfo, onStart, onFail);
				} catch (Exception e) {
					e.printStackTrace();
					SB_DLog.debugE("ALiveBroadManager", e.getMessage());
					Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
					ALiveBroadManager.stop(manager, activity);
				}
			}
		};

		// The action is assigned above before this call, so it is already in place when stopping
		// begins.
		ALiveBroadManager.stop(manager, activity);
	}
}
