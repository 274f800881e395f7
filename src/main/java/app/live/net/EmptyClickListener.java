/*
 * No-op click listener; the AlertDialog still closes itself after a button click.
 */
package app.live.net;

import android.content.DialogInterface;

public class EmptyClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
