package app.vod.viewer;

import android.content.DialogInterface;

public class ConfirmDialogClickListener implements DialogInterface.OnClickListener {
    public final VodViewer.AlertTask owner;

    public ConfirmDialogClickListener(VodViewer.AlertTask owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Closes the dialog first. onStop is checked when the runnable runs, not when
        // stopping is requested.
        dialog.cancel();

        owner.viewer.stopPlayback(true, new Runnable() {
            @Override
            public void run() {
                if(owner.viewer.onStop != null)
                    owner.viewer.onStop.run();
            }
        });
    }
}
