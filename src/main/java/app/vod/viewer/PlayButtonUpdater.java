/*
 * Sets the play button's background from viewer.ready: the pause drawable while ready, the play
 * drawable otherwise. Because it is a Runnable, it can be posted to the UI thread, where view
 * changes must happen.
 */
package app.vod.viewer;

import android.widget.Button;

public class PlayButtonUpdater implements Runnable {
    public final VodViewer viewer;

    public PlayButtonUpdater(VodViewer viewerRef) {
        this.viewer = viewerRef;
    }

    @Override
    public void run() {
        Button button = (Button) this.viewer.rootView.findViewById(this.viewer.customData.resid_btnPlay);

        if (viewer.ready) {
            button.setBackgroundResource(this.viewer.customData.resid_drwPause);
        } else {
            button.setBackgroundResource(this.viewer.customData.resid_drwPlay);
        }
    }
}
