/*
 * Dialog button listener that finishes the activity held by the given PermissionRequester,
 * whatever button was clicked; that activity must be non-null when the click arrives.
 */
package app.live.net;

import android.content.DialogInterface;

import kr.co.zalnevik.libanchorlive.utility.PermissionRequester;

public class FinishOnClickListener implements DialogInterface.OnClickListener {
    private final PermissionRequester requester;
    public FinishOnClickListener(final PermissionRequester requester) {
        this.requester = requester;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        this.requester.activity.finish();
    }
}
