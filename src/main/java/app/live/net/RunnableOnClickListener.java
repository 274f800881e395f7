/*
 * Dialog button listener that runs the supplied action on every click, on the thread that delivers
 * the click.
 */
package app.live.net;

import android.content.DialogInterface;

public class RunnableOnClickListener implements DialogInterface.OnClickListener {
    private final Runnable action;

    public RunnableOnClickListener(SafeDelayDialogHelper helper, Runnable action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        action.run();
    }
}
