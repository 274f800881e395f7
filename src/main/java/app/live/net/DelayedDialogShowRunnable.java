/*
 * Runnable that shows the owner's dialog builder; the builder field is read when run, not when
 * this object is made.
 */
package app.live.net;

public class DelayedDialogShowRunnable implements Runnable {
    private final SafeDelayDialogHelper owner;

    public DelayedDialogShowRunnable(SafeDelayDialogHelper owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dialogBuilder.show();
    }
}
