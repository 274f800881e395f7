/*
 * When the dialog is cancelled, for example with the back key, this listener opens
 * SafeDelayDialogHelper's stop dialog for the viewer's activity.
 */
package app.vod.viewer;

import android.content.DialogInterface;

import app.live.net.SafeDelayDialogHelper;

public class DialogCancelListener implements android.content.DialogInterface.OnCancelListener {
    public final VodViewer viewer;

    public DialogCancelListener(VodViewer viewerRef) {
        this.viewer = viewerRef;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        (new SafeDelayDialogHelper()).showStopDialog(viewer.activity, viewer);
    }
}
