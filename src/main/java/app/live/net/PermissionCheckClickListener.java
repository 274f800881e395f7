package app.live.net;

import android.app.Activity;
import android.content.DialogInterface;

import app.live.crypto.PermissionUtil;

public class PermissionCheckClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final Runnable okAction;
    private final Runnable cancelAction;

    public PermissionCheckClickListener(SafeDelayDialogHelper helper,
                                        Activity activity,
                                        Runnable okAction,
                                        Runnable cancelAction) {
        this.activity = activity;
        this.okAction = okAction;
        this.cancelAction = cancelAction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // okAction runs only when the permission is missing. cancelAction runs when it is already
        // held.
        boolean granted = PermissionUtil.hasPermission(activity);

        if (!granted) {
            okAction.run();
        } else {
            cancelAction.run();
        }
    }
}
