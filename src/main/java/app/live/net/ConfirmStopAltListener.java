/*
 * Dialog button listener that tells the owner's controller to stop and then runs a new safe-delay
 * task; the owner's context and controller must be set, since the task uses both.
 */
package app.live.net;

import android.content.DialogInterface;

public class ConfirmStopAltListener implements DialogInterface.OnClickListener {
    private final SafeDelayDialogHelper owner;

    public ConfirmStopAltListener(SafeDelayDialogHelper helper) {
        this.owner = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.controller.onStop();
        owner.new SafeDelayTask().execute(new String[0]);
    }
}
