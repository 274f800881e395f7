/*
 * Passes touches on a VodViewer's video to the screen matrix. When the matrix accepts a touch and
 * panelHidden is clear, it toggles the player controls and consumes the event.
 */
package app.vod.viewer;

import android.view.MotionEvent;
import android.view.View;

public class VideoTouchHandler implements View.OnTouchListener {
    public final VodViewer viewer;

    public VideoTouchHandler(VodViewer viewerRef) {
        this.viewer = viewerRef;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if(this.viewer.screenMatrix.onTouch(view, event)) {
            // While panelHidden is set, accepted touches fall through and return false, so the
            // panels stay as they are.
            if(!this.viewer.panelHidden.get()) {
                this.viewer.cancelHideTimer();
                View llVodController = this.viewer.rootView.findViewById(this.viewer.customData.resid_llVodController);
                // The controller's current visibility decides between hiding and showing.
                if (llVodController.getVisibility() == View.VISIBLE) {
                    this.viewer.hidePanels();
                } else {
                    this.viewer.showPanels();
                }
                return true;
            }
        }

        return false;
    }
}
