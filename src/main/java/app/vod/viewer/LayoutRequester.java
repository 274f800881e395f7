/*
 * When run, for example after being posted to a handler, asks the given FrameLayout for a new
 * layout pass. Only the container is kept.
 */
package app.vod.viewer;

import android.widget.FrameLayout;

public class LayoutRequester implements Runnable {
    public final FrameLayout container;

    public LayoutRequester(LiveChatViewer viewer, FrameLayout layoutContainer) {
        this.container = layoutContainer;
    }

    @Override
    public void run() {
        container.requestLayout();
    }
}
