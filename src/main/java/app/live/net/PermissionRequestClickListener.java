/*
 * Dialog button listener that asks the system to grant one permission for the requester's
 * activity. The answer comes back to that activity's permission result callback under the given
 * request code.
 */
package app.live.net;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import kr.co.zalnevik.libanchorlive.utility.PermissionRequester;

public class PermissionRequestClickListener implements DialogInterface.OnClickListener {
    private final PermissionRequester requester;
    private final String permission;
    private final int requestCode;
    public PermissionRequestClickListener(final PermissionRequester requester, final String permission, final int requestCode) {
        this.requester = requester;
        this.permission = permission;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // A single-element array, so each click requests only this one permission.
        ActivityCompat.requestPermissions(this.requester.activity, new String[]{this.permission}, this.requestCode);
    }
}
