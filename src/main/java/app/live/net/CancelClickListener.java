/*
 * Dialog button listener that forwards any click to the owning helper's controller as onCancel;
 * the owner's controller must be set when the click arrives.
 */
package app.live.net;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    private final SafeDelayDialogHelper owner;

    public CancelClickListener(SafeDelayDialogHelper helper) {
        this.owner = helper;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.controller.onCancel();
    }
}
