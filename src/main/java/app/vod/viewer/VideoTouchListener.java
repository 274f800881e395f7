/*
 * Consumes every touch on the video while the host's updatePending flag is set, and lets touches
 * pass through otherwise.
 */
package app.vod.viewer;

import android.view.MotionEvent;
import android.view.View;

public class VideoTouchListener implements View.OnTouchListener {
    public final LiveChatViewer host;

    public VideoTouchListener(LiveChatViewer viewer) {
        this.host = viewer;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return host.updatePending;
    }
}
