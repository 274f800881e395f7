/*
 * Click listener that calls onStop on the owner's controller and then starts a fresh
 * SafeDelayTask, which needs the owner's context and controller to be set.
 */
package app.live.net;

import android.content.DialogInterface;

public class ConfirmStopListener implements DialogInterface.OnClickListener {
    private final SafeDelayDialogHelper owner;

    public ConfirmStopListener(SafeDelayDialogHelper helper) {
        this.owner = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.controller.onStop();
        owner.new SafeDelayTask().execute(new String[0]);
    }
}
