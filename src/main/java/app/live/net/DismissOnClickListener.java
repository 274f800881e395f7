/*
 * Dialog button listener that only dismisses its own dialog, whichever button was clicked.
 */
package app.live.net;

import android.content.DialogInterface;

public final class DismissOnClickListener implements DialogInterface.OnClickListener
{
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }
}
