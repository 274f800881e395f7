/*
 * Moves a VodViewer back one entry and loads it. The task decrements the index, updates the
 * progress display on the UI thread, resets playback and downloads that VOD.
 */
package app.vod.viewer;

public class VodPositionTask implements Runnable {
    public final VodViewer viewer;

    public VodPositionTask(VodViewer viewerRef) {
        this.viewer = viewerRef;
    }

    @Override
    public void run() {
        viewer.currentIndex -= 1;
        final int step = viewer.currentIndex;
        final int total = viewer.fileNames.size();
        // For example, index 3 of 5 files becomes 2, so the updater receives 2 and 5.
        viewer.activity.runOnUiThread(new PlaybackProgressUpdater(viewer, step, total));
        viewer.resetPlayback();
        viewer.downloadVod(viewer.currentIndex);
    }
}
