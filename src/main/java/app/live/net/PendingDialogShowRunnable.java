/*
 * Runnable that shows the owner's dialog builder, read only at the moment the runnable runs.
 */
package app.live.net;

public class PendingDialogShowRunnable implements Runnable {
    private final SafeDelayDialogHelper owner;

    public PendingDialogShowRunnable(SafeDelayDialogHelper helper) {
        this.owner = helper;
    }

    @Override
    public void run() {
        owner.dialogBuilder.show();
    }
}
