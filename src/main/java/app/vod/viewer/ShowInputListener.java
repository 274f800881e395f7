/*
 * Sends the current chat message when its view is tapped, the same call the Enter-key listener
 * makes.
 */
package app.vod.viewer;

import android.view.View;

public class ShowInputListener implements android.view.View.OnClickListener {
    public final LiveChatViewer host;

    public ShowInputListener(LiveChatViewer viewer) {
        this.host = viewer;
    }

    @Override
    public void onClick(View view) {
        host.sendChatMessage();
    }
}
