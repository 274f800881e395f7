/*
 * Button listener that stops through the owner's controller and then executes a new SafeDelayTask;
 * that task reads the owner's context and controller, so both must be set first.
 */
package app.live.net;

import android.content.DialogInterface;

public class ConfirmStopSecondListener implements DialogInterface.OnClickListener {
    private final SafeDelayDialogHelper owner;

    public ConfirmStopSecondListener(SafeDelayDialogHelper helper) {
        this.owner = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.controller.onStop();
        owner.new SafeDelayTask().execute(new String[0]);
    }
}
