/*
 * Dialog button listener that opens the system app-details settings screen for this app and shows
 * a long toast telling the user to turn on the named permission there. The screen is started for a
 * result with request code 0, which returns to the requester's activity.
 */
package app.live.net;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import kr.co.zalnevik.libanchorlive.utility.PermissionRequester;

public class SettingsOnClickListener implements DialogInterface.OnClickListener {
    private final PermissionRequester requester;
    private final String permission;
    public SettingsOnClickListener(final PermissionRequester requester, final String permission) {
        this.requester = requester;
        this.permission = permission;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        // A package URI built from the activity's own package name selects this app's details
        // page.
        localIntent.setData(Uri.fromParts("package", this.requester.activity.getPackageName(), null));
        this.requester.activity.startActivityForResult(localIntent, 0);
        Toast.makeText(this.requester.activity, new StringBuilder("[권한] 을 누르고 ").append(this.permission).append("의 스위치를 켜주세요").toString(), Toast.LENGTH_LONG).show();
    }
}
