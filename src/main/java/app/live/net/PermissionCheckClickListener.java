/*
 * Dialog button listener that checks network connectivity for the given activity at the moment of
 * the click and runs one of two caller-supplied actions on the thread that delivers the click.
 */
package app.live.net;

import android.app.Activity;
import android.content.DialogInterface;

import app.live.crypto.PermissionUtil;

public class PermissionCheckClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final Runnable offlineAction;
    private final Runnable onlineAction;

    public PermissionCheckClickListener(SafeDelayDialogHelper helper,
                                        Activity activity,
                                        Runnable offlineAction,
                                        Runnable onlineAction) {
        this.activity = activity;
        this.offlineAction = offlineAction;
        this.onlineAction = onlineAction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // offlineAction runs when no network connection is up, onlineAction when one is.
        boolean connected = PermissionUtil.isNetworkConnected(activity);

        // The check is repeated on every click, so the same dialog can run a different action if
        // connectivity changes while it is open.
        if (!connected) {
            offlineAction.run();
        } else {
            onlineAction.run();
        }
    }
}
