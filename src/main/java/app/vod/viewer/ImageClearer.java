/*
 * Releases the VodViewer's broadcast-screen and on-air images by clearing each view's drawable and
 * nulling its field.
 */
package app.vod.viewer;

public class ImageClearer implements Runnable {
    public final VodViewer viewer;

    public ImageClearer(VodViewer viewerRef) {
        this.viewer = viewerRef;
    }

    @Override
    public void run() {
        if (viewer.broadScreenView != null) {
            // Resource id 0 clears the ImageView's drawable.
            viewer.broadScreenView.setImageResource(0);
        }

        // The field is nulled even when it is already null, so a second run skips both
        // setImageResource calls.
        viewer.broadScreenView = null;

        if (viewer.onAirView != null) {
            viewer.onAirView.setImageResource(0);
        }

        viewer.onAirView = null;
    }
}
