/*
 * Runnable that empties the owning viewer's fileNames list when it runs.
 */
package app.vod.viewer;

public class ClearListRunnable implements Runnable {
    public final VodViewer owner;
    public ClearListRunnable(VodViewer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.fileNames.clear();
    }
}
