/*
 * Runnable that calls finishViewer on the stored viewer activity, so the call can be posted.
 */
package app.vod.viewer;

import kr.co.zalnevik.libanchorlive.viewer.ViewerActivity;

public class FinishViewerRunnable implements Runnable {
    public final ViewerActivity activity;

    public FinishViewerRunnable(ViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finishViewer();
    }
}
