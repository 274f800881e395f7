/*
 * Sends the LiveChatViewer chat message when Enter is pressed on the view this listener is
 * attached to.
 */
package app.vod.viewer;

import android.view.KeyEvent;
import android.view.View;

public class EnterKeyListener implements android.view.View.OnKeyListener {
    public final LiveChatViewer host;

    public EnterKeyListener(LiveChatViewer viewer) {
        this.host = viewer;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN triggers a send, so one key press sends once and does not send again on
        // ACTION_UP. Other keys return false and are handled normally.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            host.sendChatMessage();
            return true;
        }
        return false;
    }
}
